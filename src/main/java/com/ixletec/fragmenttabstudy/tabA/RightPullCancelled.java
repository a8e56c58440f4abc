/*
 * Runs on the UI thread after an interrupted right-pull wait and clears pullTriggered.
 */
package com.ixletec.fragmenttabstudy.tabA;

final class RightPullCancelled implements Runnable {
    final RightPullTask task;

    RightPullCancelled(RightPullTask rightPullTask) {
        this.task = rightPullTask;
    }

    @Override
    public final void run() {
        this.task.outer.pullTriggered = false;
    }
}
