/*
 * Runs on the UI thread once a left pull has been held long enough: it marks the pull as
 * triggered, sets the horizontal pull state to stateActive, and turns the right-side hint into
 * visible release-to-next-day text with a left arrow turned by rotateArrow.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.view.View;

import tv.belteren.R;

final class LeftPullReleased implements Runnable {
    final LeftPullTask task;

    LeftPullReleased(LeftPullTask leftPullTask) {
        this.task = leftPullTask;
    }

    @Override
    public final void run() {
        this.task.outer.pullRightText.setVisibility(View.VISIBLE);
        this.task.outer.pullTriggered = true;
        this.task.outer.horizontalPullState = this.task.outer.stateActive;
        this.task.outer.pullRightText.setText(this.task.outer.mainActivity.getString(R.string.release_left_to_next_day));
        this.task.outer.pullRightArrow.setImageResource(R.drawable.indicator_arrow_left);
        ProgramGuideFragment.rotateArrow(this.task.outer.pullRightArrow);
    }
}
