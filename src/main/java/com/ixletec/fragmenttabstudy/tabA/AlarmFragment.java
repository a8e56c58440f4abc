/*
 * Shows the alarms that have not yet ended, merged from the manual and auto stores and grouped
 * under day headers, with a slide-in details panel and an overlay menu. Loading runs in loadAlarms
 * on a worker thread, which posts arrays through the handler to showAlarms, which then feeds the
 * adapter; onResume, the end of a refresh, a deletion and a failed tick write each start this path
 * again. Ticks change the adapter's in-memory list at once and the undef store on a worker thread,
 * then ask the controller to refresh its alarms and raise the tab host's static flags. The syncing
 * and syncFailed flags allow one refresh at a time and make showAlarms report a refresh that
 * failed.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixletec.fragmenttabstudy.base.AppMainTabActivity;
import com.ixletec.fragmenttabstudy.base.BaseTabFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TreeSet;

import tv.belteren.AppController;
import tv.belteren.R;
import tv.calleza.AppConstants;

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.common.OneSegReservation;
import vn.dralevia.android.tv.common.PopupDialogs;
import vn.dralevia.android.tv.common.ProgramFormatter;
import vn.dralevia.android.tv.model.ProgramItem;
import vn.dralevia.android.tv.model.TvAlarmItem;
import vn.dralevia.android.tv.model.TvAlarmStorage;
import vn.dralevia.android.tv.model.TvListIntentUtility;
import vn.dralevia.android.tv.model.TvListStation;

/**
 * Alarm tab (tab 2): the manual and automatic alarms that have not ended, by day. A tick per alarm
 * says whether it shows on the widgets and rings (unticked ones are kept in the "undef" store);
 * manual alarms can be deleted; pulling the list fetches the automatic alarms again from the
 * keyword conditions. An alarm handed to the tab host as "tv_alarm_item" opens in the details.
 */
public final class AlarmFragment extends BaseTabFragment {

    /**
     * Built once in onCreateView and kept for the fragment's life; it is null until then, and
     * showAlarms and the error path of loadAlarms check it before touching views.
     */
    View rootView;
    /**
     * Posted runnables run on the thread that created this handler, which lets worker threads hand
     * their results to the views.
     */
    private Handler handler;
    private ListView listView;
    private SwipeRefreshLayout refreshLayout;
    private View updatingView;
    private TextView emptyView;
    private View loadingView;
    /**
     * Overlay menu; canGoBack closes it after the details panel.
     */
    private View popupMenu;
    private View detailsView;
    private TextView detailsTitleView;
    private TextView detailsTimeView;
    private TextView detailsDescriptionView;
    private View creditsDivider;
    private TextView creditsView;
    private TextView moreActorLink;
    private View onesegButton;
    private View onesegLayout;

    private AlarmListAdapter adapter;

    /** The alarm whose details are shown. */
    TvAlarmItem selectedItem;
    /**
     * True while the details panel is shown or sliding in; showDetails returns early while it is
     * set, and canGoBack uses it to close the panel first.
     */
    private boolean detailsShown = false;
    /**
     * Cleared by the first showAlarms, so the loading overlay fades out only once.
     */
    private boolean firstLoad = true;
    /**
     * Set while an automatic-alarm refresh runs, so a swipe and the menu item cannot start two
     * refreshes at the same time.
     */
    private boolean syncing = false;
    /**
     * Result of the last refresh; stays true until a later refresh succeeds.
     */
    private boolean syncFailed = false;

    public AlarmFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onResume calls reload, since loadAlarms posts its result through it.
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity must be an AppMainTabActivity, or this cast fails.
        if (mainActivity == null) {
            mainActivity = (AppMainTabActivity) getActivity();
        }
        // A view can have only one parent, so the kept view is detached from its old container
        // before it is returned for reuse.
        if (rootView != null) {
            // The view is kept while the fragment waits in its tab.
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
            return rootView;
        }
        rootView = inflater.inflate(R.layout.alarm_new, container, false);
        // The tutorial dialog with index 4 opens when this preference call returns true for that
        // index; this line runs only on the first inflation, because later calls return early
        // above.
        if (AppPreferences.isDialogTutorialShown(mainActivity, 4)) {
            PopupDialogs.showTutorialDialog(mainActivity, 4, getString(R.string.tut_registed_alarm));
        }

        listView = (ListView) rootView.findViewById(R.id.list);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.activity_main_swipe_refresh_layout);
        updatingView = rootView.findViewById(R.id.updating);
        emptyView = (TextView) rootView.findViewById(R.id.empty_msg);
        loadingView = rootView.findViewById(R.id.loading);
        popupMenu = rootView.findViewById(R.id.popup_menu);
        detailsView = rootView.findViewById(R.id.details);
        detailsTitleView = (TextView) rootView.findViewById(R.id.details_title);
        detailsTimeView = (TextView) rootView.findViewById(R.id.details_time);
        detailsDescriptionView = (TextView) rootView.findViewById(R.id.details_description);
        creditsDivider = rootView.findViewById(R.id.details_credits_divider);
        creditsView = (TextView) rootView.findViewById(R.id.details_credits);
        moreActorLink = (TextView) rootView.findViewById(R.id.tv_view_more_actor);
        onesegButton = rootView.findViewById(R.id.details_oneseg);
        onesegLayout = rootView.findViewById(R.id.layout_onseg);
        // Alarms are set from the programs, not here.
        rootView.findViewById(R.id.details_alarm).setEnabled(false);

        refreshLayout.setColorSchemeResources(R.color.orange, R.color.green, R.color.blue, R.color.red);
        // A swipe starts the same refresh as the menu item; both callbacks in refreshAutoAlarms
        // clear the spinner.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshAutoAlarms();
            }
        });

        // The "automatic" label leads to the keyword conditions (tab 3).
        rootView.findViewById(R.id.auto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.selectTab(3);
            }
        });
        // A tap on the overlay outside its items closes the menu without taking any action.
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
                // The menu is hidden before the settings screen is pushed on the current tab's
                // stack, so it is already closed when the user comes back.
                mainActivity.showFragment(mainActivity.getCurrentTabId(), new AlarmPrefFragment(), true, true);
            }
        });
        rootView.findViewById(R.id.popup_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu.setVisibility(View.GONE);
                refreshAutoAlarms();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions index the adapter's rows directly, headers included.
                Object row = adapter.getItem(position);
                // Day headers open nothing.
                if (row instanceof TvAlarmItem) {
                    showItemMenu((TvAlarmItem) row);
                }
            }
        });

        // One listener serves the panel and all of its buttons and branches on the view id.
        DetailsClickListener detailsListener = new DetailsClickListener();
        detailsView.setOnClickListener(detailsListener);
        rootView.findViewById(R.id.details_calendar).setOnClickListener(detailsListener);
        rootView.findViewById(R.id.details_send).setOnClickListener(detailsListener);
        rootView.findViewById(R.id.details_title_search).setOnClickListener(detailsListener);
        onesegButton.setOnClickListener(detailsListener);
        rootView.findViewById(R.id.tv_view_more).setOnClickListener(detailsListener);
        rootView.findViewById(R.id.btn_view_more_detail).setOnClickListener(detailsListener);
        moreActorLink.setOnClickListener(detailsListener);
        rootView.findViewById(R.id.btn_view_more_actor).setOnClickListener(detailsListener);

        adapter = new AlarmListAdapter();
        // The tick for all starts from the stored preference; setAllChecked writes it back.
        adapter.allChecked = AppPreferences.getShowAlarmAll(mainActivity);
        listView.setAdapter(adapter);

        // An alarm passed to the tab host (from its notification) opens in the details.
        Object alarm = mainActivity.getIntent().getSerializableExtra("tv_alarm_item");
        // instanceof is false when the extra is missing, so nothing opens in that case.
        if (alarm instanceof TvAlarmItem) {
            selectedItem = (TvAlarmItem) alarm;
            showDetails();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs each time the tab comes back, so alarms that ended in the meantime drop off and
        // changes made on other screens appear.
        reload();
    }

    /** Reloads the list from the stores on a worker thread. */
    private void reload() {
        // Each call starts a new thread, so reloads can overlap; the list shows whichever result
        // is posted last.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadAlarms();
            }
        }).start();
    }

    /** Back first closes the details panel, then the menu. */
    @Override
    public boolean canGoBack() {
        if (detailsShown) {
            hideDetails();
            return true;
        }
        if (popupMenu != null && popupMenu.getVisibility() == View.VISIBLE) {
            popupMenu.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Reads the stores on the calling thread (a worker) and posts the list to the handler. Alarms
     * ending within 10 seconds count as ended; an alarm in both stores shows once.
     */
    final void loadAlarms() {
        try {
            // current is now plus 10 s. For example, an alarm ending at now + 5 s has end <
            // current and is left out, while one ending at now + 20 s is kept.
            long current = System.currentTimeMillis() + 10 * 1000L;
            // The set orders the alarms by their natural ordering and keeps one of any two that
            // compare equal. The adapter starts a header whenever the day differs from the
            // previous row, so the rows need to arrive in day order.
            TreeSet<TvAlarmItem> all = new TreeSet<TvAlarmItem>();
            // The manual store is read first; TreeSet.add leaves an existing equal element in
            // place, so for such a pair the manual alarm is the one kept.
            for (TvAlarmItem alarm : new TvAlarmStorage(mainActivity, "manual").getAll()) {
                if (alarm.end >= current) {
                    all.add(alarm);
                }
            }
            for (TvAlarmItem alarm : new TvAlarmStorage(mainActivity, "auto").getAll()) {
                if (alarm.end >= current) {
                    all.add(alarm);
                }
            }
            // The results are held in final locals so the posted runnable can capture them.
            final TvAlarmItem[] result = all.toArray(new TvAlarmItem[0]);
            // The whole unticked store is read, ended alarms included; setItems only tests
            // membership in it.
            final TvAlarmItem[] unchecked = new TvAlarmStorage(mainActivity, "undef").getAll();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showAlarms(result, unchecked);
                }
            });
        } catch (Throwable t) {
            // On any failure while reading, an empty list is shown. The error text is set after
            // showAlarms, which would otherwise replace it with the empty-list message.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A null second argument is allowed; setItems then keeps no unticked alarms.
                    showAlarms(new TvAlarmItem[0], null);
                    if (rootView != null) {
                        emptyView.setText(R.string.alarm_update_error);
                    }
                }
            });
        }
    }

    /** Tells the user, from any thread, that the alarm store could not be written. */
    private void postUpdateError() {
        // Posting through the handler lets worker threads call this method; the toast is skipped
        // once the activity is finishing.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!mainActivity.isFinishing()) {
                    Toast.makeText(mainActivity, R.string.alarm_update_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void showAlarms(TvAlarmItem[] result, TvAlarmItem[] unchecked) {
        // Results can arrive after the activity has begun finishing, and then no view is touched.
        if (mainActivity.isFinishing() || rootView == null) {
            return;
        }
        // setItems rebuilds the rows and sets the ticks before the visibility below is chosen.
        adapter.setItems(result, unchecked);
        updatingView.setVisibility(View.GONE);
        // A failed refresh is reported in place of the list, even when the stores have rows.
        if (syncFailed) {
            listView.setVisibility(View.INVISIBLE);
            emptyView.setText(R.string.alarm_update_error);
            emptyView.setGravity(Gravity.CENTER_VERTICAL);
            emptyView.setVisibility(View.VISIBLE);
        } else if (result.length == 0) {
            listView.setVisibility(View.INVISIBLE);
            emptyView.setText(R.string.alarm_empty_message);
            emptyView.setGravity(Gravity.CENTER);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            // Fast scroll turns on for more than 30 rows, headers counted; for example, 28 alarms
            // over 3 days make 31 rows and enable it.
            listView.setFastScrollEnabled(adapter.getCount() > 30);
        }
        // The loading overlay fades out after the first load only.
        if (firstLoad) {
            firstLoad = false;
            Animation a = AnimationUtils.loadAnimation(mainActivity, R.anim.hide_alpha);
            // GoneAtEnd makes the overlay GONE when the fade ends, so it no longer covers the
            // list.
            a.setAnimationListener(new GoneAtEnd(loadingView));
            loadingView.startAnimation(a);
        }
    }

    /** Fetches the automatic alarms again from the keyword conditions, then reloads the list. */
    final void refreshAutoAlarms() {
        if (syncing) {
            return;
        }
        syncing = true;
        // On success, showAlarms hides this bar after the reload; on failure, the second callback
        // hides it at once.
        updatingView.setVisibility(View.VISIBLE);
        // The first callback clears syncFailed and the second sets it and shows a toast. Each
        // clears syncing and the swipe spinner and then reloads, so after either one the list
        // matches the stores.
        new AutoAlarmFragment.AutoAlarmRefresh(mainActivity.getApplicationContext(), handler, new Runnable() {
            @Override
            public void run() {
                syncing = false;
                syncFailed = false;
                refreshLayout.setRefreshing(false);
                reload();
            }
        }, new Runnable() {
            @Override
            public void run() {
                syncing = false;
                syncFailed = true;
                refreshLayout.setRefreshing(false);
                updatingView.setVisibility(View.GONE);
                if (!mainActivity.isFinishing()) {
                    Toast.makeText(mainActivity, R.string.alarm_update_error, Toast.LENGTH_SHORT).show();
                }
                // Because syncFailed is now set, this reload shows the error text in place of the
                // list.
                reload();
            }
        }).start();
    }

    /** Details or delete; automatic alarms come from the conditions and cannot be deleted here. */
    private void showItemMenu(final TvAlarmItem item) {
        // Index 0 of the menu array opens the details and index 1 asks to delete; any other index
        // does nothing.
        new AlertDialog.Builder(mainActivity).setTitle(item.title)
                .setItems(getResources().getStringArray(R.array.alarm_manager_context_menu_items), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            selectedItem = item;
                            showDetails();
                        } else if (which == 1) {
                            confirmDelete(item);
                        }
                    }
                }).show();
    }

    private void confirmDelete(final TvAlarmItem item) {
        try {
            // An alarm found in the auto store is refused with a notice, even if it is also in the
            // manual store.
            if (new TvAlarmStorage(mainActivity, "auto").contains(item)) {
                new AlertDialog.Builder(mainActivity).setTitle(R.string.alarm_delete_title)
                        .setMessage(R.string.alarm_delete_cannot_from_auto)
                        .setPositiveButton(android.R.string.ok, null).show();
                return;
            }
        } catch (IOException e) {
        }
        // If the auto store cannot be read, the check above is skipped and the confirmation is
        // shown as for a manual alarm; #title# in the message becomes the alarm title.
        new AlertDialog.Builder(mainActivity).setTitle(R.string.alarm_delete_title)
                .setMessage(getString(R.string.alarm_delete_confirm).replace("#title#", item.title))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Only the manual store changes; this runs on the UI thread inside the
                            // dialog callback.
                            new TvAlarmStorage(mainActivity, "manual").remove(item);
                        } catch (Throwable t) {
                            if (!mainActivity.isFinishing()) {
                                Toast.makeText(mainActivity, R.string.alarm_update_error, Toast.LENGTH_SHORT).show();
                            }
                            return;
                        }
                        // After a successful removal, the toast, the change notice and the reload
                        // are all skipped if the activity is finishing.
                        if (mainActivity.isFinishing()) {
                            return;
                        }
                        Toast.makeText(mainActivity, getString(R.string.alarm_deleted).replace("#title#", item.title),
                                Toast.LENGTH_SHORT).show();
                        // The controller refresh and the list reload each run on their own thread,
                        // and neither waits for the other.
                        onAlarmsChanged();
                        reload();
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * The merged alarms, the widgets and the next alarm follow the stores; the program guides
     * reload their marks.
     */
    private static void onAlarmsChanged() {
        // The controller refresh runs off the UI thread, while the two static flags on the tab
        // host are set right away; this code only sets them.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppController.getInstance().refreshAlarms(true);
            }
        }).start();
        AppMainTabActivity.alarmsChangedTabA = true;
        AppMainTabActivity.alarmsChangedTabB = true;
    }

    private void showDetails() {
        TvAlarmItem item = selectedItem;
        // selectedItem stays set after the panel closes; a call made while the panel is already
        // open returns at once.
        if (item == null || detailsShown) {
            return;
        }
        detailsShown = true;
        try {
            detailsTitleView.setText(item.title);
            // When there is content, the description and the content are joined with nothing
            // between them; otherwise "" + description yields a String even for a null
            // description, shown as "null".
            detailsDescriptionView.setText(item.content != null ? item.description + item.content : "" + item.description);
            // Null credits hide the credits text. An empty string keeps the text view but hides
            // the divider and the more-actors link.
            boolean hasCredits = item.credits != null && item.credits.length() > 0;
            creditsView.setVisibility(item.credits != null ? View.VISIBLE : View.GONE);
            creditsDivider.setVisibility(hasCredits ? View.VISIBLE : View.GONE);
            if (item.credits != null) {
                // Each | in the credits starts a new line; for example, "A|B" shows as two lines.
                creditsView.setText(item.credits.replace("|", "\n"));
            }
            detailsTimeView.setText(ProgramFormatter.formatAlarmTime(item));
            moreActorLink.setVisibility(hasCredits ? View.VISIBLE : View.GONE);
            // A channelNumber2 of 0 disables the one-seg button and hides its layout.
            onesegButton.setEnabled(item.channelNumber2 != 0);
            onesegLayout.setVisibility(item.channelNumber2 == 0 ? View.GONE : View.VISIBLE);
            Animation a = AnimationUtils.loadAnimation(mainActivity, R.anim.show_details);
            // setFillAfter keeps the panel at the end state of the slide-in after the animation
            // finishes.
            a.setFillAfter(true);
            detailsView.setVisibility(View.VISIBLE);
            detailsView.startAnimation(a);
        } catch (Throwable e) {
            detailsShown = false;
            detailsView.setVisibility(View.GONE);
        }
    }

    private void hideDetails() {
        if (!detailsShown) {
            return;
        }
        // The flag drops at once while the slide-out runs, and GoneAtEnd hides the panel when it
        // finishes; this animation replaces the fill-after one started by showDetails.
        Animation a = AnimationUtils.loadAnimation(mainActivity, R.anim.hide_details);
        a.setAnimationListener(new GoneAtEnd(detailsView));
        detailsView.startAnimation(a);
        detailsShown = false;
    }

    private void showDetailDialog() {
        TvAlarmItem item = selectedItem;
        // Called only from DetailsClickListener after its null test, so selectedItem is set here.
        Dialog detailDialog = new Dialog(mainActivity);
        detailDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        detailDialog.setContentView(R.layout.dialog_detail);
        ((TextView) detailDialog.findViewById(R.id.details_title)).setText(item.title);
        ((TextView) detailDialog.findViewById(R.id.details_time)).setText(ProgramFormatter.formatAlarmTime(item));
        ((TextView) detailDialog.findViewById(R.id.details_description)).setText(item.description);
        // Empty content, or the text "null", leaves the layout's own text.
        if (item.content != null && item.content.length() > 0 && !item.content.equals("null")) {
            ((TextView) detailDialog.findViewById(R.id.details_content)).setText(item.content);
        }
        detailDialog.show();
    }

    /** The details panel and its buttons. */
    private final class DetailsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The alarm is read once so every branch uses the same one. The panel tap is tested
            // before the null test, so it closes the panel even when no alarm is set.
            TvAlarmItem item = selectedItem;
            int id = v.getId();
            if (id == R.id.details) {
                hideDetails();
            } else if (item == null) {
                return;
            } else if (id == R.id.details_calendar) {
                TvListIntentUtility.sendToCalendar(mainActivity, item);
            } else if (id == R.id.details_send) {
                TvListIntentUtility.sendProgramInfo(mainActivity, item);
            } else if (id == R.id.details_title_search) {
                TvListIntentUtility.searchByWord(mainActivity, item.title, 2);
            } else if (id == R.id.tv_view_more || id == R.id.btn_view_more_detail) {
                showDetailDialog();
            } else if (id == R.id.tv_view_more_actor || id == R.id.btn_view_more_actor) {
                PopupDialogs.showCreditsDialog(mainActivity, item);
            } else if (id == R.id.details_oneseg) {
                // The one-seg menu takes a station and a program, so both are built from the
                // alarm's fields; every other field keeps its default.
                TvListStation station = new TvListStation();
                station.id = item.stationId;
                station.label = item.stationName;
                station.channelNumber = item.channelNumber;
                station.channelNumber2 = item.channelNumber2;
                ProgramItem program = new ProgramItem();
                program.start = item.start;
                program.end = item.end;
                program.title = item.title;
                program.description = item.description;
                program.credits = item.credits;
                OneSegReservation.showOneSegMenu(mainActivity, station, program);
            }
        }
    }

    /** Makes a view GONE when its animation ends. */
    private static final class GoneAtEnd implements Animation.AnimationListener {
        /**
         * The view hidden when the animation ends; repeat and start events are ignored.
         */
        private final View view;

        GoneAtEnd(View view) {
            this.view = view;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            view.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /** A day header: year, 1-based month and day. */
    private static final class DateRow {
        /**
         * The month is stored 1-based; getView subtracts 1 before Calendar.set. For example, a
         * stored 3 is March, which Calendar numbers as 2.
         */
        final int year;
        final int month;
        final int day;

        /**
         * Reads the fields in the calendar's own zone; setItems passes a calendar set to the first
         * alarm of the day.
         */
        DateRow(Calendar cal) {
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH) + 1;
            day = cal.get(Calendar.DAY_OF_MONTH);
        }
    }

    /**
     * Alarms under day headers, each with a tick; the first header carries the tick for all.
     * Unticked alarms are the ones in the "undef" store.
     */
    private final class AlarmListAdapter extends BaseAdapter {
        /**
         * One store handle serves every tick; the worker threads write through it.
         */
        private final TvAlarmStorage uncheckedStorage = new TvAlarmStorage(mainActivity, "undef");
        /**
         * In-memory copy of the unticked alarms, kept in step with the store so setItems and a
         * redraw can mark ticks without reading the store again.
         */
        private final ArrayList<TvAlarmItem> uncheckedAlarms = new ArrayList<TvAlarmItem>();
        /**
         * DateRow headers and TvAlarmItem entries in display order.
         */
        private Object[] rows = new Object[0];
        /**
         * The state of the tick-all box on the first header.
         */
        boolean allChecked = true;

        void setItems(TvAlarmItem[] items, TvAlarmItem[] unchecked) {
            uncheckedAlarms.clear();
            if (unchecked != null) {
                uncheckedAlarms.addAll(Arrays.asList(unchecked));
            }
            // Days are compared in the Vietnam time zone; a header starts each new day.
            List<Object> temp = new ArrayList<Object>(items.length + 1);
            Calendar cal = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
            // prev holds the previous alarm's start; first makes the first alarm open a header
            // whatever prev holds.
            Calendar prev = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
            boolean first = true;
            for (TvAlarmItem item : items) {
                cal.setTimeInMillis(item.start);
                // A header starts when the year or the day of the year differs. For example,
                // alarms at 23:30 and at 00:10 the next day (zone time) get two headers, while two
                // alarms on the same day share one.
                if (first || cal.get(Calendar.YEAR) != prev.get(Calendar.YEAR)
                        || cal.get(Calendar.DAY_OF_YEAR) != prev.get(Calendar.DAY_OF_YEAR)) {
                    first = false;
                    temp.add(new DateRow(cal));
                }
                prev.setTimeInMillis(item.start);
                // The tick is true unless the alarm is in the unticked list, compared by the
                // items' equals.
                item.checked = !uncheckedAlarms.contains(item);
                temp.add(item);
            }
            rows = temp.toArray();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return rows.length;
        }

        @Override
        public Object getItem(int position) {
            return rows[position];
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change whenever setItems changes the rows.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Both types inflate the same layout and toggle its parts, but separate types keep a
            // recycled header view from being handed to an alarm row and the reverse.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return rows[position] instanceof DateRow ? 1 : 0;
        }

        private String formatTimeRange(TvAlarmItem item) {
            Calendar cal = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
            cal.setTimeInMillis(item.start);
            StringBuilder str = new StringBuilder();
            // Hours are unpadded and minutes have two digits; for example, a program from 9:05 to
            // 10:30 gives "9:05～10:30", with a full-width tilde.
            str.append(cal.get(Calendar.HOUR_OF_DAY)).append(":").append(String.format("%02d", cal.get(Calendar.MINUTE)));
            str.append("\uff5e");
            cal.setTimeInMillis(item.end);
            str.append(cal.get(Calendar.HOUR_OF_DAY)).append(":").append(String.format("%02d", cal.get(Calendar.MINUTE)));
            return str.toString();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Resources resources = getResources();
            Object row = rows[position];
            View v = convertView;
            if (v == null) {
                // Only a missing view is inflated; a recycled view keeps its old parts, text and
                // listeners until they are reset below.
                v = mainActivity.getLayoutInflater().inflate(R.layout.alarm_item, parent, false);
            }
            TextView dateView = (TextView) v.findViewById(R.id.date);
            CheckBox checkBox = (CheckBox) v.findViewById(R.id.check);
            CheckBox checkAllBox = (CheckBox) v.findViewById(R.id.check_all);
            if (row instanceof DateRow) {
                v.findViewById(R.id.date_item).setVisibility(View.VISIBLE);
                v.findViewById(R.id.layout_alarm).setVisibility(View.GONE);
                DateRow r = (DateRow) row;
                Calendar cal = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
                // The date is rebuilt in the same zone to find its weekday.
                cal.set(r.year, r.month - 1, r.day);
                String[] dowLabels = resources.getStringArray(R.array.day_of_week_labels);
                // #year# is padded to four digits. The weekday index is DAY_OF_WEEK - 1 (0 for
                // Sunday), taken modulo the label count so a shorter array still gives an index in
                // range.
                dateView.setText(resources.getString(R.string.alarm_date_format)
                        .replace("#year#", String.format("%04d", r.year))
                        .replace("#month#", String.valueOf(r.month))
                        .replace("#day#", String.valueOf(r.day))
                        .replace("#dow#", dowLabels[(cal.get(Calendar.DAY_OF_WEEK) - 1) % dowLabels.length]));
                // Only the first header carries the tick for all alarms.
                checkAllBox.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                // The box's state and listener are set on every header bind, including hidden
                // boxes after position 0; the listener reads the box's new state when clicked.
                checkAllBox.setChecked(allChecked);
                checkAllBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setAllChecked(((CheckBox) view).isChecked());
                    }
                });
                return v;
            }
            final TvAlarmItem alarm = (TvAlarmItem) row;
            v.findViewById(R.id.date_item).setVisibility(View.GONE);
            v.findViewById(R.id.layout_alarm).setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.time)).setText(formatTimeRange(alarm));
            ((TextView) v.findViewById(R.id.title)).setText(alarm.title);
            ((TextView) v.findViewById(R.id.station)).setText(alarm.stationName);
            // The state is set before the new listener is attached; setChecked does not fire an
            // OnClickListener, so binding writes nothing.
            checkBox.setChecked(alarm.checked);
            // Set on every bind, so a recycled row acts on the alarm it now shows.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setChecked(alarm, ((CheckBox) view).isChecked());
                }
            });
            // With the "background in list" setting, the colour tells how soon the alarm starts.
            int color = resources.getColor(R.color.widget_item_bg_default);
            // For example, an alarm starting in 20 minutes (1,200,000 ms < 1,800,000) gets the 30
            // colour, one in 45 minutes the 60 colour, one already started the 00 colour, and one
            // two hours away keeps the default.
            if (AppPreferences.getDisplayBgInList(mainActivity)) {
                long time = alarm.start - System.currentTimeMillis();
                if (time <= 0) {
                    color = resources.getColor(R.color.widget_item_bg_00);
                } else if (time < 30 * 60 * 1000) {
                    color = resources.getColor(R.color.widget_item_bg_30);
                } else if (time < 60 * 60 * 1000) {
                    color = resources.getColor(R.color.widget_item_bg_60);
                }
            }
            // The colour is set on every bind, so a recycled row never keeps the colour of the
            // alarm it showed before.
            v.setBackgroundColor(color);
            return v;
        }

        private void setChecked(final TvAlarmItem alarm, final boolean checked) {
            // The alarm and the in-memory list change at once on the UI thread; the store write
            // follows on a worker thread.
            alarm.checked = checked;
            if (checked) {
                uncheckedAlarms.remove(alarm);
            } else if (!uncheckedAlarms.contains(alarm)) {
                uncheckedAlarms.add(alarm);
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (checked) {
                            uncheckedStorage.remove(alarm);
                        } else {
                            uncheckedStorage.put(alarm);
                        }
                    } catch (IOException e) {
                        // After a failed write, the error is shown and the list reloads from the
                        // stores, which puts the ticks back to what is stored.
                        postUpdateError();
                        reload();
                    }
                    // The controller refresh runs after the write attempt, whether it succeeded or
                    // failed.
                    AppController.getInstance().refreshAlarms(true);
                }
            }).start();
            AppMainTabActivity.alarmsChangedTabA = true;
            AppMainTabActivity.alarmsChangedTabB = true;
        }

        /** Ticking all empties the unticked store; unticking all puts every alarm in it. */
        private void setAllChecked(boolean checked) {
            allChecked = checked;
            // Saved at once, so an adapter made later starts from this state.
            AppPreferences.setShowAlarmAll(mainActivity, checked);
            // Only alarms present in rows are considered; anything else in the store, such as
            // ended alarms, is dropped when the store is cleared below.
            uncheckedAlarms.clear();
            for (Object row : rows) {
                if (row instanceof TvAlarmItem) {
                    ((TvAlarmItem) row).checked = checked;
                    if (!checked) {
                        uncheckedAlarms.add((TvAlarmItem) row);
                    }
                }
            }
            // The worker gets its own copy, so later UI changes to uncheckedAlarms do not change
            // what it writes.
            final ArrayList<TvAlarmItem> toStore = new ArrayList<TvAlarmItem>(uncheckedAlarms);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // If either call fails, the error is shown and the list reloads from
                        // whatever the store holds.
                        uncheckedStorage.clear();
                        if (toStore.size() > 0) {
                            uncheckedStorage.putAll(toStore);
                        }
                    } catch (IOException e) {
                        postUpdateError();
                        reload();
                    }
                    AppController.getInstance().refreshAlarms(true);
                }
            }).start();
            AppMainTabActivity.alarmsChangedTabA = true;
            AppMainTabActivity.alarmsChangedTabB = true;
            // Redraws every row with the new ticks, including the header's tick-all box.
            notifyDataSetChanged();
        }
    }
}
