/*
 * Handles the confirm dialog for adding an alarm. On confirm it adds the alarm through
 * SearchFragment, then uses a counter kept in AppPreferences to decide whether to show the
 * activity's interstitial ad. Cancel does nothing.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.content.Context;

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.common.ConfirmCallback;
import vn.dralevia.android.tv.model.ProgramItem;
import vn.dralevia.android.tv.model.TvListStation;

final class SearchAddAlarmCallback
  implements ConfirmCallback
{
  final SearchFragment fragment;
  final Context context;
  final int position;
  final TvListStation[] stations;
  final ProgramItem programItem;
  
  SearchAddAlarmCallback(SearchFragment fragment, Context context, int position, TvListStation[] stations, ProgramItem programItem)
  {
    this.fragment = fragment;
    this.context = context;
    this.position = position;
    this.stations = stations;
    this.programItem = programItem;
  }
  
  public final void onCancel() {}
  
  public final void onConfirm()
  {
    // The alarm is added before the counter check, so it is added whatever happens with the ad.
    SearchFragment.addAlarm(this.context, this.position, this.stations, this.programItem);
    int count = AppPreferences.getCountTimeShowAdAddAlarm(fragment.getActivity());
    int limit = AppPreferences.getTimeShowAdAddKey(fragment.getActivity());
    // Count confirmations until the limit is reached, then reset and show the interstitial
    if ((count == 1) || (count < limit))
    {
      count++;
      AppPreferences.setCountTimeShowAdAddAlarm(fragment.getActivity(), count);
      return;
    }
    AppPreferences.setCountTimeShowAdAddAlarm(fragment.getActivity(), 1);
    // The counter has already been reset even when no ad shows because mainActivity is null or the
    // ad has not loaded.
    if ((fragment.mainActivity != null) && (fragment.mainActivity.interstitialAd.isLoaded()))
    {
      fragment.mainActivity.interstitialAd.show();
    }
  }
}
