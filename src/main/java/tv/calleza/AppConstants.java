/*
 * Collects app-wide constants and small helpers: the Asia/Saigon time zone, an ISO-style date
 * format, intent action strings, area-id encoding, an hour-based slot, and numeric settings used
 * across the program.
 */
package tv.calleza;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import tv.belteren.R;

public class AppConstants {

    public static final TimeZone VIETNAM_TIME_ZONE = TimeZone.getTimeZone("Asia/Saigon");
    /**
     * The Z pattern letter writes and parses a numeric offset such as +0700, with no colon between
     * hours and minutes.
     */
    public static final SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", java.util.Locale.US);

    /**
     * Actions are prefixed with this class's package, so UPDATE_WIDGET_ACTION is
     * "tv.calleza.ACTION_UPDATE_WIDGET".
     */
    private static final String PACKAGE_NAME = AppConstants.class.getPackage().getName();

    public static final String SETUP_AUTO_ALARM_ACTION = PACKAGE_NAME + ".ACTION_SETUP_AUTO_ALARM";

    public static final String SETUP_ALARM_ACTION = PACKAGE_NAME + ".ACTION_SETUP_ALARM";

    public static final String CHANGE_REMOVE_AD_ACTION = PACKAGE_NAME + ".ACTION_CHANGE_REMOVE_AD";

    public static final String ALARM_ACTION = PACKAGE_NAME + ".ACTION_ALARM";

    static final String PLAY_ALARM_SOUND_ACTION = PACKAGE_NAME + ".ACTION_PLAY_ALARM_SOUND";

    static final String STOP_ALARM_SOUND_ACTION = PACKAGE_NAME + ".ACTION_STOP_ALARM_SOUND";

    public static final String UPDATE_WIDGET_ACTION = PACKAGE_NAME + ".ACTION_UPDATE_WIDGET";

    static final String WIDGET_ADDED_ACTION = PACKAGE_NAME + ".ACTION_WIDGET_ADDED";

    static final String WIDGET_DELETED_ACTION = PACKAGE_NAME + ".ACTION_WIDGET_DELETED";

    static final String VIEW_ACTION = PACKAGE_NAME + ".ACTION_VIEW";

    /**
     * Fills the #id# placeholder of the myarea_default_name string with a one-based number, so
     * areaId 0 becomes 1 and areaId 4 becomes 5.
     */
    public static final String getAreaDefaultName(Context context, int areaId) {
        return context.getString(R.string.myarea_default_name).replace("#id#", String.valueOf(areaId + 1));
    }
    /**
     * Undoes encodeAreaId: values of 1001 and above lose the offset, so 1004 gives 3, while
     * anything below 1001 is returned as is, so 5 stays 5. The round trip only holds for ids that
     * are zero or more.
     */
    public static final int decodeAreaId(int areaId) {
        if(areaId >= 1001) {
            areaId = areaId - 1001;
        }
        return areaId;
    }
    public static final int encodeAreaId(int areaId) {
        return areaId + 1001;
    }
    /**
     * Reads the hour in the Asia/Saigon zone rather than the device zone: 7 from 00:00 to 11:59, 8
     * from 12:00 onward.
     */
    public static final int getHourSlot() {
        return Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE).get(Calendar.HOUR_OF_DAY) < 12 ? 7 : 8;
    }


    public static int PULL_THRESHOLD_PX = 300;

    /**
     * Milliseconds the program grid's pull indicators take to slide back after the finger lifts.
     */
    public static final long PULL_RESET_DURATION = 200L;

    public static int SHORT_TIMEOUT_SECONDS = 120;

    public static int MAX_LIST_SIZE = 100;

    public static int GENE_ACTIVE = 1;

    public static int NONE_VALUE = 0;

    public static int DEFAULT_AD_INTERVAL = 5;

    public static int ZERO_OFFSET = 0;

    public static int ONE_OFFSET = 1;

    public static int TWO_OFFSET = 2;

    public static int THREE_OFFSET = 3;

    /**
     * Being above 1001, decodeAreaId treats this value as encoded and returns 8998 for it.
     */
    public static int ALL_AREAS_ID = 9999;

}
