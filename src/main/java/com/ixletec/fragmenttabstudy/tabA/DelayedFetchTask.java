/*
 * Waits touchWaitTime milliseconds on the thread that runs it, then hands the outcome to the UI
 * thread: an interrupted wait clears the program selection, a finished one restores it.
 * touchActive and longPressPending are reset first, so FetchDoneTask can tell whether a new touch
 * began during the wait.
 */
package com.ixletec.fragmenttabstudy.tabA;

import java.util.ArrayList;
import java.util.List;

final class DelayedFetchTask implements Runnable {
    final ProgramGuideFragment outer;
    final ProgramGuideFragment fragment;

    DelayedFetchTask(ProgramGuideFragment programGuideFragment, ProgramGuideFragment programGuideFragment2) {
        super();
        this.outer = programGuideFragment;
        this.fragment = programGuideFragment2;
    }

    private List<Object> waitDelay() {
        try {
            outer.longPressPending = false;
            // An interrupt during the sleep is kept on this thread's flag.
            Thread.sleep(outer.touchWaitTime);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        return new ArrayList<Object>();
    }

    @Override
    public final void run() {
        outer.touchActive = false;
        outer.longPressPending = false;
        this.waitDelay();
        final Thread thread = outer.longPressThread;
        // Thread.interrupted() also clears the flag that waitDelay restored, so the choice is made
        // once and the thread is left clean.
        if (Thread.interrupted()) {
            outer.mainActivity.runOnUiThread(new FetchCancelledTask(this));
        } else {
            outer.mainActivity.runOnUiThread(new FetchDoneTask(this));
        }
    }
}
