/*
 * Settings tab screen. It binds program-list display options to AppPreferences through rows,
 * checkboxes and choice dialogs, opens sub-screens, runs the genre-colour dialogs and drives cloud
 * backup and restore. For backup or restore, a button either asks for credentials or uses the
 * saved ones and fetches the stored backup; BackupRestoreCallback copies the reply into
 * package-visible fields and shows the selector panel; BackupConfirmListener and then
 * RestoreConfirmListener either call uploadBackup or apply those fields. The helper listener
 * classes read and write this fragment's fields directly, so those fields are shared state across
 * the flow.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalreza.AdstirTerminate;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.gson.Gson;
import com.ixletec.fragmenttabstudy.base.AppMainTabActivity;
import com.ixletec.fragmenttabstudy.base.BaseTabFragment;
import com.twitter.sdk.android.core.TwitterCore;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import tv.calleza.AppConstants;
import tv.calleza.CompositeAdapter;
import tv.belteren.AppController;
import tv.belteren.R;

import unnamed.RemoteConfigLoader;
import unnamed.EmailValidator;
import unnamed.FormValidator;
import unnamed.LabelSelector;
import unnamed.LoadingDialog;
import unnamed.PostLoaderThread;
import unnamed.RequiredValidator;
import unnamed.SettingCodec;
import unnamed.TextFieldWrapper;
import unnamed.StringJoiner;

import vn.dralevia.android.tv.common.AlarmTimeDatabase;
import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.common.FileStorage;
import vn.dralevia.android.tv.common.GenreDatabase;
import vn.dralevia.android.tv.common.MinLengthValidator;
import vn.dralevia.android.tv.common.PopupDialogs;
import vn.dralevia.android.tv.model.AlarmSettingObject;
import vn.dralevia.android.tv.model.DayAndTimeRangeEntity;
import vn.dralevia.android.tv.model.PgColorGene;
import vn.dralevia.android.tv.model.TvAlarmConditionStorage;
import vn.dralevia.android.tv.widget.ChannelLabels;
import vn.dralevia.android.tv.widget.ColorGeneDialog;
import vn.dralevia.android.tv.widget.ListChoiceDialog;

public final class SettingsFragment extends BaseTabFragment {
    public static Boolean debugFlagOne = false;
    public static Boolean debugFlagTwo = false;
    private static String[] symptomLabels = {"Muscle Stiffness", "Vision Problems", "Weaknesss", "Depression"};
    /**
     * Inflated once and kept across onCreateView calls; on later calls it is detached from its old
     * parent and returned again.
     */
    View rootView;
    private TextView versionText;
    private View removeAdsButton;
    private ScrollView scrollView;
    private View showPgListOnStartRow;
    private CheckBox showPgListOnStartCheck;
    private View showZoomButtonRow;
    private CheckBox showZoomButtonCheck;
    private View fontSizeRow;
    private View columnWidthRow;
    private View columnHeightRow;
    private View hideDescriptionRow;
    private CheckBox hideDescriptionCheck;
    private View currentTimeLineRow;
    private View touchWaitRow;
    private View pullWaitRow;
    private View startAppRow;
    /**
     * The option fields below cache the preference values or their list indexes; bindPreferences
     * loads them, and the row listeners and showChoiceDialog keep them in step with
     * AppPreferences.
     */
    private boolean showPgListOnStart;
    private boolean showZoomButton;
    private int fontSizeIndex;
    private int columnWidthIndex;
    private int columnHeightIndex;
    private boolean hideDescription;
    private int touchWaitTimeIndex;
    private int pullWaitTimeIndex;
    private int startAppOption;
    private int currentTimeLineWidthIndex;
    /**
     * Shown by RestoreConfirmListener before the alarm sync and dismissed by AlarmSyncTask or
     * ConfigLoadCallback.
     */
    LoadingDialog progressDialog;
    /**
     * Registered for AppConstants.SETUP_ALARM_ACTION in onCreateView and unregistered in
     * onDestroyView; its onReceive has an empty body.
     */
    private BroadcastReceiver settingsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };
    /**
     * Created in onCreateView, which runs on the main thread, so posted toasts and selector
     * updates run there.
     */
    Handler handler;
    /**
     * Tap lock for the backup button: a tap clears it and a task posted for one second later sets
     * it again, so repeat taps within that second are ignored.
     */
    private Boolean backupAllowed = true;
    /**
     * On the "tv.click.setting.again" broadcast, scrolls so the my-bangumi button reaches the top
     * of the scroll view, using accumulateOffset to find its y position inside it.
     */
    private BroadcastReceiver settingAgainReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            View child = rootView.findViewById(R.id.btn_my_bangumi_list);
            Point distance = new Point();
            SettingsFragment.accumulateOffset(scrollView, child.getParent(), child, distance);
            scrollView.smoothScrollTo(0, distance.y);
        }
    };
    /**
     * Genre colour table; buildBackupJson and the colour buttons load from it, and a restore
     * clears and refills it.
     */
    GenreDatabase colorGeneStore;
    /**
     * Not-alarm time range table; buildAlarmSetting reads it for the backup and
     * RestoreConfirmListener writes it on restore.
     */
    AlarmTimeDatabase timeRangeDatabase;
    /**
     * Tap lock shared by both colour buttons; ColorGeneReenableTask sets it back three seconds
     * after a tap.
     */
    Boolean colorGeneLoadAllowed = true;
    /**
     * Last selected area id, refreshed in onResume; it feeds the area label lookups in
     * showSelector and buildBackupJson.
     */
    private int currentAreaValue;

    /**
     * currentAreaId, oldAreaId, keywordSetting, myAreaSetting, mainSettingBackup and
     * alarmSettingBackup hold what BackupRestoreCallback read from the server;
     * RestoreConfirmListener applies them.
     */
    String currentAreaId;
    String oldAreaId;
    String keywordSetting = "";
    String myAreaSetting = "";
    /**
     * What uploadBackup last sent; copied into keywordSetting and myAreaSetting once the server
     * accepts the upload.
     */
    String keywordBackup = "";
    String myAreaBackup = "";
    /**
     * Server create_time, reformatted for display in showSelector when it matches yyyy-MM-dd
     * HH:mm:ss.
     */
    private String lastUpdateTime = "";
    String mainSettingBackup = "";
    String alarmSettingBackup = "";

    /**
     * True while the selector panel is visible; canGoBack uses it to close the panel instead of
     * leaving the screen.
     */
    private Boolean selectorShown = false;
    /**
     * Genre colours shown in the colour dialog; loaded from the table, fetched remotely, or
     * rebuilt from a restore.
     */
    ArrayList<PgColorGene> colorGenes = new ArrayList<>();

    /**
     * Inflated from a ViewStub on the first showSelector call, with its child views cached in the
     * fields below; hideSelector dereferences it, so it needs showSelector to have run first.
     */
    private View selectorView = null;
    private Button yesButton = null;
    private Button noButton = null;
    private Button logOutButton = null;
    private ListView stationListView = null;
    private TextView warningText;
    private TextView lastUpdateText;
    private TextView emailText;
    /**
     * Builds section header TextViews, reusing convertView when given, otherwise inflating
     * section_header.
     */
    CompositeAdapter sectionAdapter = new CompositeAdapter() {
        @Override
        protected View getHeaderView(final String caption, final View convertView) {
            TextView result = (TextView) convertView;
            if (null != convertView) {
                result = (TextView) convertView;
            } else {
                result = (TextView) mainActivity.getLayoutInflater().inflate(R.layout.section_header, null);
            }
            result.setText(caption);
            return result;
        }
    };

    public SettingsFragment() {
        super();
    }

    // Sums the offsets of the view and its parents up to the given ancestor.
    private static void accumulateOffset(ViewGroup parent, ViewParent child, View decendent, Point distance) {
        // Each step adds the current view's left and top, which are relative to its parent, then
        // climbs one level. For a button at top 40 inside a layout at top 300 inside the scroll
        // view, the result is y = 340. The ancestor must lie on the parent chain; otherwise the
        // walk reaches a parent that is not a ViewGroup and the cast throws ClassCastException.
        ViewParent viewParent = child;
        View decendentView = decendent;
        while (true) {
            ViewGroup parentView = (ViewGroup) viewParent;
            distance.x += decendentView.getLeft();
            distance.y += decendentView.getTop();
            if (parentView.equals(parent)) {
                return;
            }
            viewParent = parentView.getParent();
            decendentView = parentView;
        }
    }

    /**
     * Static so LogoutCallback can call it; it logs out only when a current access token exists.
     */
    public static void logOutFacebook() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            LoginManager.getInstance().logOut();
        }
    }

    /**
     * Picks the Facebook confirmation text for ONE_OFFSET and the Twitter text for any other type;
     * LogoutCallback performs the logout once the user confirms.
     */
    private void confirmLogout(int type) {
        String confirmItem = mainActivity.getString(R.string.logout_share_sns_tw_confirm);
        if (type == AppConstants.ONE_OFFSET) {
            confirmItem = mainActivity.getString(R.string.logout_share_sns_fb_confirm);
        }
        PopupDialogs.showConfirmDialog(mainActivity, getString(R.string.app_name), confirmItem, 1, new LogoutCallback(this, type));
    }

    /**
     * Collects the backup contents and posts them to the backup endpoint: keyword conditions, each
     * non-empty area file encoded with SettingCodec, the area id lists, the alarm settings
     * serialized by Gson and the main settings from buildBackupJson. It records the keyword and
     * area data it sent in keywordBackup and myAreaBackup so a successful reply can copy them into
     * the restore fields. The reply goes to a BackupRestoreCallback with isBackup and
     * isUploadResult both true, which selects its upload-result branch.
     */
    void uploadBackup(String email, String password) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        TvAlarmConditionStorage tvAlarmConditionStorage = new TvAlarmConditionStorage(mainActivity, "default");
        try {
            // A failure reading keyword conditions is logged and the keyword parameter is left
            // out; the backup still proceeds.
            String backup = tvAlarmConditionStorage.loadAllString();
            params.add(new BasicNameValuePair("keyword", backup));
            keywordBackup = backup;
        } catch (Exception e) {
            e.printStackTrace();
        }
        File cacheDir = mainActivity.getFilesDir();
        String[] areaIds = AppPreferences.getListAreaId(mainActivity).split(",");
        JSONArray result = new JSONArray();
        // Only areas with a non-empty file are included; ids "3,7" where only myarea_7.dat has
        // data give a one-element array.
        for (int i = 0; i < areaIds.length; i++) {
            File file = new File(cacheDir.getAbsolutePath() + "/" + "myarea_#id#.dat".replace("#id#", "" + areaIds[i]));
            if (file.exists() && file.length() > 0L) {
                try {
                    String content = FileStorage.read(file);
                    // The label is the file's first line. Content with no newline makes indexOf
                    // return -1, substring throws, and the catch skips that area.
                    String label = content.substring(0, content.indexOf("\n"));
                    JSONObject item = new JSONObject();
                    item.put("id", areaIds[i]);
                    item.put("setting", SettingCodec.encode(content));
                    item.put("label", "" + SettingCodec.encode(label));
                    result.put(item);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        // Collapses each pair of backslashes in the serialized JSON to one before sending: the
        // regex matches two literal backslashes and the replacement writes one, so a\\b becomes
        // a\b. myAreaBackup keeps the text unchanged.
        params.add(new BasicNameValuePair("my_area", result.toString().replaceAll("\\\\\\\\", "\\\\")));
        myAreaBackup = result.toString();
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("current_area", "" + AppPreferences.getListAreaId(mainActivity)));
        params.add(new BasicNameValuePair("old_area", "" + AppPreferences.getListAreaIdOld(mainActivity)));
        // buildAlarmSetting returns null on JSONException, and Gson then serializes it as the text
        // null.
        params.add(new BasicNameValuePair("alarm_setting", new Gson().toJson(buildAlarmSetting())));
        params.add(new BasicNameValuePair("main_setting", "" + buildBackupJson()));
        PostLoaderThread workerThread = new PostLoaderThread(mainActivity.getString(R.string.api_back_up), params, true);
        workerThread.setCallback(new BackupRestoreCallback(true, email, password, true));
        workerThread.start();
    }

    /**
     * Posts only the credentials to the restore endpoint to get the stored backup. The flags
     * passed on decide in BackupRestoreCallback whether the reply is handled as an upload result
     * or opens the backup or restore selector; AuthDialogOkListener calls this with isUploadResult
     * false.
     */
    void fetchBackup(String email, String password, Boolean isBackup, Boolean isUploadResult) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("password", password));
        PostLoaderThread responseThread = new PostLoaderThread(mainActivity.getString(R.string.api_restore), params, true);
        responseThread.setCallback(new BackupRestoreCallback(isBackup, email, password, isUploadResult));
        responseThread.start();
    }

    /**
     * Fills in and slides in the selector panel, which shows what the server holds before a backup
     * or restore. The warning and yes-button texts follow isBackup, the last-update time is
     * reformatted when possible, and a sectioned list shows area labels and keyword names. The yes
     * button gets a new BackupConfirmListener bound to these credentials and this flag, replacing
     * any listener from an earlier call.
     */
    private void showSelector(String keywords, String myAreas, Boolean isBackup, String email, String password) {
        if (selectorView == null) {
            // A ViewStub can be inflated only once, so later calls reuse the views cached here.
            selectorView = ((ViewStub) rootView.findViewById(R.id.stub_selector)).inflate();
            yesButton = (Button) selectorView.findViewById(R.id.btn_yes);
            noButton = (Button) selectorView.findViewById(R.id.btn_no);
            logOutButton = (Button) selectorView.findViewById(R.id.btn_log_out);
            stationListView = (ListView) selectorView.findViewById(R.id.stations);
            warningText = (TextView) selectorView.findViewById(R.id.tv_warning);
            lastUpdateText = (TextView) selectorView.findViewById(R.id.tv_last_time);
            emailText = (TextView) selectorView.findViewById(R.id.tv_email);
        }
        selectorShown = true;
        yesButton.setOnClickListener(new BackupConfirmListener(this, isBackup, email, password));
        noButton.setOnClickListener(new HideSelectorListener(this));
        logOutButton.setOnClickListener(new LogoutListener(this));
        if (isBackup) {
            warningText.setText(mainActivity.getString(R.string.confirm_before_backup));
            yesButton.setText(mainActivity.getString(R.string.btn_backup));
        } else {
            warningText.setText(mainActivity.getString(R.string.confirm_restore));
            yesButton.setText(mainActivity.getString(R.string.btn_restore));
        }
        noButton.setText(mainActivity.getString(R.string.btn_cancel));
        // The raw server time is shown first and replaced by the dd/MM/yyyy HH:mm:ss form only if
        // it parses; any other format stays as received.
        lastUpdateText.setText(mainActivity.getString(R.string.last_update) + " : " + lastUpdateTime);
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(lastUpdateTime);
            String formattedTime = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(date);
            lastUpdateText.setText(mainActivity.getString(R.string.last_update) + " : " + formattedTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        emailText.setText(email);
        String areaName = "";
        try {
            // If the label lookup throws ArrayIndexOutOfBoundsException or IOException, the area
            // name stays empty.
            areaName = ChannelLabels.findWaveLabel(mainActivity, currentAreaValue);
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        ArrayList<String> keywordList = new ArrayList<>();
        ArrayList<String> areaLabels = new ArrayList<>();
        // Keyword text has one condition per line with tab-separated columns; only the first
        // column of each non-empty line is listed, so "news\t1\t0" lists news.
        String[] lines = keywords.split("\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line != null && line.length() > 0) {
                String[] columns = line.split("\t");
                if (columns != null & columns.length > 0) {
                    keywordList.add(columns[0]);
                }
            }
        }
        try {
            // The length check skips null, empty and one-character values; "[]" still parses to an
            // empty array.
            if (myAreas != null && myAreas.length() > 1) {
                JSONArray areaArray = new JSONArray(myAreas);
                for (int i = 0; i < areaArray.length(); i++) {
                    JSONObject jsonItem = areaArray.getJSONObject(i);
                    if (jsonItem.opt("label") != null) {
                        // Labels were encoded by uploadBackup and are decoded for display; entries
                        // without a label are skipped.
                        areaLabels.add(SettingCodec.decode(jsonItem.getString("label")));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String[] keywordItems = new String[keywordList.size()];
        keywordList.toArray(keywordItems);
        String[] areaItems = new String[areaLabels.size()];
        areaLabels.toArray(areaItems);
        String[] currentAreaNames = new String[1];
        currentAreaNames[0] = areaName;
        CompositeAdapter adapter = new SectionHeaderAdapter(this);
        int[] days = AppPreferences.getDayNotAlarm(mainActivity);
        String[] dayLabels = LabelSelector.select(getResources().getStringArray(R.array.day_of_week_labels), days);
        if (dayLabels != null) {
            // Joins the selected day labels with commas, so labels A and B give "A,B"; a null from
            // LabelSelector skips the join.
            String dayText = "";
            for (int i = 0; i < dayLabels.length; i++) {
                if (dayText.equals("")) {
                    dayText = dayText + dayLabels[i];
                } else {
                    dayText = dayText + "," + dayLabels[i];
                }
            }
        }
        // Areas are listed first, then keywords, each section using the backup_item row layout.
        adapter.addSection(mainActivity.getString(R.string.top_my_schedule),
                new ArrayAdapter<>(mainActivity, R.layout.backup_item, areaItems));
        adapter.addSection(mainActivity.getString(R.string.top_open_alarm_keywords),
                new ArrayAdapter<>(mainActivity, R.layout.backup_item, keywordItems));
        if (stationListView != null) {
            stationListView.setAdapter(adapter);
        }
        Animation animation = AnimationUtils.loadAnimation(mainActivity, R.anim.show_selector);
        // setFillAfter keeps the panel at the show animation's end state after the animation
        // finishes.
        animation.setFillAfter(true);
        selectorView.setVisibility(View.VISIBLE);
        selectorView.startAnimation(animation);
    }

    /**
     * Reloads every main-screen option from AppPreferences into the fields, then syncs the
     * checkboxes and attaches fresh row listeners. Wait times and line width are stored as values
     * and are converted here to their index in the resource value arrays. Toggle rows flip their
     * field, save it and update the checkbox; choice rows open showChoiceDialog with a mode
     * number. It needs the row views found in onCreateView and runs again after a restore.
     */
    final void bindPreferences() {
        showPgListOnStart = AppPreferences.getShowProgramListOnStart(mainActivity);
        showZoomButton = AppPreferences.getShowZoomButton(mainActivity);
        fontSizeIndex = AppPreferences.getProgramListFontSizeId(mainActivity);
        columnWidthIndex = AppPreferences.getProgramListColumnWidthId(mainActivity);
        columnHeightIndex = AppPreferences.getProgramListColumnHeightId(mainActivity);
        hideDescription = AppPreferences.getHideProgramDescription(mainActivity);
        int touchWaitValue = AppPreferences.getTouchWaitTime(mainActivity);
        int[] touchWaitTimeValues = getResources().getIntArray(R.array.main_touch_wait_time_values);
        int touchWaitTimeValueIndex = 0;
        int offset, pullWatTimeValueIndex;
        // Looks up the stored touch wait value in main_touch_wait_time_values; the last match wins
        // and an unknown value falls back to index 0. With values {0, 300, 500} and 500 stored,
        // the index is 2.
        for (offset = 0; offset < touchWaitTimeValues.length; offset++) {
            if (touchWaitTimeValues[offset] == touchWaitValue) {
                touchWaitTimeValueIndex = offset;
            }
        }
        touchWaitTimeIndex = touchWaitTimeValueIndex;
        int pullWaitValue = AppPreferences.getPullWaitTime(mainActivity);
        int[] pullWaitTimeValues = getResources().getIntArray(R.array.main_pull_wait_time_values);
        pullWatTimeValueIndex = 0;
        // The pull wait index is found the same way, also defaulting to 0 when the stored value is
        // not in the array.
        for (offset = 0; offset < pullWaitTimeValues.length; offset++) {
            if (pullWaitTimeValues[offset] == pullWaitValue) {
                pullWatTimeValueIndex = offset;
            }
        }
        pullWaitTimeIndex = pullWatTimeValueIndex;
        startAppOption = AppPreferences.getStartApp(mainActivity);
        float currentTimeLineValue = AppPreferences.getCurrentTimeLineWidth(mainActivity);
        int[] currentTimeLineValues = getResources().getIntArray(R.array.main_current_time_line_width_values);
        int currentTimeLineValueIndex = -1;
        for (int i = 0; i < currentTimeLineValues.length; i++) {
            // Widths are stored as the array value divided by 100, so a value of 150 matches a
            // stored 1.5f; the first match wins.
            if (currentTimeLineValues[i] / 100f == currentTimeLineValue) {
                currentTimeLineValueIndex = i;
                break;
            }
        }
        // An unmatched width falls back to index 4 when the array has more than four entries,
        // otherwise to the middle index; a length of 3 gives 1.
        if (currentTimeLineValueIndex == -1) {
            if (currentTimeLineValues.length > 4) {
                currentTimeLineValueIndex = 4;
            } else {
                currentTimeLineValueIndex = currentTimeLineValues.length / 2;
            }
        }
        currentTimeLineWidthIndex = currentTimeLineValueIndex;
        showPgListOnStartCheck.setChecked(showPgListOnStart);
        showPgListOnStartRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle listeners save the new value at once, so preferences and the checkbox
                // stay in step without a save step.
                showPgListOnStart = !showPgListOnStart;
                AppPreferences.setShowProgramListOnStart(mainActivity, showPgListOnStart);
                showPgListOnStartCheck.setChecked(showPgListOnStart);
            }
        });
        showZoomButtonCheck.setChecked(showZoomButton);
        showZoomButtonRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showZoomButton = !showZoomButton;
                AppPreferences.setShowZoomButton(mainActivity, showZoomButton);
                showZoomButtonCheck.setChecked(showZoomButton);
            }
        });
        // The mode numbers passed to showChoiceDialog pick which field and preference the chosen
        // index updates; each row passes its current index so the dialog opens with it selected.
        fontSizeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChoiceDialog(0, R.string.main_pref_font_size, R.array.main_font_size_labels, fontSizeIndex);
            }
        });
        columnWidthRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChoiceDialog(1, R.string.main_pref_column_width_title, R.array.main_cell_width_labels, columnWidthIndex);
            }
        });
        columnHeightRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChoiceDialog(4, R.string.main_pref_column_height_title, R.array.main_cell_height_labels, columnHeightIndex);
            }
        });
        hideDescriptionCheck.setChecked(hideDescription);
        hideDescriptionRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDescription = !hideDescription;
                AppPreferences.setHideProgramDescription(mainActivity, hideDescription);
                hideDescriptionCheck.setChecked(hideDescription);
            }
        });
        currentTimeLineRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChoiceDialog(2, R.string.main_pref_current_time_line_width_title, R.array.main_current_time_line_width_labels, currentTimeLineWidthIndex);
            }
        });
        touchWaitRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChoiceDialog(3, R.string.main_pref_touch_wait_time_title, R.array.main_touch_wait_time_labels, touchWaitTimeIndex);
            }
        });
        pullWaitRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChoiceDialog(5, R.string.main_pref_pull_wait_time_title, R.array.main_pull_wait_time_labels, pullWaitTimeIndex);
            }
        });
        startAppRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChoiceDialog(6, R.string.main_pref_start_app_title, R.array.main_start_app_labels, startAppOption);
            }
        });
    }

    /**
     * Opens a single-choice list built from the label array, with currentValueIndex preselected.
     * On selection, mode picks the target: 0 font size, 1 column width, 2 current-time line width,
     * 3 touch wait, 4 column height, 5 pull wait, 6 start option. Modes 2, 3 and 5 store the
     * matching entry of their value array, with the width divided by 100; the others store the
     * position itself. Choosing the current index writes nothing, and any Throwable while building
     * or showing the dialog is swallowed.
     */
    private void showChoiceDialog(int mode, int title, int values, int currentValueIndex) {
        String[] entries = getResources().getStringArray(values);
        Integer[] valuesArray = new Integer[entries.length];
        for (int i = 0; i < valuesArray.length; i++) {
            valuesArray[i] = i;
        }
        try {
            new ListChoiceDialog(mainActivity, currentValueIndex, entries, mainActivity.getString(title))
                    .setListener(new ListChoiceDialog.OnListItemListener() {
                @Override
                public void onItemSelected(int position) {
                    switch (mode) {
                        case 0:
                            if (fontSizeIndex != position) {
                                fontSizeIndex = position;
                                AppPreferences.setProgramListFontSizeId(mainActivity, position);
                            }
                            break;
                        case 1:
                            if (columnWidthIndex != position) {
                                columnWidthIndex = position;
                                AppPreferences.setProgramListColumnWidthId(mainActivity, position);
                            }
                            break;
                        case 2:
                            if (currentTimeLineWidthIndex != position) {
                                currentTimeLineWidthIndex = position;
                                int[] values = getResources().getIntArray(R.array.main_current_time_line_width_values);
                                // With a width value of 200 at the chosen position, 2.0f is
                                // stored, which bindPreferences maps back to the same index.
                                AppPreferences.setCurrentTimeLineWidth(mainActivity, values[position] / 100f);
                            }
                            break;
                        case 3:
                            if (touchWaitTimeIndex != position) {
                                touchWaitTimeIndex = position;
                                int[] values = getResources().getIntArray(R.array.main_touch_wait_time_values);
                                AppPreferences.setTouchWaitTime(mainActivity, values[position]);
                            }
                            break;
                        case 4:
                            if (columnHeightIndex != position) {
                                columnHeightIndex = position;
                                AppPreferences.setProgramListColumnHeightId(mainActivity, position);
                            }
                            break;
                        case 5:
                            if (pullWaitTimeIndex != position) {
                                pullWaitTimeIndex = position;
                                int[] values = getResources().getIntArray(R.array.main_pull_wait_time_values);
                                AppPreferences.setPullWaitTime(mainActivity, values[position]);
                            }
                            break;
                        case 6:
                            if (startAppOption != position) {
                                startAppOption = position;
                                AppPreferences.setStartApp(mainActivity, startAppOption);
                            }
                            break;
                        default:
                            break;
                    }

                }
            }).show();
        } catch (Throwable th) {
        }
    }

    /**
     * Opens the area editor under the tab's fragment tag; also called from onResume when the
     * activity asks for it.
     */
    private void openMyBangumiList() {
        mainActivity.showFragment("tab_f_identifier", new AreaEditorFragment(), true, true);
    }

    /**
     * Opens the alarm preferences under the same tag; onResume also calls it on request.
     */
    private void openAlarmSettings() {
        mainActivity.showFragment("tab_f_identifier", new AlarmPrefFragment(), true, true);
    }

    /**
     * Returns true when there is nothing to back up. Any keyword text, any non-empty area file or
     * a non-empty in-memory colour list makes it false, and each later check runs only while the
     * result is still true. colorGenes holds whatever was last loaded into the field, not a fresh
     * table read.
     */
    private Boolean hasNoBackupData() {
        Boolean emptyBackupData = true;
        TvAlarmConditionStorage conditionStorage = new TvAlarmConditionStorage(mainActivity, "default");
        try {
            String keywordSetting = conditionStorage.loadAllString();
            if (keywordSetting != null && keywordSetting.length() > 0) {
                emptyBackupData = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (emptyBackupData) {
            File cacheDir = mainActivity.getFilesDir();
            String[] areaIds = AppPreferences.getListAreaId(mainActivity).split(",");
            for (int i = 0; i < areaIds.length; i++) {
                File file = new File(cacheDir.getAbsolutePath() + "/" + "myarea_#id#.dat".replace("#id#", "" + areaIds[i]));
                if (file.exists() && file.length() > 0) {
                    emptyBackupData = false;
                }
            }
        }
        if (emptyBackupData && colorGenes != null && colorGenes.size() > 0) {
            emptyBackupData = false;
        }
        return emptyBackupData;
    }

    /**
     * Plays the hide animation and sets the panel GONE when it ends. selectorShown is cleared at
     * once, before the animation finishes. clearAnimation first stops any running show animation,
     * and its exceptions are ignored.
     */
    final void hideSelector() {
        Animation animation = AnimationUtils.loadAnimation(mainActivity, R.anim.hide_selector);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                selectorView.setVisibility(View.GONE);
            }
        });
        try {
            selectorView.clearAnimation();
        } catch (Exception e) {
        }
        selectorView.startAnimation(animation);
        selectorShown = false;
    }

    /**
     * Serializes the main-screen options to a JSON string for the main_setting upload, using the
     * keys RestoreConfirmListener reads. Checkbox and index options come from the fields; wait
     * times, zoom, line width, colours and list-background flags are read from AppPreferences.
     * colorGenes is reloaded from the genre table as a side effect. Any JSON, index or I/O
     * failure, including in the area-label lookup, gives an empty string.
     */
    public final String buildBackupJson() {
        String mainSettingBackup;
        float currentTimeLineValue = AppPreferences.getCurrentTimeLineWidth(mainActivity);
        String geneColorSetting = AppPreferences.getGenreColorSetting(mainActivity);
        this.colorGenes = this.colorGeneStore.loadGenres();
        String geneColorSettingNew = new Gson().toJson(this.colorGenes);
        int touchWaitTime = AppPreferences.getTouchWaitTime(mainActivity);
        int pullToRefreshWaitTimeId = AppPreferences.getPullWaitTime(mainActivity);
        float zoomValue = AppPreferences.getProgramListScale(mainActivity);
        Boolean bgListAlarm = AppPreferences.getDisplayBgInList(mainActivity);
        Boolean bgListSearch = AppPreferences.getDisplayBgInSearch(mainActivity);
        JSONObject result;
        try {
            result = new JSONObject();
            result.put("showPgListOnStart", showPgListOnStart);
            result.put("showZoomButton", showZoomButton);
            result.put("fontSizeId", fontSizeIndex);
            result.put("columnWidthId", columnWidthIndex);
            result.put("columnHeightId", columnHeightIndex);
            result.put("hideDescription", hideDescription);
            // TouchWaitTimeId and PullToRefreshWaitTimeId carry the stored values, not list
            // indexes, matching what the restore writes back through setTouchWaitTime and
            // setPullWaitTime.
            result.put("TouchWaitTimeId", touchWaitTime);
            result.put("zoomValue", zoomValue);
            result.put("PullToRefreshWaitTimeId", pullToRefreshWaitTimeId);
            result.put("StartAppOption", startAppOption);
            result.put("currentTimeLineWidthId", currentTimeLineValue);
            result.put("geneColorSetting", geneColorSetting);
            result.put("geneColorSettingNew", geneColorSettingNew);
            result.put("currentArea", currentAreaValue);
            result.put("currentAreaName", ChannelLabels.findWaveLabel(mainActivity, currentAreaValue));
            // These two are written as the strings "true" or "false"; the restore's getBoolean
            // accepts that form.
            result.put("backgroundColorForListAlarm", String.valueOf(bgListAlarm));
            result.put("backgroundColorForListSearch", String.valueOf(bgListSearch));
            mainSettingBackup = result.toString();
        } catch (JSONException | ArrayIndexOutOfBoundsException | IOException e) {
            e.printStackTrace();
            mainSettingBackup = "";
        }
        return mainSettingBackup;
    }

    /**
     * Gathers the alarm preferences and the not-alarm time ranges into an AlarmSettingObject,
     * which uploadBackup serializes with Gson. The alarm offsets are turned into text and joined
     * with commas, so {5, 10} becomes "5,10", which the restore splits back into ints. A
     * JSONException while filling the local JSONObject makes the method return null.
     */
    final AlarmSettingObject buildAlarmSetting() {
        int[] alarmTime = AppPreferences.getAlarmBeforeStart(mainActivity);
        Boolean soundFlag = AppPreferences.getEnableAlarmSound(mainActivity);
        int modeOnDefault = AppPreferences.getAlarmModeOnDefault(mainActivity);
        int modeOnSilentMode = AppPreferences.getAlarmModeOnMannerMode(mainActivity);
        int modeOnCalling = AppPreferences.getAlarmModeOnCall(mainActivity);
        int soundVolume = AppPreferences.getAlarmSoundVolume(mainActivity);
        int vibrationType = AppPreferences.getAlarmVibrationPattern(mainActivity);
        Boolean ledEnable = AppPreferences.getEnableAlarmLed(mainActivity);
        int ledColorId = AppPreferences.getAlarmLedColor(mainActivity);
        int ledFlashId = AppPreferences.getAlarmLedPattern(mainActivity);
        int pushNotice = AppPreferences.getNotificationBindingMode(mainActivity);
        ArrayList<DayAndTimeRangeEntity> timeRanges = this.timeRangeDatabase.loadAll();
        new Gson().toJson(timeRanges);
        String selectRange1A = AppPreferences.getTimeRange1(getActivity());
        String selectRange2A = AppPreferences.getTimeRange2(getActivity());
        String selectRange3A = AppPreferences.getTimeRange3(getActivity());
        AlarmSettingObject alarmSetting;
        try {
            JSONObject result = new JSONObject();
            String[] timeIndexes = new String[alarmTime.length];
            for (int i = 0; i < alarmTime.length; i++) {
                timeIndexes[i] = String.valueOf(alarmTime[i]);
            }
            result.put("alarmTime", StringJoiner.join(timeIndexes, ","));
            result.put("soundEnabled", soundFlag);
            result.put("modeOnDefault", modeOnDefault);
            result.put("modeOnSilentMode", modeOnSilentMode);
            result.put("modeOnCalling", modeOnCalling);
            result.put("soundVolume", soundVolume);
            result.put("vibrationType", vibrationType);
            result.put("ledEnabled", ledEnable);
            result.put("ledColorId", ledColorId);
            result.put("ledFlashId", ledFlashId);
            result.put("notificationBindingMode", pushNotice);
            result.put("selectRange1", selectRange1A);
            result.put("selectRange2", selectRange2A);
            result.put("selectRange3", selectRange3A);
            // The same days array goes into both the JSON and the returned object.
            int[] days = AppPreferences.getDayNotAlarm(mainActivity);
            JSONArray daysJson = new JSONArray();
            if (days.length > 0) {
                for (int i2 = 0; i2 < days.length; i2++) {
                    daysJson.put(days[i2]);
                }
            }
            result.put("dayNotAlarm", daysJson);
            alarmSetting = new AlarmSettingObject(StringJoiner.join(timeIndexes, ","), soundFlag, modeOnDefault, modeOnSilentMode, modeOnCalling, soundVolume, vibrationType, ledEnable, ledColorId, ledFlashId, pushNotice, selectRange1A, selectRange2A, selectRange3A, days, timeRanges);
        } catch (JSONException e) {
            e.printStackTrace();
            alarmSetting = null;
        }
        return alarmSetting;
    }

    /**
     * true uses the genre text-colour title, false the background-colour title. The current
     * colorGenes list is passed as it is, so callers load or fetch it first. An IOException from
     * show is logged.
     */
    public final void showColorGeneDialog(Boolean colorGeneType) {
        String title = mainActivity.getString(R.string.pg_gene_color_setting);
        if (!colorGeneType) {
            title = mainActivity.getString(R.string.pg_gene_bg_color_setting);
        }
        ColorGeneDialog dialog = new ColorGeneDialog(mainActivity, colorGenes, title, colorGeneType);
        try {
            dialog.show();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the keyword-condition search posted by AlarmSyncTask. A result is imported as auto
     * alarms and alarms are refreshed; completion or error dismisses the progress dialog if it is
     * showing.
     */
    final class ConfigLoadCallback implements PostLoaderThread.PostCallback {
        public ConfigLoadCallback() {
        }

        @Override
        public void onComplete() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        public final <T> void onResult(final T result) {
            // The result is cast to XmlPullParser, so this request must deliver a parser.
            ProgramGuideFragment.importAutoAlarms((XmlPullParser) result, mainActivity);
            AppController.getInstance().refreshAlarms(true);
        }

        @Override
        public void onError() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Handles replies from both the backup and the restore endpoints. With isBackup and
     * isUploadResult both true, the reply is an upload outcome: OK marks sync success, saves the
     * credentials and copies the uploaded data into the restore fields, while any other status
     * posts a failure toast. Every other flag combination treats the reply as a stored-backup
     * lookup, whose fields are copied into the fragment before the selector is shown.
     */
    private final class BackupRestoreCallback implements PostLoaderThread.PostCallback {
        Boolean isBackup = true;
        Boolean isUploadResult = false;
        String email;
        String password;

        public BackupRestoreCallback(Boolean isBackup, String email, String password, Boolean isUploadResult) {
            this.isBackup = isBackup;
            this.email = email;
            this.password = password;
            this.isUploadResult = isUploadResult;
        }

        @Override
        public final void onComplete() {
        }

        @Override
        public final <T> void onResult(T result) {
            String response = (String) result;
            if (isBackup && isUploadResult) {
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.optString("status") != null) {
                        // The status is trimmed and compared ignoring case, so " ok " counts as
                        // OK.
                        if ("OK".equalsIgnoreCase(object.getString("status").trim())) {
                            AppPreferences.setSyncSuccess(mainActivity, true);
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Toast.makeText(mainActivity, mainActivity.getString(R.string.backup_success), Toast.LENGTH_LONG).show();
                                    // The credentials are saved on the main thread with the toast,
                                    // only after the server accepted the upload.
                                    AppPreferences.setSetupEmail(mainActivity, email);
                                    AppPreferences.setSetupPassword(mainActivity, password);
                                }
                            });
                            // After a successful upload, the main, keyword and area fields match
                            // the data just sent.
                            mainSettingBackup = buildBackupJson();
                            keywordSetting = keywordBackup;
                            myAreaSetting = myAreaBackup;
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Toast.makeText(mainActivity, mainActivity.getString(R.string.backup_fail), Toast.LENGTH_LONG).show();
                                }
                            });
                            AppPreferences.setSyncSuccess(mainActivity, false);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.optString("status") != null) {
                        if ("OK".equalsIgnoreCase(object.getString("status").trim())) {
                            // Each field is updated only when present, so a key missing from the
                            // reply keeps the value from an earlier reply.
                            if (object.has("keyword")) {
                                keywordSetting = object.getString("keyword");
                            }
                            if (object.has("current_area")) {
                                currentAreaId = object.getString("current_area");
                            }
                            if (object.has("old_area")) {
                                oldAreaId = object.getString("old_area");
                            }
                            if (object.has("my_area")) {
                                myAreaSetting = object.getString("my_area");
                            }
                            if (object.has("create_time")) {
                                lastUpdateTime = object.getString("create_time");
                            }
                            if (object.has("alarm_setting")) {
                                alarmSettingBackup = object.getString("alarm_setting");
                            }
                            if (object.has("main_setting")) {
                                mainSettingBackup = object.getString("main_setting");
                            }
                            // The selector is shown 100 ms later through the handler, after all
                            // the fields above are set.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    showSelector(keywordSetting, myAreaSetting, isBackup, email, password);
                                }
                            }, 100L);
                        } else {
                            String status = object.getString("status");
                            // For a backup, any non-OK status other than Wrong password still
                            // opens the selector, with empty keyword and area lists, so an upload
                            // can proceed when the server holds nothing yet.
                            if (isBackup) {
                                if ("Wrong password".equalsIgnoreCase(status)) {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Toast.makeText(mainActivity, mainActivity.getString(R.string.invalid_user), Toast.LENGTH_LONG).show();
                                        }
                                    }, 100L);
                                } else {
                                    myAreaSetting = "";
                                    keywordSetting = "";
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showSelector(keywordSetting, myAreaSetting, isBackup, email, password);
                                        }
                                    }, 100L);
                                }
                            } else if ("Item Not Found".equalsIgnoreCase(status.trim())) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Toast.makeText(mainActivity, mainActivity.getString(R.string.email_not_exist), Toast.LENGTH_LONG).show();
                                    }
                                });
                            } else {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Toast.makeText(mainActivity, mainActivity.getString(R.string.invalid_user), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public final void onError() {
            // A loader error marks sync as failed and shows the restore-failure text for both
            // backup and restore requests.
            AppPreferences.setSyncSuccess(mainActivity, false);
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Toast.makeText(mainActivity, mainActivity.getString(R.string.restore_fail), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public final boolean canGoBack() {
        // Back first closes an open selector panel and reports it handled; only otherwise is the
        // base behaviour used.
        boolean handled;
        if (selectorShown) {
            hideSelector();
            selectorShown = false;
            handled = true;
        } else {
            handled = super.canGoBack();
        }
        return handled;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, @SuppressWarnings("unused") Bundle savedInstanceState) {
        // Registers both receivers and creates the progress dialog and databases on every call,
        // but inflates and wires the layout only the first time. Later calls detach the cached
        // rootView from its previous parent so it can be attached again. A Throwable during
        // first-time wiring is swallowed, so views after the failing step stay unwired.
        IntentFilter filter = new IntentFilter("tv.click.setting.again");
        getActivity().registerReceiver(settingAgainReceiver, filter);

        filter = new IntentFilter(AppConstants.SETUP_ALARM_ACTION);
        getActivity().registerReceiver(settingsChangedReceiver, filter);

        progressDialog = new LoadingDialog.Builder(mainActivity).withDefaultStyle().withDefaultMessage().withDefaultCancelable().build();
        //for the color gene inserting.
        colorGeneStore = new GenreDatabase(mainActivity);
        timeRangeDatabase = new AlarmTimeDatabase(getActivity());
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.pref_main_new, container, false);
            try {
                int orientation = getResources().getConfiguration().orientation;
                // Outside portrait orientation, the activity window is made fullscreen.
                if (orientation != Configuration.ORIENTATION_PORTRAIT) {
                    mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }

                handler = new Handler();

                scrollView = (ScrollView) rootView.findViewById(R.id.layout_scroll);
                showPgListOnStartRow = rootView.findViewById(R.id.show_pglist_on_start);
                showPgListOnStartCheck = (CheckBox) rootView.findViewById(R.id.show_pglist_on_start_check);

                showZoomButtonRow = rootView.findViewById(R.id.show_zoom_button);
                showZoomButtonCheck = (CheckBox) rootView.findViewById(R.id.show_zoom_button_check);

                fontSizeRow = rootView.findViewById(R.id.font_size);
                columnWidthRow = rootView.findViewById(R.id.column_width);
                columnHeightRow = rootView.findViewById(R.id.column_height);

                hideDescriptionRow = rootView.findViewById(R.id.hide_description);
                hideDescriptionCheck = (CheckBox) rootView.findViewById(R.id.hide_description_check);

                currentTimeLineRow = rootView.findViewById(R.id.main_pref_current_time_line_width);
                touchWaitRow = rootView.findViewById(R.id.main_pref_touch_wait_time);
                pullWaitRow = rootView.findViewById(R.id.main_pref_pull_wait_time);
                startAppRow = rootView.findViewById(R.id.main_pref_start_app_choice);

                versionText = (TextView) rootView.findViewById(R.id.tv_version);
                try {
                    // The version label shows the package's versionName; a lookup failure leaves
                    // the text unset.
                    PackageInfo pInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
                    String version = pInfo.versionName;
                    versionText.setText("Version " + version);
                } catch (NameNotFoundException e) {
                    e.printStackTrace();
                }

                // bindPreferences needs the row and checkbox views found above, so it must run
                // after them.
                bindPreferences();

                rootView.findViewById(R.id.btn_backup).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (backupAllowed) {
                            backupAllowed = false;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    backupAllowed = true;
                                }
                            }, 1000);

                            // The empty-data check runs after the lock is taken, so a tap with
                            // nothing to back up still blocks further taps for one second.
                            if (hasNoBackupData()) {
                                Toast.makeText(mainActivity, mainActivity.getString(R.string.backup_data_empty), Toast.LENGTH_LONG).show();
                                return;
                            }

                            String userEmail = AppPreferences.getSetupEmail(mainActivity);
                            String password = AppPreferences.getSetupPassword(mainActivity);

                            List<NameValuePair> params;
                            PostLoaderThread responseThread;
                            // Without both saved credentials, an email/password dialog with
                            // required, email-format and minimum-length validators is shown. With
                            // them, the stored backup is fetched at once with isUploadResult
                            // false, which leads to the selector.
                            if (userEmail == null || userEmail.length() <= 0 || password == null || password.length() <= 0) {
                                LayoutInflater inflater = LayoutInflater.from(mainActivity);
                                View dialogView = inflater.inflate(R.layout.dialog_authen, (ViewGroup) rootView.findViewById(R.id.dialog_root_layout));
                                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                                builder.setView(dialogView);
                                final EditText emailEditText = (EditText) dialogView.findViewById(R.id.edt_email);
                                String email = AppPreferences.getSetupEmail(mainActivity);
                                if (email != null && email.length() > 0) {
                                    emailEditText.setText(email);
                                }
                                final EditText passwordEditText = (EditText) dialogView.findViewById(R.id.edt_password);
                                String pass = AppPreferences.getSetupPassword(mainActivity);
                                if (pass != null && pass.length() > 0) {
                                    passwordEditText.setText(pass);
                                }

                                TextFieldWrapper wrapperEmail = new TextFieldWrapper(emailEditText);
                                TextFieldWrapper wrapperPass = new TextFieldWrapper(passwordEditText);

                                wrapperEmail.addValidator(new RequiredValidator(mainActivity));
                                wrapperEmail.addValidator(new EmailValidator(mainActivity));
                                wrapperPass.addValidator(new RequiredValidator(mainActivity));
                                wrapperPass.addValidator(new MinLengthValidator(mainActivity, (byte) 0));

                                FormValidator validator = new FormValidator();
                                validator.addField(wrapperEmail);
                                validator.addField(wrapperPass);

                                Button btnOk = (Button) dialogView.findViewById(R.id.btn_ok);
                                Button btnCancel = (Button) dialogView.findViewById(R.id.btn_cancel);
                                AlertDialog alertDialog = builder.show();
                                // true marks this dialog as the backup path for
                                // AuthDialogOkListener.
                                btnOk.setOnClickListener(new AuthDialogOkListener(SettingsFragment.this, validator, passwordEditText, true, emailEditText, alertDialog));
                                btnCancel.setOnClickListener(new DismissDialogListener(SettingsFragment.this, alertDialog));
                            } else {
                                params = new ArrayList<NameValuePair>();
                                params.add(new BasicNameValuePair("email", userEmail));
                                params.add(new BasicNameValuePair("password", password));
                                responseThread = new PostLoaderThread(mainActivity.getString(R.string.api_restore), params, true);
                                responseThread.setCallback(new BackupRestoreCallback(true, userEmail, password, false));
                                responseThread.start();
                            }
                        }
                    }
                });

                // Same credential handling as the backup button, but with isBackup false and with
                // no tap lock or empty-data check.
                rootView.findViewById(R.id.btn_restore).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String userEmail = AppPreferences.getSetupEmail(mainActivity);
                        String password = AppPreferences.getSetupPassword(mainActivity);

                        List<NameValuePair> params;
                        PostLoaderThread responseThread;
                        if (userEmail == null || userEmail.length() <= 0 || password == null || password.length() <= 0) {
                            LayoutInflater inflater = LayoutInflater.from(mainActivity);
                            View dialogView = inflater.inflate(R.layout.dialog_authen, (ViewGroup) rootView.findViewById(R.id.dialog_root_layout));
                            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                            builder.setView(dialogView);
                            final EditText emailEditText = (EditText) dialogView.findViewById(R.id.edt_email);
                            String email = AppPreferences.getSetupEmail(mainActivity);
                            if (email != null && email.length() > 0) {
                                emailEditText.setText(email);
                            }
                            final EditText passwordEditText = (EditText) dialogView.findViewById(R.id.edt_password);
                            String pass = AppPreferences.getSetupPassword(mainActivity);
                            if (pass != null && pass.length() > 0) {
                                passwordEditText.setText(pass);
                            }

                            TextFieldWrapper wrapperEmail = new TextFieldWrapper(emailEditText);
                            TextFieldWrapper wrapperPass = new TextFieldWrapper(passwordEditText);

                            wrapperEmail.addValidator(new RequiredValidator(mainActivity));
                            wrapperEmail.addValidator(new EmailValidator(mainActivity));
                            wrapperPass.addValidator(new RequiredValidator(mainActivity));
                            wrapperPass.addValidator(new MinLengthValidator(mainActivity, (byte) 0));

                            FormValidator validator = new FormValidator();
                            validator.addField(wrapperEmail);
                            validator.addField(wrapperPass);

                            Button btnOk = (Button) dialogView.findViewById(R.id.btn_ok);
                            Button btnCancel = (Button) dialogView.findViewById(R.id.btn_cancel);
                            AlertDialog alertDialog = builder.show();
                            btnOk.setOnClickListener(new AuthDialogOkListener(SettingsFragment.this, validator, passwordEditText, false, emailEditText, alertDialog));
                            btnCancel.setOnClickListener(new DismissDialogListener(SettingsFragment.this, alertDialog));
                        } else {
                            params = new ArrayList<NameValuePair>();
                            params.add(new BasicNameValuePair("email", userEmail));
                            params.add(new BasicNameValuePair("password", password));
                            responseThread = new PostLoaderThread(mainActivity.getString(R.string.api_restore), params, true);
                            responseThread.setCallback(new BackupRestoreCallback(false, userEmail, password, false));
                            responseThread.start();
                        }
                    }
                });

                // The help, terms, contact, keyword, my-bangumi and alarm buttons each open a
                // sub-screen under the same tab tag.
                rootView.findViewById(R.id.btn_help).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mainActivity.showFragment("tab_f_identifier", new HelpWebFragment(), true, true);
                    }
                });

                rootView.findViewById(R.id.btn_term_of_use).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mainActivity.showFragment("tab_f_identifier", new TermOfUseFragment(), true, true);
                    }
                });

                rootView.findViewById(R.id.btn_contact_us).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mainActivity.showFragment("tab_f_identifier", new FeedbackFragment(), true, true);
                    }
                });

                rootView.findViewById(R.id.btn_setting_keyword).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        mainActivity.showFragment("tab_f_identifier", new SearchHistoryFragment(), true, true);
                    }
                });

                rootView.findViewById(R.id.btn_my_bangumi_list).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        openMyBangumiList();
                    }
                });

                rootView.findViewById(R.id.btn_alarm_setting).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        openAlarmSettings();
                    }
                });

                rootView.findViewById(R.id.btn_color_gene_setting).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Checks the genre table first and opens the dialog directly when it has
                        // entries.
                        if (colorGeneLoadAllowed) {
                            colorGeneLoadAllowed = false;
                            colorGenes = colorGeneStore.loadGenres();
                            if (colorGenes != null && colorGenes.size() != 0) {
                                showColorGeneDialog(true);
                            } else {
                                // With an empty genre table the colours are fetched remotely, and
                                // ColorGeneLoadListener opens the dialog once they arrive.
                                RemoteConfigLoader.fetchColorGenes(mainActivity, mainActivity.getString(R.string.api_get_color_gene), new ColorGeneLoadListener(SettingsFragment.this, true));
                            }
                            // ColorGeneReenableTask releases the lock three seconds later, whether
                            // or not the fetch has finished.
                            new Handler().postDelayed(new ColorGeneReenableTask(SettingsFragment.this), 3000);
                        }
                    }
                });

                rootView.findViewById(R.id.btn_color_gene_bg_setting).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Same flow as the text-colour button, but opens the background-colour
                        // variant.
                        if (colorGeneLoadAllowed) {
                            colorGeneLoadAllowed = false;
                            colorGenes = colorGeneStore.loadGenres();
                            if (colorGenes != null && colorGenes.size() != 0) {
                                showColorGeneDialog(false);
                            } else {
                                RemoteConfigLoader.fetchColorGenes(mainActivity, mainActivity.getString(R.string.api_get_color_gene), new ColorGeneLoadListener(SettingsFragment.this, false));
                            }
                            new Handler().postDelayed(new ColorGeneReenableTask(SettingsFragment.this), 3000);
                        }
                    }
                });

                // for removing ads
                removeAdsButton = rootView.findViewById(R.id.btn_remove_ads);
                removeAdsButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        mainActivity.showRemoveAdsDialog();
                    }
                });


                rootView.findViewById(R.id.btn_term_of_use).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mainActivity.showFragment("tab_f_identifier", new TermOfUseFragment(), true, true);
                    }
                });

                rootView.findViewById(R.id.btn_logout_share_tw).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // THREE_OFFSET selects the Twitter path, since confirmLogout and
                        // LogoutCallback treat any type other than ONE_OFFSET as Twitter.
                        confirmLogout(AppConstants.THREE_OFFSET);
                    }
                });


                rootView.findViewById(R.id.btn_logout_share_fb).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        confirmLogout(AppConstants.ONE_OFFSET);
                    }
                });
            } catch (Throwable th) {
            }
        } else {
            // If we already have a view, remove it so that we don't have a parent
            if (rootView != null) {
                ViewParent parent = rootView.getParent();
                if (parent != null) {
                    ViewGroup rootViewParent = (ViewGroup) parent;
                    rootViewParent.removeView(rootView);
                }
            }
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Unregisters the receivers registered in onCreateView; each onCreateView registers them
        // again, so registrations and unregistrations stay paired.
        getActivity().unregisterReceiver(settingAgainReceiver);
        getActivity().unregisterReceiver(settingsChangedReceiver);
        super.onDestroyView();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        try {
            AdstirTerminate.a(mainActivity);
        } catch (Exception e) {
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The sub-screens of this tab pop themselves while returnToMyAreaList is set (set by the
        // my-area editor's "my bangumi" button); back at the tab's root it ends.
        AppMainTabActivity.returnToMyAreaList = false;
        // One-shot flags set elsewhere: each is cleared before its screen opens, so it triggers
        // only once.
        if (AppMainTabActivity.openMyBangumiListOnResume) {
            AppMainTabActivity.openMyBangumiListOnResume = false;
            openMyBangumiList();
        }
        if (AppMainTabActivity.openAlarmSettingOnResume) {
            AppMainTabActivity.openAlarmSettingOnResume = false;
            openAlarmSettings();
        }
        // Refreshed on each resume so showSelector and buildBackupJson use the latest selected
        // area.
        currentAreaValue = AppPreferences.getLastSelectedAreaId(mainActivity);
        // The Twitter logout button is visible only while a Twitter session is active.
        if (TwitterCore.getInstance().getSessionManager().getActiveSession() != null) {
            rootView.findViewById(R.id.btn_logout_share_tw).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.btn_logout_share_tw).setVisibility(View.GONE);
        }
    }
}
