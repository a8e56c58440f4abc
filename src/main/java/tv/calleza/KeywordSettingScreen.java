/*
 * Screen that lists keyword alarm conditions from TvAlarmConditionStorage under the name
 * "default". From here the user can add a keyword through SearchScreen, search or delete an
 * existing one, open preferences, or switch to AlarmManagerScreen. onResume reloads on a
 * background thread when storage changed after the last load. loadConditions reads storage on the
 * calling thread, then posts the view updates to the main-thread handler, which fills
 * ConditionAdapter and fades out the loading view. A condition passed in through the launching
 * intent is highlighted. A delete starts and binds AutoAlarmUpdateNewService, which on connection
 * is asked to set up automatic alarms.
 */
package tv.calleza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalreza.AdstirTerminate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import tv.belteren.R;

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.common.PopupDialogs;
import vn.dralevia.android.tv.model.TvAlarmCondition;
import vn.dralevia.android.tv.model.TvAlarmConditionStorage;
import vn.dralevia.android.tv.widget.ChannelLabels;

public class KeywordSettingScreen extends Activity {

    /**
     * Created in onCreate on the main thread. Work from the loading thread and from binder
     * callbacks is posted here so that views are only touched on the main thread.
     */
    private Handler handler;

    private ListView listView;

    private Button addButton;

    private View emptyView;

    /**
     * Created on the first posted load update and reused afterwards; later loads only swap its
     * array.
     */
    private ConditionAdapter conditionAdapter = null;

    /**
     * Written on whichever thread runs loadConditions and read in the runnable that method posts.
     * Null means the last read failed, and it is then shown as an empty list.
     */
    private List<TvAlarmCondition> conditions;

    private Resources resources;

    View loadingView;

    View popupMenu;

    private View menuButton;

    private Point menuLocation;

    /**
     * Built in onCreate from the NewKeyword and NewAreaIds extras. The matching row is
     * highlighted, and this is reset to null when that condition is deleted.
     */
    TvAlarmCondition newCondition = null;

    /**
     * Zero until the first successful read. It is set only on success, so after a failed read the
     * next onResume still sees it as older than storage's last edit time and reads again.
     */
    private long lastLoadTime = 0;

    private NotifierServiceBinder.Stub remoteService;

    /**
     * No activity is started from a screen that is already finishing.
     */
    final void openPreferences() {
        if (!isFinishing()) {
            Intent intent = new Intent(getApplicationContext(),
                    PreferencesAlarmScreen.class);
            startActivity(intent);
        }
    }

    /**
     * Performs a blocking storage read on the calling thread and records the time after it
     * succeeds. All view changes are posted to the handler, so this works from the background
     * thread that onResume starts.
     */
    final void loadConditions() {
        if (!isFinishing()) {
            try {
                conditions = (new TvAlarmConditionStorage(
                        getApplicationContext(), "default")).getAll();
                lastLoadTime = System.currentTimeMillis();
            } catch (IOException e) {
                // A failed read is shown as an empty list, with the empty-message view visible.
                conditions = null;
            }

            handler.post(new Runnable() {

                public void run() {
                    if (!isFinishing()) {
                        // Created lazily here on the main thread, since this runnable is where the
                        // adapter is first needed.
                        if (conditionAdapter == null) {
                            conditionAdapter = new ConditionAdapter();
                        }

                        if (conditions == null) {
                            // An empty array rather than null, so getCount returns 0 and the list
                            // has no rows.
                            conditionAdapter.setConditions(new TvAlarmCondition[0]);
                        } else {
                            conditionAdapter.setConditions(conditions
                                    .toArray(new TvAlarmCondition[0]));
                        }

                        // Set again on every load, so the highlight follows newCondition; once it
                        // is null, no row is highlighted.
                        conditionAdapter.setSelected(newCondition);

                        // The first load attaches the adapter. Later loads tell the existing
                        // adapter the data changed and redraw the visible rows.
                        if (listView.getAdapter() == null) {
                            listView.setAdapter(conditionAdapter);
                        } else {
                            conditionAdapter.notifyDataSetChanged();
                            listView.invalidateViews();
                        }

                        if (conditions == null || conditions.size() == 0) {
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        }

                        // The loading view is set to GONE only when the fade ends, so it stays in
                        // place while it fades.
                        Animation anim = AnimationUtils.loadAnimation(
                                KeywordSettingScreen.this, R.anim.hide_alpha);
                        anim.setAnimationListener(new Animation.AnimationListener() {

                            public void onAnimationEnd(Animation animation) {
                                loadingView.setVisibility(View.GONE);
                            }

                            public void onAnimationRepeat(Animation animation) {
                            }

                            public void onAnimationStart(Animation animation) {
                            }
                        });
                        loadingView.startAnimation(anim);
                    }
                }
            });
        }
    }

    /**
     * Row source for the list, backed by an array that setConditions replaces as a whole. Context,
     * resources and inflater are cached from the activity on the first getView call.
     */
    private final class ConditionAdapter extends BaseAdapter {

        private TvAlarmCondition[] conditions;

        private TvAlarmCondition selectedCondition;

        private Context context = null;

        private Resources resources = null;

        private LayoutInflater inflater = null;

        public final void setSelected(TvAlarmCondition selected) {
            selectedCondition = selected;
        }

        public final void setConditions(TvAlarmCondition[] conditions) {
            this.conditions = conditions;
        }

        public final int getCount() {
            // A null array counts as no rows.
            return this.conditions == null ? 0 : this.conditions.length;
        }

        public final Object getItem(int position) {
            // position must be within the current array; there is no bounds check.
            return this.conditions[position];
        }

        public final long getItemId(int position) {
            // Item ids are just positions, so they do not stay with a condition when the array
            // changes.
            return position;
        }

        public final View getView(int position, View convertView,
                                  ViewGroup parent) {

            // This is the application context. describeAreas passes it to
            // ChannelLabels.findWaveLabel.
            if (this.context == null) {
                this.context = getApplicationContext();
            }

            if (this.resources == null) {
                this.resources = getResources();
            }

            if (this.inflater == null) {
                this.inflater = getLayoutInflater();
            }

            View view;

            if (convertView == null) {
                // A recycled row is reused as it is, so every field below is set again for each
                // row.
                view = this.inflater.inflate(
                        R.layout.alarm_keyword_item, null);
            } else {
                view = convertView;
            }

            TvAlarmCondition condition = this.conditions[position];

            TextView titleLabel = (TextView) view.findViewById(R.id.title);
            titleLabel.setText(condition.word);

            TextView waveLabel = (TextView) view.findViewById(R.id.area);
            waveLabel.setText(describeAreas(condition));

            View root = view.findViewById(R.id.root);

            // Both branches set a color, so a recycled row never keeps the highlight from another
            // condition.
            if (condition.equals(this.selectedCondition)) {
                root.setBackgroundColor(this.resources.getColor(
                        R.color.alarm_keyword_item_bg_added));
            } else {
                root.setBackgroundColor(this.resources.getColor(
                        R.color.alarm_keyword_item_bg_default));
            }

            return view;
        }

        /**
         * Gives a comma-separated list of area labels, or "" if anything throws. Ids from 1 to 84
         * each get their own wave label, 101 to 103 the BS labels, and any other id of 85 or more
         * adds the CS label once. For example, {13, 27, 90} gives "label 13,label 27,CS label".
         */
        private String describeAreas(TvAlarmCondition condition) {
            String string = "";

            try {
                StringBuffer buf = new StringBuffer();
                ArrayList<String> waveLabelList = new ArrayList<String>();

                boolean bs1Selected = false;
                boolean bs2Selected = false;
                boolean bs3Selected = false;
                boolean csSelected = false;

                // Ids are checked in order of precedence: CS range, then the three BS ids, then
                // plain wave ids.
                for (int areaId : condition.areaIds) {
                    // 104, which the add button sends as a target area, falls in this range and is
                    // shown as the CS label.
                    if (areaId >= 85 && (areaId < 101 || areaId > 103)) {
                        csSelected = true;
                        continue;
                    }
                    if (areaId == 101) {
                        bs1Selected = true;
                        continue;
                    }
                    if (areaId == 102) {
                        bs2Selected = true;
                        continue;
                    }
                    if (areaId == 103) {
                        bs3Selected = true;
                        continue;
                    }
                    // Ids of zero or below are dropped without a label.
                    if (areaId <= 0 || areaId >= 101) {
                        continue;
                    }
                    waveLabelList.add(ChannelLabels.findWaveLabel(
                            this.context, areaId));
                }

                // The output order is fixed by category: wave labels first, then BS1, BS2, BS3,
                // then CS, whatever order the ids came in.
                for (String waveLabel : waveLabelList) {
                    if (buf.length() > 0) {
                        buf.append(",");
                    }
                    buf.append(waveLabel);
                }

                if (bs1Selected) {
                    if (buf.length() > 0) {
                        buf.append(",");
                    }
                    buf.append(this.resources.getString(
                            R.string.alarm_keyword_item_area_bs1));
                }
                if (bs2Selected) {
                    if (buf.length() > 0) {
                        buf.append(",");
                    }
                    buf.append(this.resources.getString(
                            R.string.alarm_keyword_item_area_bs2));
                }
                if (bs3Selected) {
                    if (buf.length() > 0) {
                        buf.append(",");
                    }
                    buf.append(this.resources.getString(
                            R.string.alarm_keyword_item_area_bs3));
                }
                if (csSelected) {
                    if (buf.length() > 0) {
                        buf.append(",");
                    }
                    buf.append(this.resources.getString(
                            R.string.alarm_keyword_item_area_cs));
                }

                return buf.toString();
            } catch (Exception ignored) {
            }

            return string;
        }
    }

    /**
     * unbindService throws IllegalArgumentException when this connection is not bound. Catching it
     * lets onDestroy and the callbacks call this whether or not a bind ever happened.
     */
    private void unbindAlarmService() {
        try {
            unbindService(serviceConnection);
        } catch (IllegalArgumentException ignored) {
        } catch (Throwable e) {
        }
    }

    /**
     * Unbinds from the alarm service before starting WidgetUpdaterService with the widget-update
     * action.
     */
    private synchronized void refreshWidget() {
        unbindAlarmService();

        Intent intent = new Intent(AppConstants.UPDATE_WIDGET_ACTION);
        intent.setClass(getApplicationContext(), WidgetUpdaterService.class);
        startService(intent);
    }

    private synchronized void stopBinding() {
        unbindAlarmService();
    }

    /**
     * Binder callbacks arrive on a binder thread, so both methods post their work to the handler
     * and run it on the main thread.
     */
    private NotifierServiceEvents.Stub callback = new NotifierServiceEvents.Stub() {

        public void onAlarmStopped() throws RemoteException {
            handler.post(new Runnable() {

                public void run() {
                    stopBinding();
                }
            });
        }

        public void onAlarmStarted() throws RemoteException {
            handler.post(new Runnable() {

                public void run() {
                    refreshWidget();
                }
            });
        }
    };

    ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
            // Casting to the Stub type only works when the binder comes from a service in this
            // process, not from a proxy.
            remoteService = (NotifierServiceBinder.Stub) service;

            // Once connected, the service is started again with the setup-auto-alarm action.
            Intent intent = new Intent(getApplicationContext(),
                    AutoAlarmUpdateNewService.class).setAction(
                    AppConstants.SETUP_AUTO_ALARM_ACTION);
            startService(intent);
        }

        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Method called on the UI thread when the component is started.
     *
     * @param savedInstanceState instance state
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onResume starts a load, because loadConditions posts to it.
        this.handler = new Handler();
        this.resources = getResources();

        // Hide keyboard
        Window window = getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Full screen when not in portrait
        int orientation = getResources().getConfiguration().orientation;
        if (orientation != Configuration.ORIENTATION_PORTRAIT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Set content view
        setContentView(R.layout.alarm_keyword_new);

        // Tutorial
        if (AppPreferences.isDialogTutorialShown(this, 3)) {
            PopupDialogs.showTutorialDialog(this, 3,
                    getString(R.string.tut_alarm_keyword));
        }

        // Get list view
        this.listView = (ListView) findViewById(R.id.list);

        // Set for add keyword button
        this.addButton = (Button) findViewById(R.id.add);

        this.emptyView = findViewById(R.id.empty_msg);
        this.loadingView = findViewById(R.id.loading);

        // Popup menu
        this.popupMenu = findViewById(R.id.popup_menu);
        // Tapping the popup overlay outside its items closes it.
        this.popupMenu.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                popupMenu.setVisibility(View.GONE);
            }
        });
        TextView manualLink = (TextView) findViewById(R.id.manual);
        // Hides the header views and shows the loading view before switching to
        // AlarmManagerScreen. This screen is finished afterwards, so it is not kept on the back
        // stack.
        manualLink.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (!isFinishing()) {
                    findViewById(R.id.description)
                            .setVisibility(View.GONE);
                    addButton.setVisibility(View.GONE);
                    findViewById(R.id.list_title).setVisibility(View.GONE);
                    findViewById(R.id.list_title_bottomline).setVisibility(
                            View.GONE);
                    loadingView.setVisibility(View.VISIBLE);

                    Intent intent = new Intent(getApplicationContext(),
                            AlarmManagerScreen.class);
                    startActivity(intent);
                    finish();
                }
            }
        });

        this.menuButton = findViewById(R.id.menu);
        // Each time the menu opens, a new listener replaces the one on the preferences item.
        // Choosing it opens preferences and closes the popup.
        this.menuButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                popupMenu.setVisibility(View.VISIBLE);

                View popupPref = findViewById(R.id.popup_pref);
                popupPref.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        openPreferences();
                        popupMenu.setVisibility(View.GONE);
                    }
                });
            }
        });

        // New keywords are added in SearchScreen. Target areas are always 101 to 104, and the main
        // area is the last area the user selected.
        this.addButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (!isFinishing()) {
                    Toast.makeText(getApplicationContext(),
                            R.string.alarm_keyword_add_message, Toast.LENGTH_LONG).show();

                    Intent intent = new Intent(getApplicationContext(),
                            SearchScreen.class);
                    ArrayList<Integer> areaIds = new ArrayList<Integer>();
                    int regionId = AppPreferences.getLastSelectedAreaId(KeywordSettingScreen.this);

                    areaIds.add(101);
                    areaIds.add(102);
                    areaIds.add(103);
                    areaIds.add(104);

                    // Copies the boxed list into an int array for the extra; here that is always
                    // {101, 102, 103, 104}.
                    int[] areaIdArr = new int[areaIds.size()];
                    for (int i = 0; i < areaIdArr.length; i++) {
                        areaIdArr[i] = areaIds.get(i);
                    }
                    intent.putExtra("SearchTargetArea", areaIdArr);
                    intent.putExtra("SearchMainArea", regionId);
                    startActivity(intent);
                }
            }
        });

        // For click on item
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // The dialog items come from a string array, and the switch below relies on its order:
            // index 0 is search and index 1 is delete.
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long idd) {
                final TvAlarmCondition item = (TvAlarmCondition) conditionAdapter
                        .getItem(position);
                new AlertDialog.Builder(KeywordSettingScreen.this)
                        .setTitle(item.word)
                        .setItems(resources
                                        .getStringArray(R.array.alarm_keywords_context_menu_items),
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            // Search the keyword on TV.
                                            case 0:
                                                if (!isFinishing()) {
                                                    Intent intent = new Intent(
                                                            getApplicationContext(),
                                                            SearchScreen.class);
                                                    if (item != null) {
                                                        intent.putExtra("SearchKeyword",
                                                                item.word);
                                                        // The main area is the first id in areaIds, and only
                                                        // ids 101 to 104 are passed as targets. For example,
                                                        // if the ids iterate as 13, 101, 104, the main area
                                                        // is 13 and the targets are {101, 104}. With no id
                                                        // in that range, an empty target array is still
                                                        // sent.
                                                        if (item.areaIds != null && item.areaIds.size() > 0) {
                                                            ArrayList<Integer> areaIds = new ArrayList<Integer>();
                                                            intent.putExtra("SearchMainArea", item.areaIds.first().intValue());
                                                            for (Integer targetarea : item.areaIds) {
                                                                int areaId = targetarea.intValue();
                                                                if (areaId == 101) {
                                                                    areaIds.add(101);
                                                                }
                                                                if (areaId == 102) {
                                                                    areaIds.add(102);
                                                                }
                                                                if (areaId == 103) {
                                                                    areaIds.add(103);
                                                                }
                                                                if (areaId == 104) {
                                                                    areaIds.add(104);
                                                                }
                                                            }
                                                            int[] areaIdArr = new int[areaIds.size()];
                                                            for (int i = 0; i < areaIdArr.length; i++) {
                                                                areaIdArr[i] = areaIds.get(i);
                                                            }
                                                            intent.putExtra("SearchTargetArea", areaIdArr);
                                                        }
                                                    }
                                                    // Always set, even when item is null and no keyword
                                                    // extras were added.
                                                    intent.putExtra("FromAlarmSettingView", true);
                                                    startActivity(intent);
                                                }
                                                break;

                                            // Delete the keyword.
                                            case 1:
                                                if (!isFinishing()) {
                                                    new AlertDialog.Builder(KeywordSettingScreen.this)
                                                            .setTitle(R.string.alarm_keyword_delete_msg_title)
                                                            .setMessage(getString(R.string.alarm_keyword_delete_confirm).replace(
                                                                    "#word#",
                                                                    item.word))
                                                            .setPositiveButton(android.R.string.yes,
                                                                    new DialogInterface.OnClickListener() {

                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            boolean removed = false;
                                                                            try {
                                                                                // The service is started before binding because
                                                                                // flags of 0 do not create it, so binding only
                                                                                // connects to a running service. Any Throwable is
                                                                                // swallowed, but removed stays false only when
                                                                                // remove itself threw.
                                                                                new TvAlarmConditionStorage(KeywordSettingScreen.this,
                                                                                        "default").remove(item);
                                                                                removed = true;

                                                                                Intent intent = new Intent(getApplicationContext(),
                                                                                        AutoAlarmUpdateNewService.class);
                                                                                startService(intent);
                                                                                bindService(intent, serviceConnection, 0);
                                                                            } catch (Throwable ignored) {
                                                                            }

                                                                            // If the removal failed, no toast is shown; the list
                                                                            // is still reloaded from what storage holds.
                                                                            if (!isFinishing()) {
                                                                                if (removed)
                                                                                Toast.makeText(
                                                                                        KeywordSettingScreen.this,
                                                                                        getString(
                                                                                                R.string.alarm_keyword_deleted).replace(
                                                                                                "#word#",
                                                                                                item.word),
                                                                                        Toast.LENGTH_SHORT)
                                                                                        .show();
                                                                                // Clearing this removes the highlight from the next
                                                                                // load.
                                                                                if (item.equals(newCondition)) {
                                                                                    newCondition = null;
                                                                                }
                                                                                // Here loadConditions runs on the main thread. Its
                                                                                // view updates still go through handler.post, so
                                                                                // they run after this click handler returns.
                                                                                loadConditions();
                                                                            }
                                                                        }
                                                                    })
                                                            .setNegativeButton(android.R.string.no, null).show();
                                                }
                                                break;
                                        }
                                    }
                                }).show();
            }
        });

        // A new condition is highlighted only when both extras are present. It matches stored
        // conditions through TvAlarmCondition.equals in getView.
        Intent intent = getIntent();
        String newWord = intent.getStringExtra("NewKeyword");
        int[] newAreaIds = intent.getIntArrayExtra("NewAreaIds");
        if (newWord != null && newAreaIds != null) {
            this.newCondition = new TvAlarmCondition();
            this.newCondition.word = newWord;
            for (int newAreaId : newAreaIds) {
                this.newCondition.areaIds.add(newAreaId);
            }
        }

        return;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.alarm_keywords, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Unbinding is attempted even if this screen never bound. Exceptions from
        // AdstirTerminate.a are ignored so that destruction still completes.
        super.onDestroy();
        unbindAlarmService();
        try { AdstirTerminate.a(this); } catch (Exception ignored) {}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The pref item opens preferences, and every other item goes to the default handling.
            case R.id.pref: {
                openPreferences();
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();

        TvAlarmConditionStorage conditionStorage;
        conditionStorage = new TvAlarmConditionStorage(this, "default");

        // Reloads when nothing has loaded yet or storage was edited after the last load. For
        // example, a load at 1000 and an edit at 1500 cause a reload, while a load at 2000 does
        // not, and the list is then left as shown. The storage timestamp is read on the main
        // thread.
        if (lastLoadTime == 0 || lastLoadTime < conditionStorage.getLastEditTime()) {
            // The loading view is shown here, before the thread starts; the runnable that
            // loadConditions posts fades it out.
            loadingView.setVisibility(View.VISIBLE);
            (new Thread(new Runnable() {

                public void run() {
                    loadConditions();
                }
            })).start();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The menu button's screen position is recorded on every focus change, whether focus was
        // gained or lost.
        int loc[] = new int[2];
        this.findViewById(R.id.menu).getLocationOnScreen(loc);

        this.menuLocation = new Point();
        this.menuLocation.x = loc[0];
        this.menuLocation.y = loc[1];
    }
}
