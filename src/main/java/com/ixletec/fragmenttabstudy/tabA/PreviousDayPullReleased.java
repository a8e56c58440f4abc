/*
 * Runs on the UI thread once the downward pull has been held long enough: it marks the pull as
 * triggered, sets the vertical pull state to stateActive and shows release-to-previous-day text
 * with a down arrow turned by rotateArrow.
 */
package com.ixletec.fragmenttabstudy.tabA;

import tv.belteren.R;

final class PreviousDayPullReleased implements Runnable {
    final PreviousDayPullTask task;

    PreviousDayPullReleased(PreviousDayPullTask previousDayPullTask) {
        this.task = previousDayPullTask;
    }

    @Override
    public final void run() {
        this.task.outer.pullTriggered = true;
        this.task.outer.verticalPullState = this.task.outer.stateActive;
        this.task.outer.pullDownText.setText(this.task.outer.mainActivity.getString(R.string.release_to_previous_day));
        this.task.outer.pullDownArrow.setImageResource(R.drawable.indicator_arrow_down);
        ProgramGuideFragment.rotateArrow(this.task.outer.pullDownArrow);
    }
}
