/*
 * Confirmation callback for adding an alarm: on confirm it registers the manual alarm with the
 * stored context, index, stations and program, then, unless ads are removed, advances a stored
 * counter that decides when an interstitial ad is shown. Cancel does nothing.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.content.Context;

import com.ixletec.fragmenttabstudy.base.AppMainTabActivity;

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.common.ConfirmCallback;
import vn.dralevia.android.tv.model.ProgramItem;
import vn.dralevia.android.tv.model.TvListStation;

final class StationLoadCallback implements ConfirmCallback {
    final ProgramGuideFragment fragment;
    final Context context;
    final int index;
    final TvListStation[] stations;
    final ProgramItem item;

    StationLoadCallback(ProgramGuideFragment programGuideFragment, Context context, int index, TvListStation[] tvListStationArray, ProgramItem programItem) {
        this.fragment = programGuideFragment;
        this.context = context;
        this.index = index;
        this.stations = tvListStationArray;
        this.item = programItem;
    }

    @Override
    public final void onConfirm() {
        this.fragment.registerManualAlarm(this.context, this.index, this.stations, this.item);
        if (!AppMainTabActivity.adsRemoved) {
            int countTimeShowAdAddAlarm = AppPreferences.getCountTimeShowAdAddAlarm(this.fragment.getActivity());
            final int timeShowAdAddKey = AppPreferences.getTimeShowAdAddKey(this.fragment.getActivity());
            // A counter of 1 always increments. With threshold 3 the counter goes 1, 2, 3, and the
            // confirm that finds 3 resets it to 1 and shows the ad if one is loaded, so every
            // third confirm shows one; a threshold of 1 or less gives one every second confirm.
            if (countTimeShowAdAddAlarm != 1 && countTimeShowAdAddAlarm >= timeShowAdAddKey) {
                AppPreferences.setCountTimeShowAdAddAlarm(this.fragment.getActivity(), 1);
                if (this.fragment.mainActivity != null && this.fragment.mainActivity.interstitialAd.isLoaded()) {
                    this.fragment.mainActivity.interstitialAd.show();
                }
            } else {
                AppPreferences.setCountTimeShowAdAddAlarm(this.fragment.getActivity(), ++countTimeShowAdAddAlarm);
            }
        }
    }

    @Override
    public final void onCancel() {
    }
}
