/*
 * Confirmation callback that reloads the fragment's programs when the user confirms; cancelling
 * leaves the current programs as they are.
 */
package com.ixletec.fragmenttabstudy.tabA;

import vn.dralevia.android.tv.common.ConfirmCallback;

final class ReloadListener implements ConfirmCallback {
    final ProgramGuideFragment fragment;

    ReloadListener(ProgramGuideFragment programGuideFragment) {
        this.fragment = programGuideFragment;
    }

    @Override
    public final void onConfirm() {
        this.fragment.loadPrograms();
    }

    @Override
    public final void onCancel() {
    }
}
