/*
 * Runs on the UI thread after an interrupted touch wait and clears the program list's selection by
 * passing null.
 */
package com.ixletec.fragmenttabstudy.tabA;

import vn.dralevia.android.tv.model.ProgramId;

final class FetchCancelledTask implements Runnable {
    final DelayedFetchTask task;

    FetchCancelledTask(DelayedFetchTask delayedFetchTask) {
        this.task = delayedFetchTask;
    }

    @Override
    public final void run() {
        this.task.fragment.programListView.setSelectedProgram((ProgramId) null);
    }
}
