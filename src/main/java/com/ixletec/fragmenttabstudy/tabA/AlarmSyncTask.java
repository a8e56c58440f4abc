/*
 * Runs after a restore, off the UI thread, to rebuild alarm data. It first drops every item from
 * the "undef" alarm store whose keyword is non-blank. Then, when keyword conditions exist and they
 * yield request parameters, it posts them to the search endpoint and leaves the result to the
 * fragment's ConfigLoadCallback. Otherwise it clears the "auto" store and refreshes alarms. Each
 * path that does not start a request dismisses the fragment's progress dialog itself.
 */
package com.ixletec.fragmenttabstudy.tabA;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;

import tv.belteren.AppController;
import tv.belteren.R;

import unnamed.PostLoaderThread;

import vn.dralevia.android.tv.model.SearchUrlBuilder;
import vn.dralevia.android.tv.model.TvAlarmCondition;
import vn.dralevia.android.tv.model.TvAlarmConditionStorage;
import vn.dralevia.android.tv.model.TvAlarmItem;
import vn.dralevia.android.tv.model.TvAlarmStorage;

final class AlarmSyncTask implements Runnable {
    private final SettingsFragment fragment;

    AlarmSyncTask(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        try {
            // Conditions come from the "default" store, which RestoreConfirmListener has just
            // overwritten with the restored keyword text, so this must run after that save.
            TvAlarmCondition[] alarmConditions = new TvAlarmConditionStorage(fragment.mainActivity, "default").getAll().toArray(new TvAlarmCondition[0]);
            try {
                new ArrayList<TvAlarmItem>();
                TvAlarmStorage undefStore = new TvAlarmStorage(fragment.mainActivity, "undef");
                TvAlarmItem[] undefItems = undefStore.getAll();
                // A copy is edited because removing from the fixed-size list that Arrays.asList
                // returns would throw; looping over the original array while removing from the
                // copy keeps the indices valid.
                List<TvAlarmItem> tmpList = new ArrayList<TvAlarmItem>(Arrays.asList(undefItems));
                TvAlarmItem[] tvAlarmItemArray = undefItems;
                int undefItemsLength = undefItems.length;
                for (int i = 0; i < undefItemsLength; i++) {
                    TvAlarmItem item = tvAlarmItemArray[i];
                    // Only items with a null or blank keyword are kept: keywords null, "  " and
                    // "news" keep the first two and drop the third. remove(Object) drops the first
                    // equal element, so each matching array entry removes one copy.
                    if (item.keyword != null && item.keyword.trim().length() > 0) {
                        tmpList.remove(item);
                    }
                }
                // An IOException in this cleanup is only logged, so the sync below still runs.
                undefStore.putAllUpdate(tmpList);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // With no conditions, the auto alarms are cleared and alarms are refreshed so nothing
            // is left from earlier keyword conditions.
            if (alarmConditions == null || alarmConditions.length <= 0) {
                TvAlarmStorage autoAlarmStorage = new TvAlarmStorage(fragment.mainActivity, "auto");
                autoAlarmStorage.clear();
                AppController.getInstance().refreshAlarms(true);
                if (fragment.progressDialog != null && fragment.progressDialog.isShowing()) {
                    fragment.progressDialog.dismiss();
                }
            } else {
                List<NameValuePair> postParams = SearchUrlBuilder.getKeywordConditions(fragment.mainActivity, alarmConditions);
                // A null parameter list takes the same clear-and-refresh path as having no
                // conditions.
                if (postParams != null) {
                    PostLoaderThread workerThread = new PostLoaderThread(fragment.mainActivity.getString(R.string.search_url_new_post), postParams, false);
                    workerThread.setCallback(fragment.new ConfigLoadCallback());
                    workerThread.start();
                    // Returning here leaves the progress dialog open; ConfigLoadCallback dismisses
                    // it in onComplete or onError.
                    return;
                }
                TvAlarmStorage autoAlarmStorage = new TvAlarmStorage(fragment.mainActivity, "auto");
                autoAlarmStorage.clear();
                AppController.getInstance().refreshAlarms(true);
                if (fragment.progressDialog != null && fragment.progressDialog.isShowing()) {
                    fragment.progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            // Any other failure only logs and dismisses the dialog; store changes already made are
            // kept.
            e.printStackTrace();
            if (fragment.progressDialog != null && fragment.progressDialog.isShowing()) {
                fragment.progressDialog.dismiss();
            }
        }
    }
}
