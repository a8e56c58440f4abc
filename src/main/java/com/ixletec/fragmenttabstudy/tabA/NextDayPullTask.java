/*
 * Waits releaseWaitTime milliseconds on the thread that runs it after a next-day pull starts,
 * resetting touchEnded and pullTriggered first, then posts NextDayPullReleased to the UI thread
 * or, if interrupted, NextDayPullCancelled.
 */
package com.ixletec.fragmenttabstudy.tabA;

import java.util.ArrayList;
import java.util.List;

final class NextDayPullTask implements Runnable {
    final ProgramGuideFragment outer;

    NextDayPullTask(ProgramGuideFragment programGuideFragment) {
        this.outer = programGuideFragment;
    }

    private List<Object> waitBeforeRelease() {
        try {
            outer.pullTriggered = false;
            Thread.sleep(outer.releaseWaitTime);
        } catch (InterruptedException ignored) {
            // The interrupt is passed on to pullThread's flag; run then reads the current thread's
            // flag with Thread.interrupted(), which also clears it.
            outer.pullThread.interrupt();
        }
        return new ArrayList<Object>();
    }

    @Override
    public final void run() {
        outer.touchEnded = false;
        outer.pullTriggered = false;
        this.waitBeforeRelease();
        Thread thread = outer.pullThread;
        if (Thread.interrupted()) {
            outer.mainActivity.runOnUiThread(new NextDayPullCancelled(this));
        } else {
            outer.mainActivity.runOnUiThread(new NextDayPullReleased(this));
        }
    }
}
