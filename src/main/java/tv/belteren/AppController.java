/*
 * Application subclass that sets up process-wide state at startup and exposes it through a static
 * singleton. onCreate builds a TwitterAuthConfig from the key and secret fields, loads the genre
 * color list from GenreDatabase and registers one TvAlarmReceiver for boot, alarm and widget
 * actions. The alarms array is an in-memory cache. refreshAlarms rebuilds it from the auto, manual
 * and undef TvAlarmStorage stores, while addAlarm, removeAlarm and setAlarms edit or replace it
 * directly. refreshAlarms can also broadcast SETUP_ALARM_ACTION, which that same receiver listens
 * for, and start the widget update service.
 */
package tv.belteren;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;

import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.c;
import com.twitter.sdk.android.core.l;
import com.twitter.sdk.android.core.p;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TreeSet;

import tv.calleza.AppConstants;
import tv.calleza.TvAlarmReceiver;
import tv.calleza.WidgetUpdaterService;

import unnamed.ArrayUtils;

import vn.dralevia.android.tv.common.GenreDatabase;
import vn.dralevia.android.tv.model.PgColorGene;
import vn.dralevia.android.tv.model.TvAlarmItem;
import vn.dralevia.android.tv.model.TvAlarmStorage;

/** Mấy cái library khởi tạo và tạo instance ở đây
 *
 */
public class AppController extends MultiDexApplication {
    /**
     * Singleton
     */
    protected static AppController instance;

    /**
     * Thông tin kích thước màn hình
     */
    private DisplayMetrics displayMetrics = null;
    /**
     * Các màu đặc trưng với từng thể loại chương trình
     */
    private ArrayList<PgColorGene> colorGenes = new ArrayList<>();

    /**
     * Created in onCreate; reloadColorGenes creates it again if it is still null.
     */
    private GenreDatabase colorGeneLoader;

    /**
     * Cached alarm list, null until refreshAlarms, setAlarms or addAlarm assigns it; after
     * refreshAlarms it is in TreeSet order.
     */
    private TvAlarmItem[] alarms;
    /**
     * Written only through setManyAutoAlarms.
     */
    private boolean manyAutoAlarms = false;
    private String twitterApiKey = "YOUR_TWITTER_CONSUMER_KEY";
    private String twitterApiSecret = "YOUR_TWITTER_CONSUMER_SECRET";
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so the secondary dex files are installed before
        // any startup code needs classes from them.
        MultiDex.install(base);
    }
    public AppController() {
        // Sets the singleton as soon as the framework constructs the application, so getInstance
        // works before onCreate; onCreate assigns it again.
        instance = this;
    }

    public static synchronized AppController getInstance() {
        return instance;
    }

    public final ArrayList<PgColorGene> getColorGenes() {
        return colorGenes;
    }

    public final void refreshAlarms(Boolean refresh) {
        try {
                // The cutoff is now plus 10 seconds, so an alarm that already ended or ends within
                // the next 10 s is left out. E.g. now = 1,000,000 ms gives a cutoff of 1,010,000,
                // and an item ending at 1,005,000 is dropped.
                long currentTime = System.currentTimeMillis() + 10 * 1000l;
                TvAlarmStorage autoStorage = new TvAlarmStorage(AppController.this, "auto");
                TvAlarmStorage manualStorage = new TvAlarmStorage(AppController.this, "manual");
                ArrayList<TvAlarmItem> vUpdatingAlarms = new ArrayList<>();
                TvAlarmStorage undefStorage = new TvAlarmStorage(AppController.this, "undef");
                // All three stores are read before the undef store may be cleared below, so
                // undefItems keeps the earlier contents.
                TvAlarmItem[] undefItems = undefStorage.getAll();
                TvAlarmItem[] manualCrawledItems = manualStorage.getAll();
                TvAlarmItem[] autoCrawledItems = autoStorage.getAll();
            // combine all alarm
                TreeSet<TvAlarmItem> alarmItemSet = new TreeSet<TvAlarmItem>();
                // The TreeSet orders and merges items by TvAlarmItem's compareTo, so a manual and
                // an auto item that compare equal become one entry.
                for (TvAlarmItem tvAlarmItem : manualCrawledItems) {
                    if (tvAlarmItem.end >= currentTime)
                        alarmItemSet.add(tvAlarmItem);
                }
                for (TvAlarmItem tvAlarmItem : autoCrawledItems) {
                    if (tvAlarmItem.end >= currentTime)
                        alarmItemSet.add(tvAlarmItem);
                }

                // With no live manual or auto alarm, the undef store is emptied. undefItems was
                // read earlier, so the loop below still processes the previous undef entries and
                // can write them back.
                if (alarmItemSet.size() == 0) {
                    undefStorage = new TvAlarmStorage(AppController.this, "undef");
                    undefStorage.clear();
                }

                Calendar jpCal = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
                // getTimeInMillis is epoch milliseconds, so the time zone does not change this
                // value; it is the same instant as System.currentTimeMillis.
                Long jpCurrentTimeStamp = jpCal.getTimeInMillis();
            // trường hợp có lịch ở undef
                if (undefItems != null && undefItems.length > 0) {
                // check lịch ở undef với alarm item
                    for (TvAlarmItem item : undefItems) {
                        // Each undef item starts as checked and is reset to false only if a live
                        // alarm has the same station and start.
                        item.checked = true;
                        // Keeps undef items that end later than two hours (7,200,000 ms) before
                        // now. E.g. at 14:30 the limit is 12:30, so an item ending at 13:00 is
                        // kept and one ending at 12:00 is dropped.
                        if (item.end > jpCurrentTimeStamp - 7200000L) {
                            vUpdatingAlarms.add(item);
                        }
                        for (TvAlarmItem eachItem : alarmItemSet) {
                            if (eachItem.stationId != item.stationId)
                                continue;
                            if (eachItem.start != item.start)
                                continue;
                        // nếu có lịch trong undef trùng với manual nghĩa là lịch chưa bị undef rồi
                            alarmItemSet.remove(item);
                            // The remove drops whichever set element compares equal to the undef
                            // item, so a matched alarm does not reach the rebuilt array.
                            item.checked = false;
                            // Leaving the loop right after removing from alarmItemSet keeps the
                            // for-each iterator from throwing ConcurrentModificationException;
                            // only the first match counts.
                            break;
                        }
                    }
                    // Rewrites the undef store with only the items kept by the two-hour window,
                    // each with its updated checked flag. This runs only when the undef store had
                    // items.
                    undefStorage.putAllUpdate(vUpdatingAlarms);

                }
                TvAlarmItem[] alarmArr = new TvAlarmItem[alarmItemSet.size()];
                int i = 0;
                for (TvAlarmItem item : alarmItemSet) {
                    alarmArr[i++] = item;
                }

                // The cache is replaced only after the rebuild gets this far; an exception earlier
                // leaves the previous alarms in place.
                alarms = alarmArr;
                // refresh is a Boolean, so a null argument throws NullPointerException on
                // unboxing. The catch swallows it after alarms has been replaced, so no broadcast
                // or widget update happens.
                if (refresh == true){
                    // Received by the TvAlarmReceiver registered in onCreate, whose filter
                    // includes this action.
                    sendBroadcast(new Intent(AppConstants.SETUP_ALARM_ACTION));

                    WidgetUpdaterService.startUpdateService(getApplicationContext());
                }
        } catch (Throwable ignored) {}
    }

    /** Xóa một alarm
     * @param alarm xóa một alarm
     */
    public final void removeAlarm(TvAlarmItem alarm) {
        alarms = ArrayUtils.remove(alarms, alarm);
    }

    /** Thêm một alarm
     * @param alarm thêm một alarm
     */
    public final void addAlarm(TvAlarmItem alarm) {
        // Appends at the end: a 3-element array is copied to length 4 and the new alarm goes at
        // index 3. A null or empty cache becomes a one-element array.
        if (alarms != null && alarms.length > 0) {
            int i = alarms.length;
            alarms = Arrays.copyOf(alarms, i + 1);
            alarms[i] = alarm;
        } else {
            alarms = new TvAlarmItem[1];
            alarms[0] = alarm;
        }
    }

    /**
     * Set by AutoAlarmUpdateNewServiceOnce: true when its last update found more than ten
     * automatic alarms.
     */
    public final void setManyAutoAlarms(boolean many) {
        manyAutoAlarms = many;
    }

    public final void setAlarms(TvAlarmItem[] items) {
        alarms = items;
    }
    public final TvAlarmItem[] getAlarms() {
        return alarms;
    }

    /**
     * Đọc lại màu sắc từ cơ sở dữ liệu
     */
    public final void reloadColorGenes() {
        // onCreate normally sets colorGeneLoader; the else branch creates it if this runs while it
        // is still null.
        if (colorGeneLoader != null)
            colorGenes = colorGeneLoader.loadGenres();
        else {
            colorGeneLoader = new GenreDatabase(this);
            colorGenes = colorGeneLoader.loadGenres();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        l.a(new p.a(this).a(new c()).a(new TwitterAuthConfig(twitterApiKey, twitterApiSecret)).a().b());

        /** Đọc cơ sở dữ liệu màu sắc từ DB, đặt luôn ở đây
         * */
        colorGeneLoader = new GenreDatabase(this);
        // Loaded during startup, so once onCreate finishes getColorGenes returns the database list
        // instead of the empty initial list.
        colorGenes = colorGeneLoader.loadGenres();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.BOOT_COMPLETED");
        intentFilter.addAction(AppConstants.SETUP_ALARM_ACTION);
        intentFilter.addAction(AppConstants.ALARM_ACTION);
        intentFilter.addAction("tv.calleza.ACTION_UPDATE_WIDGET");
        intentFilter.addAction("tv.calleza.ACTION_WIDGET_ADDED");
        intentFilter.addAction("tv.calleza.ACTION_WIDGET_DELETED");
        // One receiver instance handles boot, alarm setup, alarm firing and the three widget
        // actions; this class registers it and never unregisters it.
        registerReceiver(new TvAlarmReceiver(), intentFilter);

    }
}
