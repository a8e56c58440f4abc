/*
 * Runs on the UI thread after an interrupted left-pull wait and clears pullTriggered.
 */
package com.ixletec.fragmenttabstudy.tabA;

final class LeftPullCancelled implements Runnable {
    final LeftPullTask task;

    LeftPullCancelled(LeftPullTask leftPullTask) {
        this.task = leftPullTask;
    }

    @Override
    public final void run() {
        this.task.outer.pullTriggered = false;
    }
}
