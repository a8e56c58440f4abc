package tv.calleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import tv.belteren.AppController;
import tv.belteren.AppTestSupport;
import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.model.TvAlarmItem;
import vn.dralevia.android.tv.model.TvAlarmStorage;

/** Alarm notifications: NotifierService's schedule and alert, AlarmPlayerService, as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class AlarmNotificationTest {
    private AppController app;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        app = (AppController) RuntimeEnvironment.getApplication();
        // Launched just now (SplashScreen stamps this), so no automatic-alarm top-up is due.
        AppPreferences.setAlarmBeforeStart(app, new int[] {5});
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("TVLastAutoAlarmUpdateTime", System.currentTimeMillis()).commit();
        // A device has ringtones: any sound source plays for two seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** Stores a manual alarm for a program starting the given minutes from now, as the guide does. */
    private TvAlarmItem storeAlarm(String title, int minutes) throws Exception {
        TvAlarmItem item = new TvAlarmItem();
        item.stationId = 7;
        item.stationName = "VTV1";
        item.title = title;
        item.start = (System.currentTimeMillis() / 60000 + minutes) * 60000;
        item.end = item.start + 30 * 60000;
        new TvAlarmStorage(app, "manual").put(item);
        app.refreshAlarms(true);
        return item;
    }

    private List<ScheduledAlarm> notifierAlarms() {
        return Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
                .filter(a -> a.operation != null && NotifierService.class.getName().equals(
                        Shadows.shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
                .collect(Collectors.toList());
    }

    private List<Notification> posted(String title) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return Shadows.shadowOf(nm).getAllNotifications().stream()
                .filter(n -> title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))
                .collect(Collectors.toList());
    }

    @Test
    public void alarmIsScheduledAtStartLessLeadAndFiringNotifiesAndRings() throws Exception {
        AppPreferences.setEnableAlarmSound(app, true);
        AppPreferences.setAlarmModeOnDefault(app, 3);
        TvAlarmItem item = storeAlarm("Evening News", 10);

        assertTrue(AppTestSupport.runUntil(() -> notifierAlarms().size() == 1, 10000));
        ScheduledAlarm alarm = notifierAlarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(item.start - 5 * 60000, alarm.triggerAtTime);

        alarm.operation.send();
        assertTrue(AppTestSupport.runUntil(() -> posted("Evening News").size() == 1, 10000));
        String text = posted("Evening News").get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(text, text.startsWith("VTV1 "));
        // The player rings and vibrates (mode 3), then stops its service.
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(AppTestSupport.runUntil(() -> players.stream().anyMatch(ShadowMediaPlayer::isReallyPlaying), 10000));
        assertTrue(Shadows.shadowOf(vibrator).getPattern().length > 0);
        assertTrue(AppTestSupport.runUntil(() -> players.stream().allMatch(p -> p.getState() == ShadowMediaPlayer.State.END), 15000));
    }

    @Test
    public void deletingTheAlarmLeavesNoTrigger() throws Exception {
        TvAlarmItem item = storeAlarm("Evening News", 10);
        assertTrue(AppTestSupport.runUntil(() -> notifierAlarms().size() == 1, 10000));

        // As the alarm list deletes it: out of the store, then the alarms are refreshed.
        new TvAlarmStorage(app, "manual").remove(item);
        app.refreshAlarms(true);
        assertTrue(AppTestSupport.runUntil(() -> notifierAlarms().isEmpty(), 10000));
    }
}
