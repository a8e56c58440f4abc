/*
 * Reads and writes the app's settings and remembered screen state as typed key/value pairs in the
 * default SharedPreferences of the given Context. Access goes through static getter/setter pairs
 * over string keys declared as constants. The class keeps no state of its own: every method
 * fetches the shared store again, so a getter sees a setter's value once that setter's commit()
 * has returned. List-shaped values are stored as comma-joined strings and read back by parse loops
 * that skip any token that is not a plain integer. A few static helpers convert between such
 * strings and Integer lists without touching storage.
 */
package vn.dralevia.android.tv.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import tv.calleza.AppConstants;
import tv.belteren.R;

/**
 * 普通の shared preferences
 *
 */
public final class AppPreferences {

    /** 直前に選択されていた地方のID */
    private static final String PREF_KEY_LAST_SELECTED_AREA_ID = "TVLastSelectedAreaId";

    /** 直前に選択されていた放送種別 */
    private static final String PREF_KEY_LAST_SELECTED_BROADCAST_CLASS = "TVLastSelectedBroadcastClass";

    /** 直前に選択されていたジャンルID */
    private static final String PREF_KEY_LAST_SELECTED_GENRE_ID = "prefKeyLastSelectedGenreId";

    /**
     * Holds the condition (filter) ID list as a comma-joined string, and
     * getLastSelectedConditionIds falls back to "1,2,3" when it is absent. As with every key here,
     * the quoted string is what identifies the saved value on the device, so changing it makes
     * earlier saved values unreachable.
     */
    private static final String PREF_KEY_LAST_SELECTED_CONDITIONS_ID = "prefKeyLastSelectedConditionsId";

    /** 直前に選択されていた検索用の地方のID */
    private static final String PREF_KEY_LAST_SELECTED_SEARCH_AREA_ID = "prefKeyLastSelectedSearchAreaId";

    /**
     * Int key; getLastSelectedMyBangumiId reads it with a default of 1001 when nothing has been
     * stored.
     */
    private static final String PREF_KEY_LAST_SELECTED_MYBANGUMI_ID = "prefKeyLastSelectedMyBangumiId";

    /**
     * Boolean key read by getSearchExactly, which returns false until setSearchExactly stores a
     * value.
     */
    private static final String PREF_KEY_SEARCH_EXACTLY = "prefKeySearchExactly";

    /** 拡大率 */
    private static final String PREF_KEY_PROGRAM_LIST_SCALE = "TVProgramListScale";

    /** カレントタイムラインの幅 */
    private static final String PREF_KEY_PROGRAM_LIST_CURRENT_TIME_LINE_WIDTH = "TVProgramListCurrentTimeLineWidth";

    /** 通知設定でバインディングするか */
    private static final String PREF_KEY_NOTIFICATION_BINDING_MODE = "TVNotificationBindingMode";

    /** 前回設定した音声パターン */
    private static final String PREF_KEY_ALARM_SOUND_URI = "TVAlarmSoundUri";

    /** サーバーURL */
    private static final String PREF_KEY_SETUP_URL = "TVSetupURL";

    /** 音声設定 */
    private static final String PREF_KEY_ENABLE_ALARM_SOUND = "TVEnableAlarmSound";
    /**
     * Alarm sound settings for three phone states, each an int with its own default in its getter:
     * 1 for default mode, 2 for manner mode and 4 while on a call.
     */
    private static final String PREF_KEY_ALARM_MODE_ON_DEFAULT = "TVAlarmModeOnDefault";
    private static final String PREF_KEY_ALARM_MODE_ON_MANNERMODE = "TVAlarmModeOnMannerMode";
    private static final String PREF_KEY_ALARM_MODE_ON_CALL = "TVAlarmModeOnCall";
    /**
     * Int keys read by getAlarmSoundVolume and getAlarmVibrationPattern, both defaulting to 0;
     * their javadocs treat the values as positions in a choice list.
     */
    private static final String PREF_KEY_ALARM_VOLUME = "TVAlarmSoundVolume";
    private static final String PREF_KEY_ALARM_VIBRATION_PATTERN = "TVAlarmVibrationPattern";

    /** 自動更新アラームエラー発生 */
    private static final String PREF_KEY_ERROR_AT_LAST_AUTO_ALARM_UPDATE = "TVErrorAtLastAutoAlarmUpdate";

    /** 起動時番組表を表示する */
    private static final String PREF_KEY_SHOW_PROGRAM_LIST_ON_START = "TVShowProgramListOnStart";

    /** 番組説明を表示しない */
    private static final String PREF_KEY_HIDE_PROGRAM_DESCRIPTION = "TVHideProgramDescription";

    /**
     * マイエリア - ソースエリアSelectorのID.
     */
    private static final String PREF_KEY_MY_AREA_LAST_SELECTED_SOURCE_AREA_SELECTOR_ID = "TVMyAreaLastSelectedSourceAreaSelectorId";

    /**
     * マイエリア - ソースBCSSelectorのID.
     */
    private static final String PREF_KEY_MY_AREA_LAST_SELECTED_SOURCE_BCS_SELECTOR_ID = "TVMyAreaLastSelectedSourceBCSSelectorId";

    /**
     * 番組表 - 列幅.
     */
    private static final String PREF_KEY_PROGRAM_LIST_COLUMN_WIDTH_ID = "TVProgramListColumnWidthId";

    /**
     * 番組表 - 行高.
     */
    private static final String PREF_KEY_PROGRAM_LIST_COLUMN_HEIGHT_ID = "TVProgramListColumnHeightId";

    /**
     * 番組表 - フォントサイズ.
     */
    private static final String PREF_KEY_PROGRAM_LIST_FONT_SIZE_ID = "TVProgramListFontSizeId";

    /**
     * 番組表 - タッチの待ち時間.
     */
    private static final String PREF_KEY_TOUCH_WAIT_TIME = "TVTouchWatiTime";

    /**
     * Int key for setPullWaitTime/getPullWaitTime, with default 500. The stored spelling, not the
     * constant name, identifies saved data, so it must stay exactly as written.
     */
    private static final String PREF_KEY_PULL_WATI_TIME = "prefKeyPullWatiTime";

    /**
     * The six search-parameter keys below each hold one boolean and all default to true in their
     * getters, so until a value is written every one of them reads as true.
     */
    private static final String PREF_KEY_LAST_SEARCH_PARAM_LAND = "TVLastSearchParamLand";

    private static final String PREF_KEY_LAST_SEARCH_PARAM_BS = "TVLastSearchParamBS";

    private static final String PREF_KEY_LAST_SEARCH_PARAM_BS2 = "TVLastSearchParamBS2";

    private static final String PREF_KEY_LAST_SEARCH_PARAM_BS3 = "TVLastSearchParamBS3";

    private static final String PREF_KEY_LAST_SEARCH_PARAM_BS4 = "TVLastSearchParamBS4";

    private static final String PREF_KEY_LAST_SEARCH_PARAM_CS = "TVLastSearchParamCS";

    /**
     * 番組表 - 拡大ボタン.
     */
    private static final String PREF_KEY_SHOW_ZOOM_BUTTON = "TVShowZoomButton";

    /**
     * 起動回数.
     */
    private static final String PREF_KEY_NUMBER_OPEN_APP = "prefKeyNumOpenApp";

    /**
     * アンケート回答完了フラグ.
     */
    private static final String PREF_KEY_ENQUETE_SUCCESS = "prefKeyEnqueteSuccess";

    /**
     * アラーム通知のリスト.
     */
    private static final String PREF_KEY_ALARM_BEFORE_START = "TVAlarmBeforeStart";

    /**
     * チュートリアルダイアログを表示したかどうか.
     */
    private static final String PREF_KEY_DIALOG_TUTORIAL_SHOWN = "dialog_tut";

    /**
     * 設定する（エリア）.
     */
    private static final String PREF_KEY_LIST_AREA_ID = "prefKeyListAreaId";

    /**
     * コンテンツ種別.
     */
    private static final String PREF_KEY_LIST_WAVE_FULL = "prefKeyListWaveFull";
    /**
     * Comma-joined label list written by setListWaveShort; getListWaveShort falls back to the
     * R.array.wave_labels resource when this key is absent or holds an empty string.
     */
    private static final String PREF_KEY_LIST_WAVE_SHORT = "prefKeyListWaveShort";

    /**
     * String key read by getSettingNotification, which returns "" when it is unset.
     */
    private static final String PREF_KEY_SETTING_NOTIFICATION = "prefKeySettingNotification";

    /**
     * ジャンルの色設定
     */
    private static final String PREF_KEY_GENRE_COLOR_SETTING = "geneColorSetting";

    /**
     * String key for getDefaultGenreColor with default "#808080". It is separate from
     * PREF_KEY_GENRE_COLOR_SETTING, whose getter defaults to "-1".
     */
    private static final String PREF_KEY_GENRE_COLOR_DEFAULT = "prefKeyDefaultGenreColor";

    /**
     * Backs setSetupEmail/getSetupEmail. The stored name "prefKeySetupEmail" differs from the
     * constant name, and it is the string that existing data is saved under.
     */
    private static final String PREF_KEY_ERROR_LOG_EMAIL = "prefKeySetupEmail";

    /**
     * Backs setSetupPassword/getSetupPassword under the stored name "prefKeySetupPassword"; the
     * getter returns "" when it is unset.
     */
    private static final String PREF_KEY_ERROR_LOG_PASSWORD = "prefKeySetupPassword";

    /**
     * 曜日ごと表示非表示.
     */
    private static final String PREF_KEY_DAY_NOT_ALARM = "prefKeyDayNotAlarm";
    /**
     * LED settings: color and pattern are int positions that default to 0, and the enable flag is
     * a boolean that defaults to false.
     */
    private static final String PREF_KEY_ALARM_LED_COLOR = "TVAlarmLedColor";
    private static final String PREF_KEY_ALARM_LED_PATTERN = "TVAlarmLedPattern";
    private static final String PREF_KEY_ENABLE_ALARM_LED = "TVEnableAlarmLed";

    /**
     * Boolean written by setSyncSuccess; the stored spelling "prefKeySynSucces" must be kept
     * exactly for saved values to be found.
     */
    private static final String PREF_KEY_SYNC_SUCCESS = "prefKeySynSucces";

    /**
     * Three independent string slots for time ranges, each read back as "" until it is set. The
     * class stores them verbatim, so their text format is whatever callers write.
     */
    private static final String PREF_KEY_EXCLUDE_TIME_RANGE_1 = "prefKeyTimeRange1";

    private static final String PREF_KEY_EXCLUDE_TIME_RANGE_2 = "prefKeyTimeRange2";

    private static final String PREF_KEY_EXCLUDE_TIME_RANGE_3 = "prefKeyTimeRange3";

    /**
     * Two separate booleans for background display, one for the list and one for search, both
     * false until set.
     */
    private static final String PREF_KEY_DISPLAY_BG_LIST = "prefKeyDisplayBgInList";

    private static final String PREF_KEY_DISPLAY_BG_SEARCH = "prefKeyDisplayBgInSearch";

    /**
     * Int read by getMaxMyProgram with default 3.
     */
    private static final String PREF_KEY_MAX_MYPROGRAM = "prefKeyMaxMyProgram";

    /**
     * Int for setStartApp/getStartApp, default 0.
     */
    private static final String PREF_KEY_START_APP = "prefKeyStartApp";

    /**
     * Boolean that defaults to true, so getFirstTimeUseMySchedule reports true until a caller
     * stores false.
     */
    private static final String PREF_KEY_FIRST_TIME_USE_SCHEDULE = "prefKeyFirstTimeUseMySchedule";

    /**
     * Boolean written by setNeedShowRatePopup.
     */
    private static final String PREF_KEY_NEED_SHOW_RATE_POPUP = "prefKeyNeedShowRatePopup";

    /**
     * Boolean that defaults to true in getShowAlarmAll.
     */
    private static final String PREF_KEY_SHOW_ALARM_ALL = "prefKeyShowAlarmAll";

    /**
     * Four per-size widget guide flags. Each size has its own key and setter, so setting one
     * leaves the other three untouched.
     */
    private static final String PREF_KEY_SHOW_GUIDE_WIDGET_22 = "prefKeyShowGuideWidget22"; //Widget 2*2

    private static final String PREF_KEY_SHOW_GUIDE_WIDGET_24 = "prefKeyShowGuideWidget24"; //Widget 2*4

    private static final String PREF_KEY_SHOW_GUIDE_WIDGET_42 = "prefKeyShowGuideWidget42"; //Widget 4*2

    private static final String PREF_KEY_SHOW_GUIDE_WIDGET_44 = "prefKeyShowGuideWidget44"; //Widget 4*4

    /**
     * Int counter that getCountTimeShowAdAddAlarm reads with default 1.
     */
    private static final String PREF_KEY_COUNT_TIME_SHOW_AD_ADD_ALARM = "prefKeyCountTimeShowAdAddAlarm";

    private static final String PREF_KEY_COUNT_TIME_SHOW_AD_ADD_KEY = "prefKeyCountTimeShowAdSearch";

    /**
     * Int written by both setCountTimeShowAd and setCountTimeShowAdGeneral, so whichever of the
     * two commits last decides the stored value.
     */
    private static final String PREF_KEY_COUNT_TIME_SHOW_AD = "prefKeyCountTimeShowAd";

    /**
     * Int read by getTimeShowAdAddKey.
     */
    private static final String PREF_KEY_TIME_SHOW_AD_ADD_KEY = "prefKeyTimeShowAdAddKey";

    /**
     * String read by getUpdateGenreList, "" when unset.
     */
    private static final String PREF_KEY_UPDATE_GENRE_LIST = "prefKeyUpdateGenreList";

    /**
     * A separate string slot from PREF_KEY_LIST_AREA_ID; its getter returns "" when unset rather
     * than the "0,1,2" that getListAreaId uses.
     */
    private static final String PREF_KEY_LIST_AREA_ID_OLD = "prefKeyListAreaIdOld";

    /**
     * TVProgramListScale の値を返す.
     *
     * @return TVProgramListScale の値 デフォルト 0.7.
     */
    public static float getProgramListScale(Context c) {
        // Returns the stored float, or 0.7 when the key is absent. The key must only ever hold a
        // float, because getFloat throws ClassCastException when another type was stored under the
        // same key.
        return PreferenceManager.getDefaultSharedPreferences(c).getFloat(PREF_KEY_PROGRAM_LIST_SCALE, 0.7f);
    }

    /**
     * スケールの値を設定する.
     *
     * @param c     Context
     * @param scale スケール
     */
    public static void setProgramListScale(Context c, float scale) {
        // Every setter here follows this pattern: take an Editor, put one value, then commit().
        // Nothing is saved before commit(), which writes synchronously on the calling thread
        // before returning.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(PREF_KEY_PROGRAM_LIST_SCALE, scale);
        editor.commit();
    }

    /**
     * カレントタイムラインの線の幅を取得する.
     *
     * @param c Context
     * @return カレントタイムラインの幅
     */
    public static float getCurrentTimeLineWidth(Context c) {
        // The int literal 3 widens to 3.0f and is the default when no width has been stored.
        return PreferenceManager.getDefaultSharedPreferences(c).getFloat(PREF_KEY_PROGRAM_LIST_CURRENT_TIME_LINE_WIDTH, 3);
    }

    /**
     * カレントタイムラインの線の幅を設定する.
     *
     * @param c     Context
     * @param width カレントタイムラインの幅
     */
    public static void setCurrentTimeLineWidth(Context c, float width) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(PREF_KEY_PROGRAM_LIST_CURRENT_TIME_LINE_WIDTH, width);
        editor.commit();
    }

    /**
     * サーバーURLを取得する.
     *
     * @param c Context
     * @return サーバーURL デフォルト空文字
     */
    public static String getSetupUrl(Context c) {
        // Returns "" rather than null when no URL has been stored.
        return PreferenceManager.getDefaultSharedPreferences(c).getString(PREF_KEY_SETUP_URL, "");
    }

    /**
     * サーバーURLを設定する.
     *
     * @param c      Context
     * @param urlStr サーバーURL
     */
    public static void setSetupUrl(Context c, String urlStr) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_KEY_SETUP_URL, urlStr);
        editor.commit();
    }

    /**
     * Stores the given string as is; no format check is made here.
     */
    public static void setGenreColorSetting(Context c, String genreColor) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_KEY_GENRE_COLOR_SETTING, genreColor);
        editor.commit();
    }

    public static String getGenreColorSetting(Context c) {
        // Defaults to the string "-1" when unset, unlike the "#808080" fallback of
        // getDefaultGenreColor.
        return PreferenceManager.getDefaultSharedPreferences(c).getString(PREF_KEY_GENRE_COLOR_SETTING, "-1");
    }

    /**
     * エラーログ送信メール.
     *
     * @param c    Context
     * @param mail mail
     */
    public static void setSetupEmail(Context c, String mail) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_KEY_ERROR_LOG_EMAIL, mail);
        editor.commit();
    }

    public static String getSetupEmail(Context c) {
        // Returns "" when no address has been stored.
        return PreferenceManager.getDefaultSharedPreferences(c).getString(PREF_KEY_ERROR_LOG_EMAIL, "");
    }

    /**
     * エラーログ送信パスワード.
     *
     * @param c        Context
     * @param password Password
     */
    public static void setSetupPassword(Context c, String password) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_KEY_ERROR_LOG_PASSWORD, password);
        editor.commit();
    }

    public static String getSetupPassword(Context c) {
        // Returns "" when nothing has been stored under "prefKeySetupPassword".
        return PreferenceManager.getDefaultSharedPreferences(c).getString(PREF_KEY_ERROR_LOG_PASSWORD, "");
    }

    /**
     * 通知設定のバインディングモード.
     *
     * @param c Context
     * @return バインディングモード デフォルト1
     */
    public static int getNotificationBindingMode(Context c) {
        // The binding mode defaults to 1 when no value has been stored.
        return PreferenceManager.getDefaultSharedPreferences(c).getInt(PREF_KEY_NOTIFICATION_BINDING_MODE, 1);
    }

    /**
     * 通知設定のバインディングモード.
     *
     * @param c       Context
     * @param binding バインディングモード
     */
    public static void setNotificationBindingMode(Context c, int binding) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_KEY_NOTIFICATION_BINDING_MODE, binding);
        editor.commit();
    }

    /**
     * Setup性別.
     *
     * @param c   Context
     * @param sex sex
     */
    public static void setSetupSex(Context c, int sex) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        // Uses an inline key literal rather than a constant, so any reader must use the exact
        // string "TVSetupSex" and read it with getInt.
        editor.putInt("TVSetupSex", sex);
        editor.commit();
    }

    /**
     * 前回選択されたエリアのIDを返す.
     *
     * @param c Context
     * @return Id デフォルト100
     */
    public static int getLastSelectedAreaId(Context c) {
        // Returns 100 when no area has been chosen yet. getLastSelectedBroadcastClass and
        // getLastSelectedSearchAreaId use the same default under their own keys.
        return PreferenceManager.getDefaultSharedPreferences(c).getInt(PREF_KEY_LAST_SELECTED_AREA_ID, 100);
    }

    /**
     * 前回選択されたエリアのIDを設定する.
     *
     * @param c      Context
     * @param areaId エリアID
     */
    public static void setLastSelectedAreaId(Context c, int areaId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_KEY_LAST_SELECTED_AREA_ID, areaId);
        editor.commit();
    }

    /**
     * 前回選択されたBroadcastClass(放送種別)のIDを返す.
     *
     * @param c Context
     * @return Id デフォルト100
     */
    public static int getLastSelectedBroadcastClass(Context c) {
        // Shares the default 100 with the area getters but reads its own key, so the two
        // selections are stored independently.
        return PreferenceManager.getDefaultSharedPreferences(c).getInt(PREF_KEY_LAST_SELECTED_BROADCAST_CLASS, 100);
    }

    /**
     * 前回選択されたBroadcastClass(放送種別)を設定する.
     *
     * @param c              Context
     * @param broadcastClass BroadCastClass
     */
    public static void setLastSelectedBroadcastClass(Context c, int broadcastClass) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_KEY_LAST_SELECTED_BROADCAST_CLASS, broadcastClass);
        editor.commit();
    }

    /**
     * 前回選択されたジャンルのIDリストを返す.
     *
     * @param c Context
     * @return IDリスト
     */
    public static ArrayList<Integer> getLastSelectedGenreIds(Context c) {
        ArrayList<Integer> ids;
        // Reads the comma-joined list. When the key is absent, the default string yields the 16
        // IDs 0 through 15. A stored empty string behaves differently: it splits to one empty
        // token, which fails to parse and is skipped, so the result is an empty list.
        String tmp = PreferenceManager.getDefaultSharedPreferences(c).getString(PREF_KEY_LAST_SELECTED_GENRE_ID, "0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15");
        // split(",") drops trailing empty tokens, so a stored "3,5," gives the tokens "3" and "5".
        String[] strings = tmp.split(",");
        ids = new ArrayList<Integer>(strings.length);
        for (int i = 0; i < strings.length; i++) {
            try {
                // A token that is not a plain integer is skipped rather than failing the whole
                // read. For example "3, 5" gives [3], because " 5" with its leading space makes
                // Integer.valueOf throw NumberFormatException.
                Integer d = Integer.valueOf(strings[i]);
                ids.add(d);
            } catch (NumberFormatException e) {

            }
        }
        return ids;
    }

    /**
     * 前回選択されたジャンルのIDリストを設定する.
     *
     * @param c        Context
     * @param genreIds IDリスト
     */
    public static void setLastSelectedGenreIds(Context c, ArrayList<Integer> genreIds) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        // Joins the IDs with commas and no spaces, the exact form getLastSelectedGenreIds parses
        // back: [1, 4, 9] becomes "1,4,9". A null list is stored as "", which reads back as an
        // empty list, not the 0 to 15 default.
        StringBuffer buffer = new StringBuffer();
        if (genreIds != null) {
            for (int i = 0; i < genreIds.size(); i++) {
                if (i > 0) {
                    buffer.append(",");
                }
                // append(Object) writes each Integer through its string form. A null element would
                // be written as "null", which fails to parse on reading and is dropped.
                buffer.append(genreIds.get(i));
            }
        }
        // Within one Editor, removals are applied before puts when committing, so the putString
        // below still decides the stored value.
        editor.remove(PREF_KEY_LAST_SELECTED_GENRE_ID);
        editor.putString(PREF_KEY_LAST_SELECTED_GENRE_ID, buffer.toString());
        editor.commit();
    }

    /**
     * 前回選択された条件のIDリストを返す.
     * フィルター
     *
     * @param c Context
     * @return IDリスト
     */
    public static ArrayList<Integer> getLastSelectedConditionIds(Context c) {
        ArrayList<Integer> ids;
        // The default "1,2,3" yields [1, 2, 3] when nothing has been stored. Parsing follows
        // getLastSelectedGenreIds, including skipping tokens that do not parse.
        String tmp = PreferenceManager.getDefaultSharedPreferences(c).getString(PREF_KEY_LAST_SELECTED_CONDITIONS_ID, "1,2,3");
        String[] strings = tmp.split(",");
        ids = new ArrayList<Integer>(strings.length);
        for (int i = 0; i < strings.length; i++) {
            try {
                Integer d = Integer.valueOf(strings[i]);
                ids.add(d);
            } catch (NumberFormatException e) {

            }
        }
        return ids;
    }

    /**
     * 前回選択された条件のIDリストを設定する.
     * フィルター
     *
     * @param c        Context
     * @param genreIds IDリスト
     */
    public static void setLastSelectedConditionIds(Context c, ArrayList<Integer> genreIds) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        // Uses the same comma join as setLastSelectedGenreIds but stores under the conditions key;
        // a null list stores "", which reads back empty rather than as the "1,2,3" default.
        StringBuffer buffer = new StringBuffer();
        if (genreIds != null) {
            for (int i = 0; i < genreIds.size(); i++) {
                if (i > 0) {
                    buffer.append(",");
                }
                buffer.append(genreIds.get(i));
            }
        }
        editor.remove(PREF_KEY_LAST_SELECTED_CONDITIONS_ID);
        editor.putString(PREF_KEY_LAST_SELECTED_CONDITIONS_ID, buffer.toString());
        editor.commit();
    }


    /**
     * 前回選択されていた検索用の地方のIdを返す.
     *
     * @param c Context
     * @return Id
     */
    public static int getLastSelectedSearchAreaId(Context c) {
        // Defaults to 100 like the non-search area ID, but uses a separate key so the two
        // selections change independently.
        return PreferenceManager.getDefaultSharedPreferences(c).getInt(PREF_KEY_LAST_SELECTED_SEARCH_AREA_ID, 100);
    }

    /**
     * 前回選択されていた検索用の地方のIDを設定する.
     *
     * @param c      Context
     * @param areaId id
     */
    public static void setLastSelectedSearchAreaId(Context c, int areaId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_KEY_LAST_SELECTED_SEARCH_AREA_ID, areaId);
        editor.commit();
    }

    public static int getLastSelectedMyBangumiId(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getInt(PREF_KEY_LAST_SELECTED_MYBANGUMI_ID, 1001);
    }

    public static void setLastSelectedMyBangumiId(Context c, int myBangumiId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_KEY_LAST_SELECTED_MYBANGUMI_ID, myBangumiId);
        editor.commit();
    }

    public static boolean getSearchExactly(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(PREF_KEY_SEARCH_EXACTLY, false);
    }

    public static void setSearchExactly(Context c, boolean isExactly) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_KEY_SEARCH_EXACTLY, isExactly);
        editor.commit();
    }

    /**
     * 拡大ボタンを表示する.
     *
     * @param c Context
     * @return 表示するならtrue
     */
    public static boolean getShowZoomButton(Context c) {
        // Defaults to true, so the zoom button is reported as shown until a caller stores false.
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(PREF_KEY_SHOW_ZOOM_BUTTON, true);
    }

    /**
     * 拡大ボタンを表示する.
     *
     * @param c          Context
     * @param showButton 表示するならtrue
     */
    public static void setShowZoomButton(Context c, boolean showButton) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_KEY_SHOW_ZOOM_BUTTON, showButton);
        editor.commit();
    }

    /**
     * 起動時番組表を表示する.
     *
     * @param c     Context
     * @param value 表示するならtrue
     */
    public static void setShowProgramListOnStart(Context c, boolean value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_KEY_SHOW_PROGRAM_LIST_ON_START, value);
        editor.commit();
    }

    public static boolean getShowProgramListOnStart(Context c) {
        // Defaults to false when nothing has been stored.
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(PREF_KEY_SHOW_PROGRAM_LIST_ON_START, false);
    }

    /**
     * 番組説明を表示しないか.
     *
     * @param c Context
     * @return 表示しないならtrue
     */
    public static boolean getHideProgramDescription(Context c) {
        // Defaults to false, so descriptions count as shown until true is stored.
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(PREF_KEY_HIDE_PROGRAM_DESCRIPTION, false);
    }

    /**
     * 番組説明を表示しない.
     *
     * @param c     Context
     * @param value trueなら表示しない
     */
    public static void setHideProgramDescription(Context c, boolean value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_KEY_HIDE_PROGRAM_DESCRIPTION, value);
        editor.commit();
    }

    /**
     * 自動更新アラームでエラーが発生したかどうか.
     *
     * @param c       Context
     * @param success エラーが発生したならtrue
     */
    public static void setErrorAtLastAutoAlarmUpdate(Context c, boolean success) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        // Stores whatever the success argument holds; per the javadoc, true records that an error
        // occurred.
        editor.putBoolean(PREF_KEY_ERROR_AT_LAST_AUTO_ALARM_UPDATE, success);
        editor.commit();
    }

    /**
     * Sync成功しましたかどうか
     *
     * @param c       Context
     * @param success boolean
     */
    public static void setSyncSuccess(Context c, boolean success) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        // Stores a boolean under "prefKeySynSucces"; any reader must call getBoolean with that
        // exact string.
        editor.putBoolean(PREF_KEY_SYNC_SUCCESS, success);
        editor.commit();
    }

    /**
     * アラーム通知のリスト.
     *
     * @param c    Context
     * @param list アラーム時間のリスト
     */
    public static void setAlarmBeforeStart(Context c, int[] list) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        // Joins the values with commas, for example {5, 30} becomes "5,30". A null array stores
        // "", which getAlarmBeforeStart turns into an empty array rather than its default.
        StringBuffer buffer = new StringBuffer();
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                if (i > 0) {
                    buffer.append(",");
                }
                buffer.append(list[i]);
            }
        }
        // As in setLastSelectedGenreIds, removing and then putting on the same Editor leaves the
        // new string stored, because puts are applied after removals.
        editor.remove(PREF_KEY_ALARM_BEFORE_START);
        editor.putString(PREF_KEY_ALARM_BEFORE_START, buffer.toString());
        editor.commit();
    }

    public static int[] getAlarmBeforeStart(Context c) {
        int[] ids;
        // An absent key yields the default "5,30", parsed to {5, 30}; tokens that make
        // Integer.valueOf throw are dropped.
        String tmp = PreferenceManager.getDefaultSharedPreferences(c).getString(PREF_KEY_ALARM_BEFORE_START, "5,30");
        String[] strings = tmp.split(",");
        ArrayList<Integer> lst = new ArrayList<Integer>(strings.length);
        for (int i = 0; i < strings.length; i++) {
            try {
                Integer d = Integer.valueOf(strings[i]);
                lst.add(d);
            } catch (NumberFormatException e) {

            }
        }

        // Copies the boxed list into a primitive array sized to the tokens that parsed, so the
        // result can be shorter than the token count: "5,x,30" gives {5, 30}.
        ids = new int[lst.size()];
        for (int i = 0; i < lst.size(); i++) {
            ids[i] = lst.get(i);
        }
        return ids;
    }

    /**
     * 曜日非表示のリスト.
     *
     * @param c    Context
     * @param list int[]
     */
    public static void setDayNotAlarm(Context c, int[] list) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        StringBuffer buffer = new StringBuffer();
        // The array's length is read directly, so list must not be null. An empty array stores "",
        // which getDayNotAlarm reads back as an empty array.
        if (list.length > 0) {
            for (int i = 0; i < list.length; i++) {
                if (i > 0) {
                    buffer.append(",");
                }
                buffer.append(list[i]);
            }
        }
        editor.remove(PREF_KEY_DAY_NOT_ALARM);
        editor.putString(PREF_KEY_DAY_NOT_ALARM, buffer.toString());
        editor.commit();
    }

    public static int[] getDayNotAlarm(Context c) {
        int[] ids;
        // The default is "", which splits to a single empty token that fails to parse, so an unset
        // key gives a zero-length array.
        String tmp = PreferenceManager.getDefaultSharedPreferences(c).getString(PREF_KEY_DAY_NOT_ALARM, "");
        String[] strings = tmp.split(",");
        ArrayList<Integer> lst = new ArrayList<Integer>(strings.length);
        for (int i = 0; i < strings.length; i++) {
            try {
                Integer d = Integer.valueOf(strings[i]);
                lst.add(d);
            } catch (NumberFormatException e) {

            }
        }

        ids = new int[lst.size()];
        for (int i = 0; i < lst.size(); i++) {
            ids[i] = lst.get(i);
        }
        return ids;
    }

    /**
     * コンテンツ種別（View詳細）
     *
     * @param c    Context
     * @param list String[]
     */
    public static void setListWaveFull(Context c, String[] list) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        StringBuffer buffer = new StringBuffer();
        // list must be non-null. Elements are joined exactly as given, so an element that itself
        // contains a comma would come back as two entries if the string is split on commas, and a
        // null element is written as the text "null".
        for (int i = 0; i < list.length; i++) {
            if (i > 0) {
                buffer.append(",");
            }
            buffer.append(list[i]);
        }
        editor.remove(PREF_KEY_LIST_WAVE_FULL);
        editor.putString(PREF_KEY_LIST_WAVE_FULL, buffer.toString());
        editor.commit();
    }

    /**
     * コンテンツ種別（一覧）
     *
     * @param c    Context
     * @param list String[]
     */
    public static void setListWaveShort(Context c, String[] list) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        StringBuffer buffer = new StringBuffer();
        // getListWaveShort splits this string on commas, so an element that contains a comma comes
        // back as two labels. Trailing empty elements disappear because split drops trailing empty
        // tokens: {"A", ""} stores "A," and reads back as {"A"}.
        for (int i = 0; i < list.length; i++) {
            if (i > 0) {
                buffer.append(",");
            }
            buffer.append(list[i]);
        }
        editor.remove(PREF_KEY_LIST_WAVE_SHORT);
        editor.putString(PREF_KEY_LIST_WAVE_SHORT, buffer.toString());
        editor.commit();
    }

    public static String[] getListWaveShort(Context c) {
        String[] ids;
        String tmp = PreferenceManager.getDefaultSharedPreferences(c).getString(PREF_KEY_LIST_WAVE_SHORT, "");
        // A stored non-empty string is used; an absent key or a stored "" falls through to the
        // resource array instead.
        if ((tmp != null) && (tmp.length() > 0)) {
            // Splits the stored string on commas, so "A,B" gives {"A", "B"} with no trimming of
            // spaces.
            ids = PreferenceManager.getDefaultSharedPreferences(c).getString(PREF_KEY_LIST_WAVE_SHORT, "").split(",");
        } else {
            // Falls back to the labels in the wave_labels string-array resource, so an empty
            // stored value never yields an empty result as long as that resource has entries.
            ids = c.getResources().getStringArray(R.array.wave_labels);
        }
        return ids;
    }

    /**
     * イントロダイアログを表示したかどうか.
     *
     * @param c       Context
     * @param version バージョン
     * @return まだ表示していないならtrue
     */
    public static boolean isDialogTutorialShown(Context c, int version) {
        // The key is the prefix followed by the version number, so version 3 reads "dialog_tut3".
        // Each version therefore has its own flag, and a version number not yet passed to
        // setDialogTutorialShown reports true, meaning not yet shown.
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(PREF_KEY_DIALOG_TUTORIAL_SHOWN + version, true);
    }

    /**
     * イントロダイアログを表示済みにする.
     *
     * @param c       Context
     * @param version バージョン
     */
    public static void setDialogTutorialShown(Context c, int version) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        // Writes false under the versioned key, which is how the getter learns that the dialog was
        // shown; both methods must be given the same version for the flag to match.
        editor.putBoolean(PREF_KEY_DIALOG_TUTORIAL_SHOWN + version, false);
        editor.commit();
    }

    /**
     * アラームの通知音を鳴らす.
     *
     * @param c Context
     * @return true=アラームの通知音を鳴らす
     */
    public static boolean getEnableAlarmSound(Context c) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        // The alarm sound is reported as off until it is enabled.
        return preferences.getBoolean(PREF_KEY_ENABLE_ALARM_SOUND, false);
    }

    /**
     * アラームの通知音を鳴らす.
     *
     * @param c  Context
     * @param le true = アラームの通知音を鳴らす
     */
    public static void setEnableAlarmSound(Context c, boolean le) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_KEY_ENABLE_ALARM_SOUND, le);
        editor.commit();
    }

    /**
     * アラームの通知音 通常モード時の音量設定
     *
     * @param c 指定Context
     * @return 音量設定
     */
    public static int getAlarmModeOnDefault(Context c) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        return preferences.getInt(PREF_KEY_ALARM_MODE_ON_DEFAULT, 1);
    }

    /**
     * アラームの通知音 通常モード時の音量設定
     *
     * @param c    指定Context
     * @param vlue 音量値
     */
    public static void setAlarmModeOnDefault(Context c, int vlue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_KEY_ALARM_MODE_ON_DEFAULT, vlue);
        editor.commit();
    }

    /**
     * アラームの通知音 マナーモード時の音量設定
     *
     * @param c 指定Context
     * @return 音量設定
     */
    public static int getAlarmModeOnMannerMode(Context c) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        return preferences.getInt(PREF_KEY_ALARM_MODE_ON_MANNERMODE, 2);
    }

    /**
     * アラームの通知音 マナーモード時の音量設定
     *
     * @param c    指定Context
     * @param vlue 音量値
     */
    public static void setAlarmModeOnMannerMode(Context c, int vlue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_KEY_ALARM_MODE_ON_MANNERMODE, vlue);
        editor.commit();
    }

    /**
     * アラームの通知音 着信中時の音量設定
     *
     * @param c 指定Context
     * @return 音量設定
     */
    public static int getAlarmModeOnCall(Context c) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        return preferences.getInt(PREF_KEY_ALARM_MODE_ON_CALL, 4);
    }

    /**
     * アラームの通知音 着信中時の音量設定
     *
     * @param c    指定Context
     * @param vlue 音量値
     */
    public static void setAlarmModeOnCall(Context c, int vlue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_KEY_ALARM_MODE_ON_CALL, vlue);
        editor.commit();
    }

    /**
     * アラームの通知音パターンを返す.
     *
     * @param c Context
     * @return 設定されていないならnull
     */
    public static String getAlarmSoundUri(Context c) {
        // Unlike the other string getters, the default here is null, so callers must handle the
        // case where no sound URI has been stored.
        return PreferenceManager.getDefaultSharedPreferences(c).getString(PREF_KEY_ALARM_SOUND_URI, null);
    }

    /**
     * アラームの通知音パターンを設定する.
     *
     * @param c   Context
     * @param uri uri
     */
    public static void setAlarmSoundUri(Context c, String uri) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_KEY_ALARM_SOUND_URI, uri);
        editor.commit();
    }

    /**
     * 設定する音量順序を返す
     *
     * @param c 指定のContext
     * @return 設定する音量順序
     */
    public static int getAlarmSoundVolume(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getInt(PREF_KEY_ALARM_VOLUME, 0);
    }

    /**
     * 設定する音量順序
     *
     * @param c      指定のContext
     * @param volume 設定する音量順序
     */
    public static void setAlarmSoundVolume(Context c, int volume) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_KEY_ALARM_VOLUME, volume);
        editor.commit();
    }

    /**
     * バイブレーションパターン順序を返す
     *
     * @param c 指定のContext
     * @return バイブレーション順序
     */
    public static int getAlarmVibrationPattern(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getInt(PREF_KEY_ALARM_VIBRATION_PATTERN, 0);
    }

    /**
     * 設定するバイブレーションパターン順序
     *
     * @param c      指定のContext
     * @param setion 位置
     */
    public static void setAlarmVibrationPattern(Context c, int setion) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_KEY_ALARM_VIBRATION_PATTERN, setion);
        editor.commit();
    }

    /**
     * アラームの設定色を返す
     *
     * @param c 該当のContext
     * @return アラームの設定色
     */
    public static int getAlarmLedColor(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getInt(PREF_KEY_ALARM_LED_COLOR, 0);
    }

    /**
     * アラームの設定色
     *
     * @param c       該当のContext
     * @param section 設定位置
     */
    public static void setAlarmLedColor(Context c, int section) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_KEY_ALARM_LED_COLOR, section);
        editor.commit();
    }

    /**
     * アラームの設定パターン
     *
     * @param c Context
     * @return アラームの設定パターン
     */
    public static int getAlarmLedPattern(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getInt(PREF_KEY_ALARM_LED_PATTERN, 0);
    }

    /**
     * アラームの設定パターン
     *
     * @param c       該当のContext
     * @param section 設定位置
     */
    public static void setAlarmLedPattern(Context c, int section) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_KEY_ALARM_LED_PATTERN, section);
        editor.commit();
    }

    /**
     * LEDを設定するか設定しませんか.
     *
     * @param c Context
     * @return 設定するならtrue
     */
    public static boolean getEnableAlarmLed(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(PREF_KEY_ENABLE_ALARM_LED, false);
    }

    /**
     * LEDを設定します.
     *
     * @param c       Context
     * @param section 設定するならtrue
     */
    public static void setEnableAlarmLed(Context c, boolean section) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_KEY_ENABLE_ALARM_LED, section);
        editor.commit();
    }

    /**
     * Stores the int under "TVTouchWatiTime"; getTouchWaitTime returns 100 when nothing has been
     * written.
     */
    public static void setTouchWaitTime(Context c, int value) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor e = p.edit();
        e.putInt(PREF_KEY_TOUCH_WAIT_TIME, value);
        e.commit();
    }

    public static int getTouchWaitTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_KEY_TOUCH_WAIT_TIME, 100);
    }

    /**
     * Font size, row height and column width IDs all default to 2 and are stored as ints under
     * separate keys.
     */
    public static int getProgramListFontSizeId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_KEY_PROGRAM_LIST_FONT_SIZE_ID, 2);
    }

    public static void setProgramListFontSizeId(Context c, int value) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor e = p.edit();
        e.putInt(PREF_KEY_PROGRAM_LIST_FONT_SIZE_ID, value);
        e.commit();
    }

    public static int getProgramListColumnHeightId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_KEY_PROGRAM_LIST_COLUMN_HEIGHT_ID, 2);
    }

    public static void setProgramListColumnHeightId(Context c, int value) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor e = p.edit();
        e.putInt(PREF_KEY_PROGRAM_LIST_COLUMN_HEIGHT_ID, value);
        e.commit();
    }

    public static int getProgramListColumnWidthId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_KEY_PROGRAM_LIST_COLUMN_WIDTH_ID, 2);
    }

    public static void setProgramListColumnWidthId(Context c, int value) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor e = p.edit();
        e.putInt(PREF_KEY_PROGRAM_LIST_COLUMN_WIDTH_ID, value);
        e.commit();
    }

    public static int getMyAreaLastSelectedSourceAreaSelectorId(Context context) {
        // Returns 17 when no source area selector has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_KEY_MY_AREA_LAST_SELECTED_SOURCE_AREA_SELECTOR_ID, 17);
    }

    public static void setMyAreaLastSelectedSourceAreaSelectorId(Context c, int value) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor e = p.edit();
        e.putInt(PREF_KEY_MY_AREA_LAST_SELECTED_SOURCE_AREA_SELECTOR_ID, value);
        e.commit();
    }

    public static int getMyAreaLastSelectedSourceBCSSelectorId(Context context) {
        // Returns 1 when no BCS selector has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_KEY_MY_AREA_LAST_SELECTED_SOURCE_BCS_SELECTOR_ID, 1);
    }

    public static void setMyAreaLastSelectedSourceBCSSelectorId(Context c, int value) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor e = p.edit();
        e.putInt(PREF_KEY_MY_AREA_LAST_SELECTED_SOURCE_BCS_SELECTOR_ID, value);
        e.commit();
    }

    public static boolean getLastSearchParamLand(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(PREF_KEY_LAST_SEARCH_PARAM_LAND, true);
    }

    public static void setLastSearchParamLand(Context c, boolean value) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor e = p.edit();
        e.putBoolean(PREF_KEY_LAST_SEARCH_PARAM_LAND, value);
        e.commit();
    }

    public static boolean getLastSearchParamBS(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(PREF_KEY_LAST_SEARCH_PARAM_BS, true);
    }

    public static void setLastSearchParamBS(Context c, boolean value) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor e = p.edit();
        e.putBoolean(PREF_KEY_LAST_SEARCH_PARAM_BS, value);
        e.commit();
    }

    public static boolean getLastSearchParamBS2(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(PREF_KEY_LAST_SEARCH_PARAM_BS2, true);
    }

    public static void setLastSearchParamBS2(Context c, boolean value) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor e = p.edit();
        e.putBoolean(PREF_KEY_LAST_SEARCH_PARAM_BS2, value);
        e.commit();
    }

    public static boolean getLastSearchParamBS3(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(PREF_KEY_LAST_SEARCH_PARAM_BS3, true);
    }

    public static void setLastSearchParamBS3(Context c, boolean value) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor e = p.edit();
        e.putBoolean(PREF_KEY_LAST_SEARCH_PARAM_BS3, value);
        e.commit();
    }

    public static boolean getLastSearchParamBS4(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(PREF_KEY_LAST_SEARCH_PARAM_BS4, true);
    }

    public static void setLastSearchParamBS4(Context c, boolean value) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor e = p.edit();
        e.putBoolean(PREF_KEY_LAST_SEARCH_PARAM_BS4, value);
        e.commit();
    }

    public static boolean getLastSearchParamCS(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(PREF_KEY_LAST_SEARCH_PARAM_CS, true);
    }

    public static void setLastSearchParamCS(Context c, boolean value) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor e = p.edit();
        e.putBoolean(PREF_KEY_LAST_SEARCH_PARAM_CS, value);
        e.commit();
    }

    /**
     * Overwrites the stored count with cnt; this class does no arithmetic on it.
     */
    public static void setNumOpenApp(Context c, int cnt) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor e = p.edit();
        e.putInt(PREF_KEY_NUMBER_OPEN_APP, cnt);
        e.commit();
    }

    public static int getEnqueteSuccess(Context context) {
        // Returns 0 when nothing has been stored under the enquete key.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_KEY_ENQUETE_SUCCESS, 0);
    }

    /**
     * Stores the string verbatim without validation; getListAreaId returns exactly what was
     * stored.
     */
    public static void setListAreaId(Context c, String areaId) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor e = p.edit();
        e.putString(PREF_KEY_LIST_AREA_ID, areaId);
        e.commit();
    }

    public static String getListAreaId(Context c) {
        // Returns the raw comma-joined string, or "0,1,2" when unset; parseIdList turns that
        // default into [0, 1, 2].
        return PreferenceManager.getDefaultSharedPreferences(c).getString(PREF_KEY_LIST_AREA_ID, "0,1,2");
    }

    public static void setListAreaIdOld(Context c, String areaId) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor e = p.edit();
        e.putString(PREF_KEY_LIST_AREA_ID_OLD, areaId);
        e.commit();
    }

    public static String getListAreaIdOld(Context c) {
        // Returns "" when unset, which parseIdList turns into an empty list.
        return PreferenceManager.getDefaultSharedPreferences(c).getString(PREF_KEY_LIST_AREA_ID_OLD, "");
    }

    /**
     * Background display in the list and in search are separate booleans; both read as false when
     * unset.
     */
    public static void setDisplayBgInList(Context c, boolean isDisplay) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor e = p.edit();
        e.putBoolean(PREF_KEY_DISPLAY_BG_LIST, isDisplay);
        e.commit();
    }

    public static boolean getDisplayBgInList(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(PREF_KEY_DISPLAY_BG_LIST, false);
    }

    public static void setDisplayBgInSearch(Context c, boolean isDisplay) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor e = p.edit();
        e.putBoolean(PREF_KEY_DISPLAY_BG_SEARCH, isDisplay);
        e.commit();
    }

    public static boolean getDisplayBgInSearch(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(PREF_KEY_DISPLAY_BG_SEARCH, false);
    }

    public static String getSettingNotification(Context c) {
        // Returns "" when nothing has been stored.
        return PreferenceManager.getDefaultSharedPreferences(c).getString(PREF_KEY_SETTING_NOTIFICATION, "");
    }

    /**
     * Stores the maximum as given, with no range check here; getMaxMyProgram returns 3 when
     * nothing has been stored.
     */
    public static void setMaxMyProgram(Context c, int maxProgram) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor e = p.edit();
        e.putInt(PREF_KEY_MAX_MYPROGRAM, maxProgram);
        e.commit();
    }

    public static int getMaxMyProgram(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getInt(PREF_KEY_MAX_MYPROGRAM, 3);
    }

    public static String getDefaultGenreColor(Context c) {
        // Returns "#808080" when no default color has been stored.
        return PreferenceManager.getDefaultSharedPreferences(c).getString(PREF_KEY_GENRE_COLOR_DEFAULT, "#808080");
    }

    /**
     * Joins with commas and no spaces; null or empty input gives "". For the same list it gives
     * the same output as toCsvIds and toCsvString: [2, 7] becomes "2,7".
     */
    public static String toCsv(ArrayList<Integer> ids) {
        StringBuffer buffer = new StringBuffer();
        if (ids != null) {
            for (int i = 0; i < ids.size(); i++) {
                if (i > 0) {
                    buffer.append(",");
                }
                buffer.append(ids.get(i));
            }
        }
        return buffer.toString();
    }

    /**
     * 0 を取り除いてからカンマ区切りにする. 渡されたリストからも 0 が削除される.
     */
    public static String toCsvStringWithoutZero(ArrayList<Integer> ids) {
        StringBuffer buffer = new StringBuffer();
        if (ids != null) {
            // Changes the caller's list as well as building the string. Only the first 0 is
            // removed: [0, 3, 0, 5] becomes [3, 0, 5] and the method returns "3,0,5".
            if (ids.contains(0)) {
                // Integer.valueOf selects remove(Object). A plain int 0 would call remove(int) and
                // delete the element at index 0 instead.
                ids.remove(Integer.valueOf(0));
            }
            for (int i = 0; i < ids.size(); i++) {
                if (i > 0) {
                    buffer.append(",");
                }
                buffer.append(ids.get(i));
            }
        }
        return buffer.toString();
    }

    /**
     * Same comma join as toCsv; a null list returns "" rather than null.
     */
    public static String toCsvIds(ArrayList<Integer> ids) {
        StringBuffer buffer = new StringBuffer();
        if (ids != null) {
            for (int i = 0; i < ids.size(); i++) {
                if (i > 0) {
                    buffer.append(",");
                }
                buffer.append(ids.get(i));
            }
        }
        return buffer.toString();
    }

    public static String toCsvString(ArrayList<Integer> ids) {
        StringBuffer buffer = new StringBuffer();
        if (ids != null) {
            for (int i = 0; i < ids.size(); i++) {
                if (i > 0) {
                    buffer.append(",");
                }
                buffer.append(ids.get(i));
            }
        }
        return buffer.toString();
    }

    /**
     * Stores the first time-range string verbatim; the three slots are read and written
     * independently.
     */
    public static void setTimeRange1(Context c, String value) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor e = p.edit();
        e.putString(PREF_KEY_EXCLUDE_TIME_RANGE_1, value);
        e.commit();
    }

    public static void setTimeRange2(Context c, String value) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor e = p.edit();
        e.putString(PREF_KEY_EXCLUDE_TIME_RANGE_2, value);
        e.commit();
    }

    public static void setTimeRange3(Context c, String value) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor e = p.edit();
        e.putString(PREF_KEY_EXCLUDE_TIME_RANGE_3, value);
        e.commit();
    }

    /**
     * Each time-range getter returns "" when its slot has not been written.
     */
    public static String getTimeRange1(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getString(PREF_KEY_EXCLUDE_TIME_RANGE_1, "");
    }

    public static String getTimeRange2(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getString(PREF_KEY_EXCLUDE_TIME_RANGE_2, "");
    }

    public static String getTimeRange3(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getString(PREF_KEY_EXCLUDE_TIME_RANGE_3, "");
    }

    public static ArrayList<Integer> parseGenreIds(String strGenreIds) {
        ArrayList<Integer> ids;
        // Starts from the 16-ID default 0 to 15, which is used only when the input is null or
        // empty. A non-empty input whose tokens all fail to parse, such as "x", returns an empty
        // list rather than the default.
        String tmp = "0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15";
        if (strGenreIds != null && strGenreIds.length() != 0) {
            tmp = strGenreIds;
        }
        String[] strings = tmp.split(",");
        ids = new ArrayList<Integer>(strings.length);
        if (tmp != null) {
            for (int i = 0; i < strings.length; i++) {
                try {
                    // Tokens that fail are skipped one by one: "2,a,5" gives [2, 5].
                    Integer d = Integer.valueOf(strings[i]);
                    ids.add(d);
                } catch (NumberFormatException e) {

                }
            }
        }
        return ids;
    }

    public static ArrayList<Integer> parseIdList(String strIds) {
        ArrayList<Integer> ids;
        // Null or empty input returns a new, modifiable empty list instead of any default.
        if (strIds == null || strIds.length() == 0) {
            ids = new ArrayList<Integer>();
        } else {
            // Splits on commas; "4,,6" yields the tokens "4", "" and "6", and the empty token
            // fails to parse and is skipped, giving [4, 6].
            String[] strings = strIds.split(",");
            ids = new ArrayList<Integer>(strings.length);
            if (strIds != null) {
                for (int i = 0; i < strings.length; i++) {
                    try {
                        Integer d = Integer.valueOf(strings[i]);
                        ids.add(d);
                    } catch (NumberFormatException e) {

                    }
                }
            }
        }
        return ids;
    }

    public static ArrayList<Integer> parseConditionIds(String strConditionIds) {
        ArrayList<Integer> ids;
        // Uses "1,2,3" when the input is null or empty, the same default as
        // getLastSelectedConditionIds.
        String tmp = "1,2,3";
        if (strConditionIds != null && strConditionIds.length() != 0) {
            tmp = strConditionIds;
        }
        String[] strings = tmp.split(",");
        ids = new ArrayList<Integer>(strings.length);
        if (tmp != null) {
            for (int i = 0; i < strings.length; i++) {
                try {
                    Integer d = Integer.valueOf(strings[i]);
                    ids.add(d);
                } catch (NumberFormatException e) {

                }
            }
            // After parsing, one 0 is removed by value (the first occurrence only): "0,2" gives
            // [2], and "0" gives an empty list rather than the default.
            if (ids.contains(0)) {
                ids.remove(Integer.valueOf(0));
            }
        }
        return ids;
    }

    public static void setPullWaitTime(Context c, int value) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor e = p.edit();
        e.putInt(PREF_KEY_PULL_WATI_TIME, value);
        e.commit();
    }

    public static int getPullWaitTime(Context c) {
        // Returns 500 when nothing has been stored.
        return PreferenceManager.getDefaultSharedPreferences(c).getInt(PREF_KEY_PULL_WATI_TIME, 500);
    }

    /**
     * Overwrites the start value; getStartApp returns 0 until it is written.
     */
    public static void setStartApp(Context c, int value) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor e = p.edit();
        e.putInt(PREF_KEY_START_APP, value);
        e.commit();
    }

    public static int getStartApp(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getInt(PREF_KEY_START_APP, 0);
    }

    /**
     * Once false is stored, getFirstTimeUseMySchedule reports false. It returns true only while
     * the key is absent or holds true.
     */
    public static void setFirstTimeUseMySchedule(Context c, boolean value) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor e = p.edit();
        e.putBoolean(PREF_KEY_FIRST_TIME_USE_SCHEDULE, value);
        e.commit();
    }

    public static boolean getFirstTimeUseMySchedule(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(PREF_KEY_FIRST_TIME_USE_SCHEDULE, true);
    }

    /**
     * Stores the flag under "prefKeyNeedShowRatePopup", to be read back with getBoolean on that
     * exact key.
     */
    public static void setNeedShowRatePopup(Context c, boolean value) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor e = p.edit();
        e.putBoolean(PREF_KEY_NEED_SHOW_RATE_POPUP, value);
        e.commit();
    }

    /**
     * Hiện thị thông báo hay không.
     *
     * @param c     Context
     * @param value Hiện thị thông báo hay không
     */
    public static void setShowAlarmAll(Context c, boolean value) {
        // Stores the show-all flag; getShowAlarmAll reads it back with a default of true.
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor e = p.edit();
        e.putBoolean(PREF_KEY_SHOW_ALARM_ALL, value);
        e.commit();
    }

    public static boolean getShowAlarmAll(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(PREF_KEY_SHOW_ALARM_ALL, true);
    }

    /**
     * Widget 2*4
     *
     * @param c     Context
     * @param value boolean
     */
    public static void setShowGuideWidget24(Context c, boolean value) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor e = p.edit();
        e.putBoolean(PREF_KEY_SHOW_GUIDE_WIDGET_24, value);
        e.commit();
    }

    /**
     * Widget 2*2
     *
     * @param c     Context
     * @param value boolean
     */
    public static void setShowGuideWidget22(Context c, boolean value) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor e = p.edit();
        e.putBoolean(PREF_KEY_SHOW_GUIDE_WIDGET_22, value);
        e.commit();
    }

    /**
     * Widget 4*4
     *
     * @param c     Context
     * @param value boolean
     */
    public static void setShowGuideWidget44(Context c, boolean value) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor e = p.edit();
        e.putBoolean(PREF_KEY_SHOW_GUIDE_WIDGET_44, value);
        e.commit();
    }

    /**
     * Widget 4*2
     *
     * @param c     Context
     * @param value boolean
     */
    public static void setShowGuideWidget42(Context c, boolean value) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor e = p.edit();
        e.putBoolean(PREF_KEY_SHOW_GUIDE_WIDGET_42, value);
        e.commit();
    }

    /**
     * Overwrites the add-alarm counter; getCountTimeShowAdAddAlarm returns 1 if it was never
     * written.
     */
    public static void setCountTimeShowAdAddAlarm(Context c, int value) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor e = p.edit();
        e.putInt(PREF_KEY_COUNT_TIME_SHOW_AD_ADD_ALARM, value);
        e.commit();
    }

    public static int getCountTimeShowAdAddAlarm(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getInt(PREF_KEY_COUNT_TIME_SHOW_AD_ADD_ALARM, 1);
    }

    public static void setCountTimeShowAd(Context c, int value) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor e = p.edit();
        // The launch counter AppMainTabActivity reads under PREF_KEY_COUNT_TIME_SHOW_AD.
        e.putInt(PREF_KEY_COUNT_TIME_SHOW_AD, value);
        e.commit();
    }

    /**
     * Writes the same key as setCountTimeShowAd, so the two setters can be used in place of each
     * other and the later commit wins.
     */
    public static void setCountTimeShowAdGeneral(Context c, int value) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor e = p.edit();
        e.putInt(PREF_KEY_COUNT_TIME_SHOW_AD, value);
        e.commit();
    }

    /**
     * The key is read as an int, so storing another type under it would make getInt throw
     * ClassCastException.
     */
    public static int getTimeShowAdAddKey(Context c) {
        // When the key is unset, this falls back to AppConstants.DEFAULT_AD_INTERVAL.
        return PreferenceManager.getDefaultSharedPreferences(c).getInt(PREF_KEY_TIME_SHOW_AD_ADD_KEY, AppConstants.DEFAULT_AD_INTERVAL);
    }

    public static String getUpdateGenreList(Context c) {
        // Returns "" when no genre list update string has been stored.
        return PreferenceManager.getDefaultSharedPreferences(c).getString(PREF_KEY_UPDATE_GENRE_LIST, "");
    }
}
