/*
 * Lists the keyword conditions of the "default" store and lets the user tick, delete or reopen
 * them in the search screen. onResume starts a background read (loadConditions) when nothing is
 * loaded yet or the storage was edited after the last successful read. That read posts its result
 * through the handler, which fills the adapter, prunes the ticked set and toggles the list, empty
 * message and buttons. Each deletion goes through onConditionsChanged, which rereads the list,
 * shows a loading dialog and starts AutoAlarmRefresh, which posts back to the same handler to
 * close it. The ticked set checkedConditions is shared by the adapter rows, the select-all box and
 * the delete button.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixletec.fragmenttabstudy.base.AppMainTabActivity;
import com.ixletec.fragmenttabstudy.base.BaseTabFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.xmlpull.v1.XmlPullParser;

import tv.belteren.AppController;
import tv.belteren.R;

import unnamed.LoadingDialog;
import unnamed.PostLoaderThread;

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.common.PopupDialogs;
import vn.dralevia.android.tv.model.SearchUrlBuilder;
import vn.dralevia.android.tv.model.TvAlarmCondition;
import vn.dralevia.android.tv.model.TvAlarmConditionStorage;
import vn.dralevia.android.tv.model.TvAlarmStorage;
import vn.dralevia.android.tv.widget.ChannelLabels;

/**
 * Automatic alarm tab (tab 3): the keyword conditions (TvAlarmConditionStorage "default") that the
 * automatic alarms are searched with. A condition is added or edited in the search screen, pushed
 * on this tab; here it can be deleted, alone, the ticked ones or all. After each change the
 * automatic alarms are fetched again.
 */
public final class AutoAlarmFragment extends BaseTabFragment {

    /**
     * Kept across onCreateView calls, so the same inflated tree, with its listeners and adapter,
     * is handed back instead of being inflated again.
     */
    View rootView;
    /**
     * Made in onCreate on the main thread, so runnables posted from the loader and refresh threads
     * run there and may touch views.
     */
    private Handler handler;
    private ListView listView;
    private Button addButton;
    private Button deleteButton;
    private CheckBox deleteAllCheck;
    private View emptyMessageView;
    private View loadingView;
    /**
     * Overlay menu; while it is visible, canGoBack hides it and consumes the back press.
     */
    private View popupMenu;
    /**
     * Dialog of the most recent onConditionsChanged call; both refresh callbacks dismiss whichever
     * dialog this field holds when they run.
     */
    private Dialog updatingDialog;

    /**
     * Created with the fragment rather than the view, so it outlives view reuse; it holds no rows
     * until loadConditions fills it.
     */
    private final ConditionAdapter adapter = new ConditionAdapter();
    /** Ticked for deletion. */
    final ArrayList<TvAlarmCondition> checkedConditions = new ArrayList<TvAlarmCondition>();
    /** Zero until a load succeeds; a later edit of the storage reloads on resume. */
    private long lastLoadTime = 0;

    public AutoAlarmFragment() {
        super();
    }

    /**
     * Fetches the automatic alarms again from the enabled keyword conditions (POST
     * search_url_new_post) and imports the reply; without a usable condition the automatic alarms
     * are cleared. The merged alarms are then refreshed, and onSuccess or onFailure runs on the
     * handler.
     */
    static final class AutoAlarmRefresh extends Thread implements PostLoaderThread.PostCallback {
        private final Context context;
        private final Handler handler;
        private final Runnable onSuccess;
        private final Runnable onFailure;

        AutoAlarmRefresh(Context context, Handler handler, Runnable onSuccess, Runnable onFailure) {
            this.context = context;
            this.handler = handler;
            this.onSuccess = onSuccess;
            this.onFailure = onFailure;
        }

        /**
         * Runs on its own thread. With usable params it hands the request to a PostLoaderThread
         * and returns at once, and finish is later reached from onResult or onError. With no
         * conditions, or null params, the "auto" store is emptied and success reported directly.
         * Any throwable on this path, including one from the storage read, reports failure.
         */
        @Override
        public void run() {
            try {
                TvAlarmCondition[] conditions = new TvAlarmConditionStorage(context, "default").getAll()
                        .toArray(new TvAlarmCondition[0]);
                // Zero conditions skip the builder and yield null, which the next check routes to
                // clearing the automatic alarms.
                List<NameValuePair> params = conditions.length > 0 ? SearchUrlBuilder.getKeywordConditions(context, conditions) : null;
                if (params != null) {
                    PostLoaderThread loader = new PostLoaderThread(context.getString(R.string.search_url_new_post), params, false);
                    // Registered before start, so the loader's outcome calls back into this
                    // object; this thread then ends and leaves the loader to finish.
                    loader.setCallback(this);
                    loader.start();
                    return;
                }
                new TvAlarmStorage(context, "auto").clear();
                finish(true);
            } catch (Throwable t) {
                finish(false);
            }
        }

        /**
         * Left empty: the outcome is signalled only through onResult or onError.
         */
        @Override
        public void onComplete() {
        }

        @Override
        public <T> void onResult(T result) {
            // The loader's result is cast to an XmlPullParser over the reply and handed to
            // importAutoAlarms, which fills the alarms from it.
            ProgramGuideFragment.importAutoAlarms((XmlPullParser) result, context);
            finish(true);
        }

        @Override
        public void onError() {
            finish(false);
        }

        /**
         * Single exit of the refresh. On success the merged alarms are rebuilt and the static
         * flags mark tabs A and B as changed; failure changes no state. Each call posts exactly
         * one of the two runnables, so it runs on the handler's thread.
         */
        private void finish(boolean success) {
            if (success) {
                AppController.getInstance().refreshAlarms(true);
                AppMainTabActivity.alarmsChangedTabA = true;
                AppMainTabActivity.alarmsChangedTabB = true;
            }
            handler.post(success ? onSuccess : onFailure);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A Handler built without a looper argument binds to the current thread's looper; onCreate
        // runs on the main thread, so posts land there.
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mainActivity comes from BaseTabFragment; it is filled here before any listener below
        // uses it.
        if (mainActivity == null) {
            mainActivity = (AppMainTabActivity) getActivity();
        }
        // On later calls the cached tree is reused; it is first removed from the parent it still
        // has, since Android throws when a view that has a parent is added to another container.
        if (rootView != null) {
            // The view is kept while the fragment waits in its tab.
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
            return rootView;
        }
        rootView = inflater.inflate(R.layout.alarm_keyword_new, container, false);
        if (AppPreferences.isDialogTutorialShown(mainActivity, 3)) {
            PopupDialogs.showTutorialDialog(mainActivity, 3, getString(R.string.tut_alarm_keyword));
        }
        listView = (ListView) rootView.findViewById(R.id.list);
        addButton = (Button) rootView.findViewById(R.id.add);
        deleteButton = (Button) rootView.findViewById(R.id.btn_delete);
        deleteAllCheck = (CheckBox) rootView.findViewById(R.id.check_delete_all);
        emptyMessageView = rootView.findViewById(R.id.empty_msg);
        loadingView = rootView.findViewById(R.id.loading);
        popupMenu = rootView.findViewById(R.id.popup_menu);
        // Set only on first inflation; a reused rootView keeps this adapter and the rows it
        // already shows.
        listView.setAdapter(adapter);

        // Clicking the overlay itself hides it again; the R.id.menu button below is what shows it.
        popupMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu.setVisibility(View.GONE);
            }
        });
        rootView.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu.setVisibility(View.VISIBLE);
            }
        });
        rootView.findViewById(R.id.popup_pref).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu.setVisibility(View.GONE);
                // The menu is hidden before the preference screen is pushed on the current tab, so
                // it is closed on return.
                mainActivity.showFragment(mainActivity.getCurrentTabId(), new AlarmPrefFragment(), true, true);
            }
        });
        // The "manual" label leads to the alarm list (tab 2).
        rootView.findViewById(R.id.manual).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.selectTab(2);
            }
        });

        // A new condition is made in the search screen, from the last area and the satellite
        // waves; saving the keyword there stores it.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(mainActivity, R.string.alarm_keyword_add_message, Toast.LENGTH_LONG).show();
                Bundle args = new Bundle();
                // The land area is the last one chosen, read from preferences; the targets are 101
                // to 104, so 105 is not preselected for a new condition. Unlike editCondition, no
                // EditConditionCode is put into the arguments.
                args.putInt("SearchMainArea", AppPreferences.getLastSelectedAreaId(mainActivity));
                args.putIntArray("SearchTargetArea", new int[] {101, 102, 103, 104});
                args.putBoolean("FromAlarmSettingView", true);
                mainActivity.showFragmentWithArgs(mainActivity.getCurrentTabId(), new SearchFragment(), args);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After confirmation every ticked condition is removed. A failing removeAll is
                // swallowed; the ticks are cleared and onConditionsChanged still runs, so the list
                // is reread from storage either way.
                new AlertDialog.Builder(mainActivity).setTitle(R.string.delete_keyword_title)
                        .setMessage(R.string.delete_keyword_message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    new TvAlarmConditionStorage(mainActivity, "default").removeAll(checkedConditions);
                                } catch (Throwable t) {
                                }
                                checkedConditions.clear();
                                onConditionsChanged();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null).show();
            }
        });
        // Ticks every condition for deletion, or none.
        deleteAllCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilt from scratch from the adapter's current rows, so ticks for conditions no
                // longer listed are dropped; unticking leaves the set empty.
                checkedConditions.clear();
                if (deleteAllCheck.isChecked()) {
                    for (int i = 0; i < adapter.getCount(); i++) {
                        checkedConditions.add((TvAlarmCondition) adapter.getItem(i));
                    }
                }
                updateDeleteButton();
                // Redraws the rows, so each row checkbox picks up its new state in getView.
                adapter.notifyDataSetChanged();
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads when nothing is loaded yet or the conditions were changed since (for example a
        // keyword saved in the search screen).
        if (lastLoadTime == 0 || lastLoadTime < new TvAlarmConditionStorage(mainActivity, "default").getLastEditTime()) {
            // The overlay is shown now and faded out by loadConditions once the rows are posted.
            loadingView.setVisibility(View.VISIBLE);
            // Storage is read off the main thread; the result comes back through handler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    loadConditions();
                }
            }).start();
        }
    }

    @Override
    public boolean canGoBack() {
        // Returning true marks the back press as handled, so the first press only hides the popup
        // menu; false leaves the press to the caller.
        if (popupMenu != null && popupMenu.getVisibility() == View.VISIBLE) {
            popupMenu.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /** Reads the conditions on the calling thread and shows them through the handler. */
    final void loadConditions() {
        // On a failing read the list is shown empty and lastLoadTime is left as it was, so while
        // it is still zero the next onResume tries again.
        TvAlarmCondition[] read;
        try {
            read = new TvAlarmConditionStorage(mainActivity, "default").getAll().toArray(new TvAlarmCondition[0]);
            // Stamped only after a successful read; onResume compares it with the storage's last
            // edit time.
            lastLoadTime = System.currentTimeMillis();
        } catch (Throwable e) {
            read = new TvAlarmCondition[0];
        }
        final TvAlarmCondition[] conditions = read;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The post may run after the activity began finishing; then no view is touched.
                if (mainActivity.isFinishing()) {
                    return;
                }
                adapter.setConditions(conditions);
                // Ticks for conditions no longer stored are dropped. This, like contains and
                // remove in the adapter, matches conditions by TvAlarmCondition equality.
                checkedConditions.retainAll(Arrays.asList(conditions));
                // Select-all is ticked only when there are rows and all are ticked: 3 of 3 ticks
                // it, while 0 rows leaves it clear even though 0 equals 0.
                deleteAllCheck.setChecked(conditions.length > 0 && checkedConditions.size() == conditions.length);
                deleteAllCheck.setVisibility(conditions.length > 0 ? View.VISIBLE : View.GONE);
                updateDeleteButton();
                listView.setVisibility(conditions.length > 0 ? View.VISIBLE : View.GONE);
                emptyMessageView.setVisibility(conditions.length > 0 ? View.GONE : View.VISIBLE);
                // The fade plays on the overlay, and GONE is set only when it ends, so the overlay
                // stays visible while fading.
                Animation anim = AnimationUtils.loadAnimation(mainActivity, R.anim.hide_alpha);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        loadingView.setVisibility(View.GONE);
                    }
                });
                loadingView.startAnimation(anim);
            }
        });
    }

    /**
     * Shown only while at least one condition is ticked.
     */
    private void updateDeleteButton() {
        deleteButton.setVisibility(checkedConditions.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * After a change the list is read again and the automatic alarms are fetched again; the dialog
     * stays until that is done.
     */
    final void onConditionsChanged() {
        // Cleared before the refresh starts; this class never sets it back to true.
        AppPreferences.setSyncSuccess(mainActivity, false);
        // The reread and the alarm refresh run on two separate threads with no ordering between
        // them; each posts back through handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadConditions();
            }
        }).start();
        updatingDialog = new LoadingDialog.Builder(mainActivity).withDefaultStyle().withDefaultMessage()
                .withDefaultCancelable().build();
        updatingDialog.show();
        // Success only closes the dialog; the rows come from the separate reread.
        Runnable done = new Runnable() {
            @Override
            public void run() {
                if (updatingDialog != null && updatingDialog.isShowing()) {
                    updatingDialog.dismiss();
                }
            }
        };
        // The application context is passed, so the refresh thread holds no activity. On failure
        // the dialog is closed and, while the activity is not finishing, an error toast is shown.
        new AutoAlarmRefresh(mainActivity.getApplicationContext(), handler, done, new Runnable() {
            @Override
            public void run() {
                if (updatingDialog != null && updatingDialog.isShowing()) {
                    updatingDialog.dismiss();
                }
                if (!mainActivity.isFinishing()) {
                    Toast.makeText(mainActivity, R.string.alarm_update_error, Toast.LENGTH_SHORT).show();
                }
            }
        }).start();
    }

    /** Search (and save again, replacing it) or delete one condition. */
    private void showItemMenu(final int position, final TvAlarmCondition item) {
        // Item 0 of the context-menu array opens editCondition and item 1 asks before deleting;
        // any other index does nothing.
        new AlertDialog.Builder(mainActivity).setTitle(item.word)
                .setItems(getResources().getStringArray(R.array.alarm_keywords_context_menu_items), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            editCondition(position, item);
                        } else if (which == 1) {
                            confirmDelete(item);
                        }
                    }
                }).show();
    }

    /**
     * Opens the search screen with the condition's keyword, areas and filters. Saving the keyword
     * there replaces this condition: EditConditionCode is its row as counted in a list with an ad
     * row after every SearchFragment.numberItemShowAd rows (TvAlarmConditionStorage.editCondition
     * counts it back, and takes codes up to 10 as they are, so those are sent as the position).
     */
    private void editCondition(int position, TvAlarmCondition item) {
        Bundle args = new Bundle();
        args.putString("SearchKeyword", item.word);
        // The main area is the condition's land area (area, custom area or all); the satellite
        // waves 101 to 105 are the targets.
        int mainArea = 0;
        ArrayList<Integer> targets = new ArrayList<Integer>();
        for (int areaId : item.areaIds) {
            if (areaId >= 101 && areaId <= 105) {
                targets.add(areaId);
            } else if (mainArea == 0) {
                mainArea = areaId;
            }
        }
        // Copied into an int[] because Bundle.putIntArray takes primitive ints, not the boxed
        // list.
        int[] targetArray = new int[targets.size()];
        for (int i = 0; i < targetArray.length; i++) {
            targetArray[i] = targets.get(i);
        }
        args.putInt("SearchMainArea", mainArea);
        args.putIntArray("SearchTargetArea", targetArray);
        args.putString("SearchGenre", item.genreId);
        args.putString("SearchExactly", item.exactly);
        args.putString("SearchExclude", item.exclude);
        args.putString("SearchConditions", item.conditions);
        args.putString("SearchExcludeDay", item.excludeDay);
        args.putString("SearchExcludeStation", item.excludeSt);
        args.putBoolean("FromAlarmSettingView", true);
        // With perAd 5 and position 12, code is 12 + 2 = 14, which is sent; with position 7, code
        // is 8, not over 10, so 7 is sent. A perAd of 0 or less sends the position as it is.
        int perAd = SearchFragment.numberItemShowAd;
        int code = perAd > 0 ? position + position / perAd : position;
        args.putInt("EditConditionCode", code > 10 ? code : position);
        mainActivity.showFragmentWithArgs(mainActivity.getCurrentTabId(), new SearchFragment(), args);
    }

    /**
     * #word# in the message is replaced by the keyword. If removal throws, the dialog closes with
     * nothing changed and no reload. Otherwise the tick is dropped and, unless the activity is
     * finishing, a toast confirms it and onConditionsChanged reloads.
     */
    private void confirmDelete(final TvAlarmCondition item) {
        new AlertDialog.Builder(mainActivity).setTitle(R.string.alarm_keyword_delete_msg_title)
                .setMessage(getString(R.string.alarm_keyword_delete_confirm).replace("#word#", item.word))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            new TvAlarmConditionStorage(mainActivity, "default").remove(item);
                        } catch (Throwable t) {
                            return;
                        }
                        checkedConditions.remove(item);
                        if (!mainActivity.isFinishing()) {
                            Toast.makeText(mainActivity, getString(R.string.alarm_keyword_deleted).replace("#word#", item.word),
                                    Toast.LENGTH_SHORT).show();
                            onConditionsChanged();
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * The areas of a condition as text: its land areas first, then the satellite waves in the
     * order BS1, BS2, BS3, BS4, CS.
     */
    private String describeAreas(TvAlarmCondition condition) {
        StringBuilder buf = new StringBuilder();
        try {
            // Listed as 101, 102, 103, 105, 104, so 105 pairs with the BS4 label and 104 with the
            // CS label at the same index of waveLabels.
            int[] waveIds = {101, 102, 103, 105, 104};
            int[] waveLabels = {R.string.alarm_keyword_item_area_bs1, R.string.alarm_keyword_item_area_bs2,
                    R.string.alarm_keyword_item_area_bs3, R.string.alarm_keyword_item_area_bs4, R.string.alarm_keyword_item_area_cs};
            for (int areaId : condition.areaIds) {
                // Land areas keep their stored order and are labelled through
                // ChannelLabels.findWaveLabel; a comma goes before every label but the first.
                if (areaId < 101 || areaId > 105) {
                    if (buf.length() > 0) {
                        buf.append(",");
                    }
                    buf.append(ChannelLabels.findWaveLabel(mainActivity, areaId));
                }
            }
            // Waves follow in the fixed order of waveIds, whatever order areaIds holds them in,
            // and each appears once even if stored twice. For areaIds [104, 13, 101] the text is
            // the label of 13, then BS1, then CS.
            for (int i = 0; i < waveIds.length; i++) {
                if (condition.areaIds.contains(waveIds[i])) {
                    if (buf.length() > 0) {
                        buf.append(",");
                    }
                    buf.append(getString(waveLabels[i]));
                }
            }
        } catch (Exception e) {
        }
        // If a lookup throws, the labels built before it are still returned; an empty result means
        // no areas or a failure at the first label.
        return buf.toString();
    }

    /** One row per condition: keyword, areas and the tick for deletion. */
    private final class ConditionAdapter extends BaseAdapter {
        /**
         * Replaced as a whole by setConditions on the main thread; getItem indexes it directly, so
         * positions must lie below getCount.
         */
        private TvAlarmCondition[] conditions = new TvAlarmCondition[0];

        /**
         * notifyDataSetChanged makes the ListView call getCount and getView again for the new
         * array.
         */
        void setConditions(TvAlarmCondition[] conditions) {
            this.conditions = conditions;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return conditions.length;
        }

        @Override
        public Object getItem(int position) {
            return conditions[position];
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so it changes when rows shift.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are reused when the ListView passes a convertView; each field below is reset
            // for the condition now bound.
            View v = convertView != null ? convertView
                    : mainActivity.getLayoutInflater().inflate(R.layout.alarm_keyword_item, parent, false);
            final TvAlarmCondition condition = conditions[position];
            TextView keywordView = (TextView) v.findViewById(R.id.title);
            keywordView.setText(condition.word);
            TextView areaView = (TextView) v.findViewById(R.id.area);
            areaView.setText(describeAreas(condition));
            final CheckBox checkBox = (CheckBox) v.findViewById(R.id.check_delete);
            // The tick state comes from checkedConditions, not from whatever the recycled view
            // showed.
            checkBox.setChecked(checkedConditions.contains(condition));
            // Set on every bind, so a recycled row acts on the condition it now shows.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (checkBox.isChecked()) {
                        checkedConditions.add(condition);
                    } else {
                        checkedConditions.remove(condition);
                    }
                    // Ticking the last unticked row ticks select-all; unticking any row clears it.
                    deleteAllCheck.setChecked(checkedConditions.size() == conditions.length);
                    updateDeleteButton();
                }
            });
            // Both text views open the item menu with this row's position, which editCondition
            // turns into EditConditionCode.
            View.OnClickListener menuListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showItemMenu(position, condition);
                }
            };
            keywordView.setOnClickListener(menuListener);
            areaView.setOnClickListener(menuListener);
            // The background is reset to the default colour on every bind.
            v.findViewById(R.id.root).setBackgroundColor(getResources().getColor(R.color.alarm_keyword_item_bg_default));
            return v;
        }
    }
}
