/*
 * Handles the OK button of the final backup/restore confirmation. It first saves the email and
 * password as the setup credentials. For a backup it hands off to SettingsFragment.uploadBackup.
 * For a restore it applies, in order, the area ids, the keyword conditions, the per-area files and
 * the alarm and main settings that BackupRestoreCallback copied from the server reply into the
 * fragment's fields. After a successful restore it shows the progress dialog, starts AlarmSyncTask
 * on a new thread and posts a success toast; a JSONException posts a failure toast instead, and
 * the dialog is dismissed either way.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belteren.AppController;
import tv.belteren.R;

import unnamed.SettingCodec;

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.common.FileStorage;
import vn.dralevia.android.tv.model.DayAndTimeRangeEntity;
import vn.dralevia.android.tv.model.PgColorGene;
import vn.dralevia.android.tv.model.TimeRangeEntity;
import vn.dralevia.android.tv.model.TvAlarmConditionStorage;

final class RestoreConfirmListener implements View.OnClickListener {
    private final SettingsFragment fragment;
    private final String email;
    private final String password;
    /**
     * Unboxed by if (isBackup) in onClick, so a null flag would throw NullPointerException.
     */
    private final Boolean isBackup;
    private final AlertDialog dialog;

    /**
     * Resolves both paths canonically, so ".." segments and symbolic links are followed, then
     * tests the file against the directory path plus a trailing separator. With dir /d/files,
     * /d/files/myarea_5.dat is inside, while /d/files2/x and an id such as ../x that resolves to
     * /d/x are not. The added separator also means the directory itself does not count as inside.
     * Any IOException during resolution returns false.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    RestoreConfirmListener(SettingsFragment fragment, String email, String password, Boolean isBackup, AlertDialog dialog) {
        this.fragment = fragment;
        this.email = email;
        this.password = password;
        this.isBackup = isBackup;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // no numbers the rows inserted into the not-alarm table in the branch without
        // timesNotAlarm; it starts at 1 for the day row, and each time-range row takes the next
        // number.
        int no = 1;
        AppPreferences.setSetupEmail(fragment.mainActivity, email);
        AppPreferences.setSetupPassword(fragment.mainActivity, password);
        if (isBackup) {
            fragment.uploadBackup(email, password);
        } else {
            // The area ids must be stored before the file loop below, because that loop reads the
            // id list back from preferences to decide which myarea files to delete.
            AppPreferences.setListAreaId(fragment.mainActivity, fragment.currentAreaId);
            AppPreferences.setListAreaIdOld(fragment.mainActivity, fragment.oldAreaId);
            AppPreferences.setFirstTimeUseMySchedule(fragment.mainActivity, false);
            TvAlarmConditionStorage tvAlarmConditionStorage = new TvAlarmConditionStorage(fragment.mainActivity, "default");
            try {
                // The keyword conditions are replaced by the raw restored text; a write failure is
                // only logged and the other settings are still restored.
                tvAlarmConditionStorage.saveString(fragment.keywordSetting);
            } catch (IOException e3) {
                e3.printStackTrace();
            }
            JSONArray myAreaJson;
            // restored becomes true only when every step up to bindPreferences has finished
            // without a JSONException; it gates the success toast.
            boolean restored = false;
            try {
                // myAreaSetting holds the server's my_area string; a malformed value throws
                // JSONException here, before any area file is deleted.
                myAreaJson = new JSONArray(fragment.myAreaSetting);
                File cacheDir = fragment.mainActivity.getFilesDir();
                String[] areaIds = AppPreferences.getListAreaId(fragment.mainActivity).split(",");
                new JSONArray();
                // Deletes the current non-empty file of every listed area id so areas missing from
                // the backup do not keep their old settings; ids "3,7" remove myarea_3.dat and
                // myarea_7.dat.
                for (int k = 0; k < areaIds.length; k++) {
                    File file = new File(cacheDir.getAbsolutePath() + "/" + "myarea_#id#.dat".replace("#id#", "" + areaIds[k]));
                    if (isInsideDir(cacheDir, file) && file.exists() && file.length() > 0) {
                        file.delete();
                    }
                }
                // Each backup entry is written back to myarea_<id>.dat. Entries with no id or an
                // empty id are skipped, and an entry with no setting writes an empty string.
                for (int j = 0; j < myAreaJson.length(); j++) {
                    JSONObject jsonItem = myAreaJson.getJSONObject(j);
                    String areaId = "";
                    String setting = "";
                    if (jsonItem.opt("id") != null) {
                        areaId = jsonItem.getString("id");
                    }
                    if (jsonItem.opt("setting") != null) {
                        // Settings arrive encoded by SettingCodec, the same codec uploadBackup
                        // encodes them with.
                        setting = SettingCodec.decode(jsonItem.getString("setting"));
                    }
                    if (areaId != null && areaId.length() > 0) {
                        File areaFile = new File(cacheDir.getAbsolutePath() + "/" + "myarea_#id#.dat".replace("#id#", areaId));
                        if (isInsideDir(cacheDir, areaFile)) {
                            FileStorage.write(setting, areaFile);
                        }
                    }
                }
                // Both settings strings come from the server reply; an empty or invalid string
                // throws JSONException and skips every remaining step, including the alarm sync.
                JSONObject alarmSetting = new JSONObject(fragment.alarmSettingBackup);
                JSONObject mainSetting = new JSONObject(fragment.mainSettingBackup);
                // getString throws JSONException when alarmTime is absent, so a backup lacking
                // this key stops the restore here.
                String alarmTime = alarmSetting.getString("alarmTime");
                if (alarmTime != null && alarmTime.length() > 0) {
                    // A comma list such as "5,10,30" becomes {5, 10, 30} before it is stored as
                    // the alarm offsets.
                    String[] times = alarmSetting.getString("alarmTime").split(",");
                    int[] intTimes = new int[times.length];
                    if (times != null && times.length > 0) {
                        for (int h = 0; h < times.length; h++) {
                            intTimes[h] = Integer.valueOf(times[h]).intValue();
                        }
                        AppPreferences.setAlarmBeforeStart(fragment.mainActivity, intTimes);
                    }
                } else {
                    // An empty alarmTime clears the stored offsets by passing null.
                    AppPreferences.setAlarmBeforeStart(fragment.mainActivity, null);
                }
                if (alarmSetting.has("soundEnabled")) {
                    String newValue = alarmSetting.getString("soundEnabled");
                    // Boolean options accept both "true" and "1", since Android's getString also
                    // returns the text of a JSON boolean or number; any other text, such as
                    // "false" or "0", turns the option off.
                    if ("true".equals(newValue) || "1".equals(newValue)) {
                        AppPreferences.setEnableAlarmSound(fragment.mainActivity, true);
                    } else {
                        AppPreferences.setEnableAlarmSound(fragment.mainActivity, false);
                    }
                }
                // Keys missing from the backup leave the current preference untouched, so a backup
                // lacking some fields still restores the rest.
                if (alarmSetting.has("modeOnDefault")) {
                    AppPreferences.setAlarmModeOnDefault(fragment.mainActivity, alarmSetting.getInt("modeOnDefault"));
                }
                if (alarmSetting.has("modeOnSilentMode")) {
                    // The backup key modeOnSilentMode maps to the manner-mode preference, the same
                    // pairing buildAlarmSetting uses when writing it.
                    AppPreferences.setAlarmModeOnMannerMode(fragment.mainActivity, alarmSetting.getInt("modeOnSilentMode"));
                }
                if (alarmSetting.has("modeOnCalling")) {
                    AppPreferences.setAlarmModeOnCall(fragment.mainActivity, alarmSetting.getInt("modeOnCalling"));
                }
                if (alarmSetting.has("soundVolume")) {
                    AppPreferences.setAlarmSoundVolume(fragment.mainActivity, alarmSetting.getInt("soundVolume"));
                }
                if (alarmSetting.has("vibrationType")) {
                    AppPreferences.setAlarmVibrationPattern(fragment.mainActivity, alarmSetting.getInt("vibrationType"));
                }
                if (alarmSetting.has("ledEnabled")) {
                    String newValue = alarmSetting.getString("ledEnabled");
                    if ("true".equals(newValue) || "1".equals(newValue)) {
                        AppPreferences.setEnableAlarmLed(fragment.mainActivity, true);
                    } else {
                        AppPreferences.setEnableAlarmLed(fragment.mainActivity, false);
                    }
                }
                if (alarmSetting.has("ledColorId")) {
                    AppPreferences.setAlarmLedColor(fragment.mainActivity, alarmSetting.getInt("ledColorId"));
                }
                if (alarmSetting.has("ledFlashId")) {
                    AppPreferences.setAlarmLedPattern(fragment.mainActivity, alarmSetting.getInt("ledFlashId"));
                }
                if (alarmSetting.has("notificationBindingMode")) {
                    AppPreferences.setNotificationBindingMode(fragment.mainActivity, alarmSetting.getInt("notificationBindingMode"));
                }
                // When timesNotAlarm is present, the dayNotAlarm and selectRange keys are ignored.
                // A non-empty value is a JSON array of ranges that replaces the table; an empty
                // value leaves the table as it is.
                if (alarmSetting.has("timesNotAlarm")) {
                    String newValue = alarmSetting.getString("timesNotAlarm");
                    if (newValue != null && newValue.length() > 0) {
                        ArrayList<DayAndTimeRangeEntity> ranges = new ArrayList<>();
                        // Every entry is parsed before the table is cleared, so a malformed entry
                        // throws and the existing rows are kept.
                        JSONArray jsonRangeArray = new JSONArray(newValue);
                        for (int k = 0; k < jsonRangeArray.length(); k++) {
                            JSONObject jsonRangeItem = jsonRangeArray.getJSONObject(k);
                            ranges.add(new DayAndTimeRangeEntity(jsonRangeItem));
                        }
                        // Existing rows are deleted before the insert so the restored list
                        // replaces the table contents instead of extending them.
                        fragment.timeRangeDatabase.getReadableDatabase().execSQL("DELETE FROM time_not_alarm_new");
                        fragment.timeRangeDatabase.insertAll(ranges);
                    }
                } else {
                    // Without timesNotAlarm, rows are built from the separate dayNotAlarm and
                    // selectRange keys and added with insert; this branch deletes no existing rows
                    // first.
                    if (alarmSetting.has("dayNotAlarm")) {
                        JSONArray array3 = alarmSetting.getJSONArray("dayNotAlarm");
                        ArrayList<Integer> daysList = new ArrayList<>();
                        for (int g = 0; g < array3.length(); g++) {
                            daysList.add(Integer.valueOf(array3.getInt(g)));
                        }
                        // An empty day list still inserts a day row, numbered 0, so the range rows
                        // then number from 1. With no dayNotAlarm key, no day row is inserted and
                        // no also starts at 0.
                        if (daysList.size() <= 0) {
                            no = 0;
                        }
                        String days = AppPreferences.toCsv(daysList);
                        // The day row has empty start and end times, the flag true, and its days
                        // joined by AppPreferences.toCsv.
                        DayAndTimeRangeEntity defaultRange = new DayAndTimeRangeEntity(no, "", "", true, days);
                        fragment.timeRangeDatabase.insert(defaultRange);
                    } else {
                        no = 0;
                    }
                    if (alarmSetting.has("selectRange1")) {
                        String newValue = alarmSetting.getString("selectRange1");
                        // Each range string is saved to its preference even when empty, but only a
                        // non-empty one becomes a table row.
                        AppPreferences.setTimeRange1(fragment.mainActivity, alarmSetting.getString("selectRange1"));
                        if (newValue != null && newValue.length() > 0) {
                            no++;
                            // TimeRangeEntity parses the range string into start and end times;
                            // range rows cover the seven day indexes 0 to 6.
                            TimeRangeEntity range = new TimeRangeEntity(newValue);
                            DayAndTimeRangeEntity defaultRange2 = new DayAndTimeRangeEntity(no, range.getStartTime(), range.getEndTime(), false, "0,1,2,3,4,5,6");
                            fragment.timeRangeDatabase.insert(defaultRange2);
                        }
                    }
                    if (alarmSetting.has("selectRange2")) {
                        String newValue = alarmSetting.getString("selectRange2");
                        AppPreferences.setTimeRange2(fragment.mainActivity, alarmSetting.getString("selectRange2"));
                        if (newValue != null && newValue.length() > 0) {
                            no++;
                            TimeRangeEntity range = new TimeRangeEntity(newValue);
                            DayAndTimeRangeEntity defaultRange2 = new DayAndTimeRangeEntity(no, range.getStartTime(), range.getEndTime(), false, "0,1,2,3,4,5,6");
                            fragment.timeRangeDatabase.insert(defaultRange2);
                        }
                    }
                    if (alarmSetting.has("selectRange3")) {
                        String newValue = alarmSetting.getString("selectRange3");
                        AppPreferences.setTimeRange3(fragment.mainActivity, alarmSetting.getString("selectRange3"));
                        // The third range is capped by no < 3. With a day row (no 1) and both
                        // earlier ranges (no 3), it is saved to preferences but not inserted. With
                        // an empty day list (no 0) and both earlier ranges (no 2), it becomes row
                        // 3.
                        if (newValue != null && newValue.length() > 0 && no < 3) {
                            int tmpNo2 = no + 1;
                            no++;
                            TimeRangeEntity range2 = new TimeRangeEntity(newValue);
                            DayAndTimeRangeEntity defaultRange3 = new DayAndTimeRangeEntity(tmpNo2, range2.getStartTime(), range2.getEndTime(), false, "0,1,2,3,4,5,6");
                            fragment.timeRangeDatabase.insert(defaultRange3);
                        }
                    }
                }
                // The main-screen keys below mirror what buildBackupJson writes, and each is
                // applied only when present.
                if (mainSetting.has("showPgListOnStart")) {
                    String newValue = mainSetting.getString("showPgListOnStart");
                    if ("true".equals(newValue) || "1".equals(newValue)) {
                        AppPreferences.setShowProgramListOnStart(fragment.mainActivity, true);
                    } else {
                        AppPreferences.setShowProgramListOnStart(fragment.mainActivity, false);
                    }
                }
                if (mainSetting.has("showZoomButton")) {
                    String newValue = mainSetting.getString("showZoomButton");
                    if ("true".equals(newValue) || "1".equals(newValue)) {
                        AppPreferences.setShowZoomButton(fragment.mainActivity, true);
                    } else {
                        AppPreferences.setShowZoomButton(fragment.mainActivity, false);
                    }
                }
                if (mainSetting.has("fontSizeId")) {
                    AppPreferences.setProgramListFontSizeId(fragment.mainActivity, mainSetting.getInt("fontSizeId"));
                }
                if (mainSetting.has("columnWidthId")) {
                    AppPreferences.setProgramListColumnWidthId(fragment.mainActivity, mainSetting.getInt("columnWidthId"));
                }
                if (mainSetting.has("columnHeightId")) {
                    AppPreferences.setProgramListColumnHeightId(fragment.mainActivity, mainSetting.getInt("columnHeightId"));
                }
                if (mainSetting.has("hideDescription")) {
                    String newValue = mainSetting.getString("hideDescription");
                    if ("true".equals(newValue) || "1".equals(newValue)) {
                        AppPreferences.setHideProgramDescription(fragment.mainActivity, true);
                    } else {
                        AppPreferences.setHideProgramDescription(fragment.mainActivity, false);
                    }
                }
                if (mainSetting.has("TouchWaitTimeId")) {
                    AppPreferences.setTouchWaitTime(fragment.mainActivity, mainSetting.getInt("TouchWaitTimeId"));
                }
                if (mainSetting.has("currentTimeLineWidthId")) {
                    // currentTimeLineWidthId holds the width value itself, not an index, as
                    // buildBackupJson writes it; getDouble reads the number and it is narrowed to
                    // float.
                    AppPreferences.setCurrentTimeLineWidth(fragment.mainActivity, (float) mainSetting.getDouble("currentTimeLineWidthId"));
                }
                if (mainSetting.has("zoomValue")) {
                    AppPreferences.setProgramListScale(fragment.mainActivity, (float) mainSetting.getDouble("zoomValue"));
                }
                if (mainSetting.has("geneColorSetting")) {
                    AppPreferences.setGenreColorSetting(fragment.getActivity(), mainSetting.getString("geneColorSetting"));
                }
                // geneColorSettingNew is a Gson-made JSON array of genre colours. The whole array
                // is parsed into a new list before the genre table is cleared and refilled, so a
                // malformed entry throws before the table changes. The app-wide colour cache is
                // reloaded last.
                if (mainSetting.has("geneColorSettingNew")) {
                    String newValue = mainSetting.getString("geneColorSettingNew");
                    if (newValue != null && newValue.length() > 0) {
                        fragment.colorGenes = new ArrayList<PgColorGene>();
                        JSONArray myColorSetting = new JSONArray(newValue);
                        for (int k = 0; k < myColorSetting.length(); k++) {
                            JSONObject genre = myColorSetting.getJSONObject(k);
                            PgColorGene colorGene = new PgColorGene(genre);
                            fragment.colorGenes.add(colorGene);
                        }
                        fragment.colorGeneStore.clearGenres();
                        fragment.colorGeneStore.insertGenres(fragment.colorGenes);
                        AppController.getInstance().reloadColorGenes();
                    }
                }
                if (mainSetting.has("currentArea")) {
                    // currentArea restores the last selected area, which onResume reads back into
                    // currentAreaValue.
                    AppPreferences.setLastSelectedAreaId(fragment.getActivity(), mainSetting.getInt("currentArea"));
                }
                if (mainSetting.has("PullToRefreshWaitTimeId")) {
                    AppPreferences.setPullWaitTime(fragment.mainActivity, mainSetting.getInt("PullToRefreshWaitTimeId"));
                }
                if (mainSetting.has("StartAppOption")) {
                    AppPreferences.setStartApp(fragment.mainActivity, mainSetting.getInt("StartAppOption"));
                }
                // getBoolean accepts both a JSON boolean and the strings "true"/"false", which
                // matters because buildBackupJson writes these two values with String.valueOf.
                if (mainSetting.has("backgroundColorForListAlarm")) {
                    AppPreferences.setDisplayBgInList(fragment.mainActivity, mainSetting.getBoolean("backgroundColorForListAlarm"));
                }
                if (mainSetting.has("backgroundColorForListSearch")) {
                    AppPreferences.setDisplayBgInSearch(fragment.mainActivity, mainSetting.getBoolean("backgroundColorForListSearch"));
                }
                // Reloads the fragment's option fields, checkboxes and row listeners from the
                // preferences just written so the screen shows the restored state.
                fragment.bindPreferences();
                restored = true;
                try {
                    if (fragment.progressDialog != null) {
                        fragment.progressDialog.show();
                    }
                    // AlarmSyncTask reads the restored keyword conditions; it dismisses the
                    // progress dialog itself or leaves that to ConfigLoadCallback.
                    new Thread(new AlarmSyncTask(fragment)).start();
                } catch (Throwable e4) {
                    e4.printStackTrace();
                }
            } catch (JSONException e5) {
                e5.printStackTrace();
                // The failure toast goes through the fragment's handler, and restored stays false,
                // so no success toast follows.
                fragment.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Toast.makeText(fragment.mainActivity, fragment.mainActivity.getString(R.string.restore_fail), Toast.LENGTH_LONG).show();
                    }
                });
            }
            if (restored) fragment.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Toast.makeText(fragment.mainActivity, fragment.mainActivity.getString(R.string.restore_success), Toast.LENGTH_LONG).show();
                }
            });
        }
        // The confirmation dialog closes on both branches, once the backup request has started or
        // the restore has run.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
