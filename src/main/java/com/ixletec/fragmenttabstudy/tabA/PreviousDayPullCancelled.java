/*
 * Runs on the UI thread after an interrupted previous-day pull wait and clears pullTriggered.
 */
package com.ixletec.fragmenttabstudy.tabA;

final class PreviousDayPullCancelled implements Runnable {
    final PreviousDayPullTask task;

    PreviousDayPullCancelled(PreviousDayPullTask previousDayPullTask) {
        this.task = previousDayPullTask;
    }

    @Override
    public final void run() {
        this.task.outer.pullTriggered = false;
    }
}
