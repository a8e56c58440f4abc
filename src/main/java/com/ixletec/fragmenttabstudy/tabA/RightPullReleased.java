/*
 * Runs on the UI thread once a right pull has been held long enough: it marks the pull as
 * triggered, sets the horizontal pull state to stateActive, and turns the left-side hint into
 * visible release-to-previous-day text with a right arrow turned by rotateArrow.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.view.View;

import tv.belteren.R;

final class RightPullReleased implements Runnable {
    final RightPullTask task;

    RightPullReleased(RightPullTask rightPullTask) {
        this.task = rightPullTask;
    }

    @Override
    public final void run() {
        this.task.outer.pullLeftText.setVisibility(View.VISIBLE);
        this.task.outer.pullTriggered = true;
        this.task.outer.horizontalPullState = this.task.outer.stateActive;
        this.task.outer.pullLeftText.setText(this.task.outer.mainActivity.getString(R.string.release_right_to_previous_day));
        this.task.outer.pullLeftArrow.setImageResource(R.drawable.indicator_arrow_right);
        ProgramGuideFragment.rotateArrow(this.task.outer.pullLeftArrow);
    }
}
