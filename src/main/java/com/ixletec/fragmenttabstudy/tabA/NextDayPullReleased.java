/*
 * Runs on the UI thread once the upward pull has been held long enough: it marks the pull as
 * triggered, sets the vertical pull state to stateActive and shows release-to-next-day text with
 * an up arrow turned by rotateArrow.
 */
package com.ixletec.fragmenttabstudy.tabA;

import tv.belteren.R;

final class NextDayPullReleased implements Runnable {
    final NextDayPullTask task;

    NextDayPullReleased(NextDayPullTask nextDayPullTask) {
        this.task = nextDayPullTask;
    }

    @Override
    public final void run() {
        this.task.outer.pullTriggered = true;
        this.task.outer.verticalPullState = this.task.outer.stateActive;
        this.task.outer.pullUpText.setText(this.task.outer.mainActivity.getString(R.string.release_to_next_day));
        this.task.outer.pullUpArrow.setImageResource(R.drawable.indicator_arrow_up);
        ProgramGuideFragment.rotateArrow(this.task.outer.pullUpArrow);
    }
}
