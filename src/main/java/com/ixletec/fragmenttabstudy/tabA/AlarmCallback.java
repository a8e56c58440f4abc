package com.ixletec.fragmenttabstudy.tabA;

import vn.dralevia.android.tv.common.ConfirmCallback;
import vn.dralevia.android.tv.model.TvAlarmItem;

/**
 * Defers deleteAlarm for the given alarm until the user confirms. Cancel does nothing.
 */
final class AlarmCallback implements ConfirmCallback {
    final ProgramGuideFragment fragment;
    final TvAlarmItem alarm;

    AlarmCallback(ProgramGuideFragment programGuideFragment, TvAlarmItem tvAlarmItem) {
        this.fragment = programGuideFragment;
        this.alarm = tvAlarmItem;
    }

    @Override
    public final void onConfirm() {
        this.fragment.deleteAlarm(this.alarm);
    }

    @Override
    public final void onCancel() {
    }
}
