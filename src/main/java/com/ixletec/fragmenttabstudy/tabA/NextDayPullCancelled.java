/*
 * Runs on the UI thread after an interrupted next-day pull wait and clears pullTriggered.
 */
package com.ixletec.fragmenttabstudy.tabA;

final class NextDayPullCancelled implements Runnable {
    final NextDayPullTask task;

    NextDayPullCancelled(NextDayPullTask nextDayPullTask) {
        this.task = nextDayPullTask;
    }

    @Override
    public final void run() {
        this.task.outer.pullTriggered = false;
    }
}
