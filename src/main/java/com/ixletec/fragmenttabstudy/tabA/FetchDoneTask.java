/*
 * Runs on the UI thread after a finished touch wait: it marks the long press as pending and,
 * unless a new touch began meanwhile, restores the fragment's selected program in the list, or
 * none.
 */
package com.ixletec.fragmenttabstudy.tabA;

final class FetchDoneTask implements Runnable {
    final DelayedFetchTask task;

    FetchDoneTask(DelayedFetchTask delayedFetchTask) {
        this.task = delayedFetchTask;
    }

    @Override
    public final void run() {
        this.task.outer.longPressPending = true;
        if (!this.task.outer.touchActive) {
            this.task.fragment.programListView.setSelectedProgram(this.task.fragment.selectedProgram == null ? null : this.task.fragment.selectedProgram.id);
        }
    }
}
