/*
 * Rebuilds automatic alarms from the saved alarm conditions. It reads every condition from the
 * "default" condition storage and turns them into keyword request parameters. When there are
 * parameters, it starts a PostLoaderThread against the new-post search URL, using the fragment's
 * PostLoadCallback. When there are no conditions or no parameters, it clears the "auto" alarm
 * storage, asks AppController to refresh alarms and dismisses the fragment's dialog if it is
 * showing.
 */
package com.ixletec.fragmenttabstudy.tabA;

import java.util.List;

import org.apache.http.NameValuePair;

import tv.belteren.AppController;
import tv.belteren.R;

import unnamed.PostLoaderThread;

import vn.dralevia.android.tv.model.SearchUrlBuilder;
import vn.dralevia.android.tv.model.TvAlarmCondition;
import vn.dralevia.android.tv.model.TvAlarmConditionStorage;
import vn.dralevia.android.tv.model.TvAlarmStorage;

final class SearchAutoAlarmRebuild
  implements Runnable
{
  final SearchFragment fragment;
  
  SearchAutoAlarmRebuild(SearchFragment fragment)
  {
    this.fragment = fragment;
  }
  
  public final void run()
  {
    try
    {
      TvAlarmCondition[] conditions = new TvAlarmConditionStorage(fragment.mainActivity, "default").getAll().toArray(new TvAlarmCondition[0]);
      // An empty condition list takes the else branch, so removing every condition also wipes the
      // auto alarms.
      if ((conditions != null) && (conditions.length > 0))
      {
        List<NameValuePair> keywordConditions = SearchUrlBuilder.getKeywordConditions(fragment.mainActivity, conditions);
        if (keywordConditions != null)
        {
          PostLoaderThread loader = new PostLoaderThread(fragment.mainActivity.getString(R.string.search_url_new_post), keywordConditions, false);
          loader.setCallback(fragment.new PostLoadCallback());
          loader.start();
          // Returns without dismissing the dialog, so it stays open while the loader thread runs.
          return;
        }
        new TvAlarmStorage(fragment.mainActivity, "auto").clear();
        AppController.getInstance().refreshAlarms(Boolean.valueOf(true));
        if ((fragment.dialog != null) && (fragment.dialog.isShowing()))
        {
          fragment.dialog.dismiss();
          return;
        }
      }
      else
      {
        new TvAlarmStorage(fragment.mainActivity, "auto").clear();
        AppController.getInstance().refreshAlarms(Boolean.valueOf(true));
        if ((fragment.dialog != null) && (fragment.dialog.isShowing()))
        {
          fragment.dialog.dismiss();
          return;
        }
      }
    }
    catch (Exception e)
    {
      // Any exception ends the run without clearing alarms; the dialog is dismissed.
      e.printStackTrace();
      if ((fragment.dialog != null) && (fragment.dialog.isShowing()))
      {
        fragment.dialog.dismiss();
      }
      return;
    }
  }
}
