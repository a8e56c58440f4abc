/*
 * Checks that broadcasts, push messages and the launch start the right background work, judged
 * only by effects. These effects are AlarmManager alarms aimed at NotifierService, services
 * recorded as run by AppTestSupport, stored alarms, preferences, and requests recorded by the
 * local server. Each test starts the local server and sets a five-minute warning, so an alarm
 * stored for start S should be scheduled at S minus 300000 ms. launchedJustNow marks the automatic
 * refresh as just done so the hourly top-up is not due, while the top-up test backdates it by two
 * hours. Because the services finish asynchronously, assertions poll with runUntil up to a
 * timeout.
 */
package tv.calleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import com.ixletec.fragmenttabstudy.base.AppMainTabActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import localserver.LocalServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import tv.belteren.AppController;
import tv.belteren.AppTestSupport;
import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.common.DeviceUtils;
import vn.dralevia.android.tv.common.GenreDatabase;
import vn.dralevia.android.tv.common.TvListDatabase;
import vn.dralevia.android.tv.model.PgColorGene;
import vn.dralevia.android.tv.model.TvAlarmCondition;
import vn.dralevia.android.tv.model.TvAlarmConditionStorage;
import vn.dralevia.android.tv.model.TvAlarmItem;
import vn.dralevia.android.tv.model.TvAlarmStorage;
import vn.dralevia.android.tv.model.TvListWave;

/**
 * The background services as the app and the system start them: the alarm schedule restarted by
 * boot and update broadcasts, the automatic alarms refreshed by push and top-up, and the data
 * services of the launch.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest {
    /**
     * Cast to AppController so the in-memory alarm list can be read through getAlarms.
     */
    private AppController app;

    @Before
    public void setUp() throws Exception {
        app = (AppController) RuntimeEnvironment.getApplication();
        AppTestSupport.startServer();
        // Five minutes of warning; every expected trigger below is the start minus 5 * 60000.
        AppPreferences.setAlarmBeforeStart(app, new int[] {5});
    }

    private void launchedJustNow() {
        // commit writes synchronously, so the time is stored before any broadcast or service reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("TVLastAutoAlarmUpdateTime", System.currentTimeMillis()).commit();
    }

    private List<Long> notifierTriggers() {
        // Keeps only scheduled alarms whose intent targets NotifierService, so alarms from other
        // components do not count; alarms without a PendingIntent are skipped before they are
        // shadowed.
        return Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
                .filter(a -> a.operation != null && NotifierService.class.getName().equals(
                        Shadows.shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
                .map(a -> a.triggerAtTime).collect(Collectors.toList());
    }

    private boolean ran(Class<?> service) {
        // Matches by component class name among the intents AppTestSupport recorded as started
        // services.
        return AppTestSupport.servicesRun().stream()
                .anyMatch(i -> service.getName().equals(i.getComponent().getClassName()));
    }

    /** An alarm stored earlier (the schedule was lost with the reboot). */
    private TvAlarmItem storedAlarm() throws Exception {
        TvAlarmItem item = new TvAlarmItem();
        item.stationId = 7;
        item.stationName = "VTV1";
        item.title = "Evening News";
        // Rounds now down to a whole minute and adds ten, so the warning five minutes earlier is
        // still ahead: at 12:03:40 the start is 12:13:00 and the trigger 12:08:00.
        item.start = (System.currentTimeMillis() / 60000 + 10) * 60000;
        item.end = item.start + 30 * 60000;
        // Stored under the manual key only, not scheduled, as the state after a reboot would be.
        new TvAlarmStorage(app, "manual").put(item);
        return item;
    }

    /** A keyword condition for the automatic alarms, as the automatic-alarm tab saves it. */
    private void storeCondition() throws Exception {
        TvAlarmCondition condition = new TvAlarmCondition();
        condition.word = "Thời sự";
        condition.areaIds.add(1);
        // Saved before any service starts, so the first refresh already sees the keyword.
        new TvAlarmConditionStorage(app, "default").put(condition);
    }

    @Test
    public void bootSchedulesTheAlarmAgainAndRestartsTheWidgetUpdates() throws Exception {
        launchedJustNow();
        TvAlarmItem item = storedAlarm();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // All three must hold together within 10 s: the warning rescheduled from storage, the
        // widget updater run and the keyword sync run.
        assertTrue(AppTestSupport.runUntil(() -> notifierTriggers().contains(item.start - 5 * 60000)
                && ran(WidgetUpdaterService.class) && ran(SynKeywordAndMyBangumiService.class), 10000));
    }

    @Test
    public void replacingTheAppSchedulesTheAlarmAgain() throws Exception {
        launchedJustNow();
        TvAlarmItem item = storedAlarm();

        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // Package replacement must rebuild the schedule just as boot does; no services are checked
        // here.
        assertTrue(AppTestSupport.runUntil(() -> notifierTriggers().contains(item.start - 5 * 60000), 10000));
    }

    @Test
    public void pushMessageRefreshesTheAutomaticAlarmsSendingTheToken() throws Exception {
        launchedJustNow();
        storeCondition();
        // Firebase hands the token, then a push message, to the app's services.
        app.startService(new Intent(app, MyFirebaseInstanceIDService.class).putExtra("token", "token-42"));
        // The token service is started first so that the refresh prompted by the push can send the
        // token.
        app.startService(new Intent(app, MyFirebaseMessagingService.class).putExtra("push", "ok"));

        TvAlarmStorage auto = new TvAlarmStorage(app, "auto");
        assertTrue(AppTestSupport.runUntil(() -> {
            try {
                // Storage reads can throw while the services are still writing, so an exception
                // counts as not done yet; the stored automatic alarms and the app's list must both
                // be non-empty.
                return auto.getAll().length > 0 && app.getAlarms() != null && app.getAlarms().length > 0;
            } catch (Exception e) {
                return false;
            }
        }, 20000));
        for (TvAlarmItem item : auto.getAll()) {
            // Every automatic alarm must come from the stored condition, shown by its keyword in
            // the title.
            assertTrue(item.title, item.title.contains("Thời sự"));
        }
        List<Map<String, String>> posts = LocalServer.received("/search_new_post");
        // Only the latest search request is checked; its t parameter must carry the token handed
        // to the token service.
        assertEquals("token-42", posts.get(posts.size() - 1).get("t"));
    }

    @Test
    public void fewAlarmsLeftAndAnHourSinceTheLastRefreshTopsUpTheAutomaticAlarms() throws Exception {
        // Two hours back, well past the one hour the top-up waits since the last refresh.
        long longAgo = System.currentTimeMillis() - 2 * 60 * 60 * 1000L;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("TVLastAutoAlarmUpdateTime", longAgo).commit();
        storeCondition();
        storedAlarm();
        // With the refresh overdue and only one stored alarm, starting the notifier should top up
        // the automatic alarms.
        NotifierService.start2(app);

        TvAlarmStorage auto = new TvAlarmStorage(app, "auto");
        assertTrue(AppTestSupport.runUntil(() -> {
            try {
                return auto.getAll().length > 0;
            } catch (Exception e) {
                return false;
            }
        }, 40000));
        // The alarms must have come through AutoAlarmUpdateNewServiceOnce, not some other path.
        assertTrue(ran(AutoAlarmUpdateNewServiceOnce.class));
        // The refresh counts as the last one, so the next hour asks for none.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("TVLastAutoAlarmUpdateTime", 0) > longAgo);
    }

    @Test
    public void firstLaunchLoadsTheWavesTheAppSettingsAndTheGenreColours() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Each Robolectric test starts with empty preferences, so opening the splash screen runs
        // the first-launch loading.
        Robolectric.buildActivity(SplashScreen.class).setup();

        GenreDatabase genres = new GenreDatabase(app);
        // Waits for three signals: the first-use flag cleared, the ad timing stored and at least
        // one genre in the database.
        assertTrue(AppTestSupport.runUntil(() -> !prefs.getBoolean("prefKeyFirstTimeUseApp", true)
                && prefs.contains("prefKeyTimeShowAd") && genres.loadGenres().size() > 0, 15000));

        // Waves (init_wave): the database and the two label lists, in the server's order.
        ArrayList<TvListWave> waves = new TvListDatabase(app).loadAll();
        // The local server lists five waves; the first one's short and full labels are checked
        // below.
        assertEquals(5, waves.size());
        assertEquals("Hà Nội", waves.get(0).label);
        assertEquals("Hà Nội (mặt đất)", waves.get(0).full_label);
        // The short labels are kept in preferences in the same order the server sent them.
        assertEquals(Arrays.asList("Hà Nội", "TP.HCM", "BS/CS", "BS1", "CS"), Arrays.asList(AppPreferences.getListWaveShort(app)));

        // App settings: ad frequencies stored, ads stay on (no share reported), the device id sent.
        assertEquals(5, prefs.getInt("prefKeyTimeShowAd", 0));
        assertEquals(10, prefs.getInt("prefKeyNumberItemShowAd", 0));
        // adsRemoved and shareUrl are static fields filled from the settings response.
        assertFalse(AppMainTabActivity.adsRemoved);
        assertTrue(AppMainTabActivity.shareUrl.endsWith("/app/"));
        List<Map<String, String>> requests = LocalServer.received("/api/app_setting");
        // The latest settings request must carry this device's identifier.
        assertEquals(DeviceUtils.getDeviceIdentifier(app), requests.get(requests.size() - 1).get("device_id"));

        // Genre colours: the list kept for later, the default colour, the genres seeded once, all selected.
        assertTrue(prefs.getString("prefKeyUpdateGenreList", "").startsWith("["));
        assertEquals("#000000", prefs.getString("prefKeyDefaultGenreColor", ""));
        // Twelve genres are seeded with Tin tức first, and all twelve end up selected.
        List<PgColorGene> seeded = genres.loadGenres();
        assertEquals(12, seeded.size());
        assertEquals("Tin tức", seeded.get(0).getGene());
        assertEquals(12, AppPreferences.getLastSelectedGenreIds(app).size());
    }
}
