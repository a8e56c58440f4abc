/*
 * Each test stores manual alarms with storeAlarm, calls refreshAlarms(true), and waits until
 * exactly one alarm aimed at NotifierService is scheduled. It then fires that alarm through
 * ShadowAlarmManager and checks the posted notifications, the player, and the vibrator. setUp
 * fixes a five-minute lead, stamps the automatic-alarm update as just done, and makes every media
 * source last two seconds, recording each player's shadow. The tests vary sound, ringer mode, LED,
 * binding mode, and no-alarm time ranges before refreshing.
 */
package tv.calleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import tv.belteren.AppController;
import tv.belteren.AppTestSupport;
import tv.belteren.R;
import vn.dralevia.android.tv.common.AlarmTimeDatabase;
import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.model.DayAndTimeRangeEntity;
import vn.dralevia.android.tv.model.TvAlarmItem;
import vn.dralevia.android.tv.model.TvAlarmStorage;

/** Alarm notifications: NotifierService's schedule and alert, AlarmPlayerService, as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class AlarmNotificationTest {
    private AppController app;
    /**
     * Gets every ShadowMediaPlayer created during the test through the create listener; empty
     * means no player was made.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        app = (AppController) RuntimeEnvironment.getApplication();
        // Launched just now (SplashScreen stamps this), so no automatic-alarm top-up is due.
        AppPreferences.setAlarmBeforeStart(app, new int[] {5});
        // commit, not apply, so the stamp is stored before the test goes on.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("TVLastAutoAlarmUpdateTime", System.currentTimeMillis()).commit();
        // A device has ringtones: any sound source plays for two seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // players is an instance field, so each test starts with an empty list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** Stores a manual alarm for a program starting the given minutes from now (the guide then refreshes the alarms). */
    private TvAlarmItem storeAlarm(String title, int station, int minutes) throws Exception {
        TvAlarmItem item = new TvAlarmItem();
        item.stationId = station;
        item.stationName = "VTV1";
        item.title = title;
        // Rounds down to a whole minute, then shifts by minutes. A value of -40 gives a program
        // that began 40 minutes ago and, lasting 30 minutes, has already ended.
        item.start = (System.currentTimeMillis() / 60000 + minutes) * 60000;
        item.end = item.start + 30 * 60000;
        new TvAlarmStorage(app, "manual").put(item);
        return item;
    }

    private ShadowAlarmManager alarmManager() {
        return Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Keeps only alarms whose PendingIntent targets NotifierService, ignoring any other alarm the
     * app schedules. An alarm with no operation, such as a listener alarm, is skipped.
     */
    private List<ScheduledAlarm> notifierAlarms() {
        return alarmManager().getScheduledAlarms().stream()
                .filter(a -> a.operation != null && NotifierService.class.getName().equals(
                        Shadows.shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
                .collect(Collectors.toList());
    }

    /** Fires the scheduled alert and waits until NotifierService has handled it (it schedules the next one 5 s later). */
    private void fire(ScheduledAlarm alarm) throws Exception {
        alarmManager().fireAlarm(alarm);
        // Done once exactly one NotifierService alarm is scheduled again and an ALARM_ACTION
        // intent is among the services run, within 15000 ms.
        assertTrue(AppTestSupport.runUntil(() -> notifierAlarms().size() == 1 && AppTestSupport.servicesRun().stream()
                .anyMatch(i -> AppConstants.ALARM_ACTION.equals(i.getAction())), 15000));
    }

    private boolean playerStarted() {
        // Checks only that PLAY_ALARM_SOUND_ACTION was run, not what the player did.
        return AppTestSupport.servicesRun().stream()
                .anyMatch(i -> AppConstants.PLAY_ALARM_SOUND_ACTION.equals(i.getAction()));
    }

    private List<Notification> posted(String title) {
        // Matches on each notification's EXTRA_TITLE; String.valueOf makes a missing title read
        // "null" instead of throwing.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return Shadows.shadowOf(nm).getAllNotifications().stream()
                .filter(n -> title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))
                .collect(Collectors.toList());
    }

    @Test
    public void alarmIsScheduledAtStartLessLeadAndFiringNotifiesAndRings() throws Exception {
        AppPreferences.setEnableAlarmSound(app, true);
        AppPreferences.setAlarmModeOnDefault(app, 3);
        AppPreferences.setEnableAlarmLed(app, true);
        AppPreferences.setAlarmLedColor(app, 1);
        AppPreferences.setAlarmLedPattern(app, 2);
        TvAlarmItem item = storeAlarm("Evening News", 7, 10);
        // An ended program: refreshAlarms must drop it from the store, leaving one trigger.
        storeAlarm("Morning Show", 8, -40);
        app.refreshAlarms(true);

        assertTrue(AppTestSupport.runUntil(() -> notifierAlarms().size() == 1, 10000));
        // the ended program's alarm is pruned from the store
        assertEquals(List.of(item.title), Arrays.stream(new TvAlarmStorage(app, "manual").getAll()).map(a -> a.title).collect(Collectors.toList()));
        ScheduledAlarm alarm = notifierAlarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // A start 10 minutes ahead, less the 5-minute lead, gives a trigger 5 minutes from now.
        assertEquals(item.start - 5 * 60000, alarm.triggerAtTime);

        alarmManager().fireAlarm(alarm);
        // Fired without fire()'s wait, so the notification itself is awaited.
        assertTrue(AppTestSupport.runUntil(() -> posted("Evening News").size() == 1, 10000));
        Notification notification = posted("Evening News").get(0);
        String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // The text starts with the station name followed by a space.
        assertTrue(text, text.startsWith("VTV1 "));
        // LED: colour 1 (red), pattern 2 (500 ms on, 1500 ms off)
        assertTrue((notification.flags & Notification.FLAG_SHOW_LIGHTS) != 0);
        assertEquals(0xFFFF0000, notification.ledARGB);
        assertEquals(1500, notification.ledOffMS);
        // The player rings and vibrates (mode 3), then stops the sound.
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // Some player must reach real playback; the two-second media from setUp then ends, and
        // every player must reach END.
        assertTrue(AppTestSupport.runUntil(() -> players.stream().anyMatch(ShadowMediaPlayer::isReallyPlaying), 10000));
        assertTrue(Shadows.shadowOf(vibrator).getPattern().length > 0);
        assertTrue(AppTestSupport.runUntil(() -> players.stream().allMatch(p -> p.getState() == ShadowMediaPlayer.State.END), 15000));
    }

    @Test
    public void deletingTheAlarmLeavesNoTrigger() throws Exception {
        TvAlarmItem item = storeAlarm("Evening News", 7, 10);
        app.refreshAlarms(true);
        assertTrue(AppTestSupport.runUntil(() -> notifierAlarms().size() == 1, 10000));

        // As the alarm list deletes it: out of the store, then the alarms are refreshed.
        new TvAlarmStorage(app, "manual").remove(item);
        app.refreshAlarms(true);
        // After removal, refreshing must cancel the scheduled trigger.
        assertTrue(AppTestSupport.runUntil(() -> notifierAlarms().isEmpty(), 10000));
    }

    @Test
    public void anAlertInsideANoAlarmTimeRangeIsSkipped() throws Exception {
        AppPreferences.setEnableAlarmSound(app, true);
        // Every day, all day long (the alarm settings' day and time range editor stores this).
        new AlarmTimeDatabase(app).insert(new DayAndTimeRangeEntity(0, "00:00", "23:59", false, "0,1,2,3,4,5,6"));
        storeAlarm("Evening News", 7, 10);
        app.refreshAlarms(true);
        assertTrue(AppTestSupport.runUntil(() -> notifierAlarms().size() == 1, 10000));

        // The alert still fires and is handled, as fire() waits for, but it posts no notification
        // and starts no player.
        fire(notifierAlarms().get(0));
        assertTrue(posted("Evening News").isEmpty());
        assertFalse(playerStarted());
    }

    @Test
    public void bindingModesGiveOneNoticeForAllOrOnePerProgram() throws Exception {
        AppPreferences.setNotificationBindingMode(app, 2);
        AppPreferences.setEnableAlarmSound(app, true);
        storeAlarm("Evening News", 7, 10);
        storeAlarm("Football", 8, 10);
        app.refreshAlarms(true);
        // Two programs starting in the same minute share one trigger.
        assertTrue(AppTestSupport.runUntil(() -> notifierAlarms().size() == 1, 10000));

        // Mode 2: one generic notice for the programs starting together, without sound.
        fire(notifierAlarms().get(0));
        List<Notification> generic = posted(app.getString(R.string.notification_default_title));
        assertEquals(1, generic.size());
        assertTrue((generic.get(0).flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertTrue(posted("Evening News").isEmpty() && posted("Football").isEmpty());
        assertFalse(playerStarted());

        // Mode 0: one notice per program under its own id (the services' notices take none of
        // them), then the sound.
        AppPreferences.setNotificationBindingMode(app, 0);
        // fire() leaves one newly scheduled alert, so firing it again needs no new refresh.
        fire(notifierAlarms().get(0));
        assertEquals(1, posted("Evening News").size());
        assertEquals(1, posted("Football").size());
        assertTrue(playerStarted());
    }

    @Test
    public void inMannerModeTheAlertOnlyVibrates() throws Exception {
        AppPreferences.setEnableAlarmSound(app, true);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        storeAlarm("Evening News", 7, 10);
        app.refreshAlarms(true);
        assertTrue(AppTestSupport.runUntil(() -> notifierAlarms().size() == 1, 10000));

        fire(notifierAlarms().get(0));
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(AppTestSupport.runUntil(() -> Shadows.shadowOf(vibrator).getPattern() != null, 10000));
        assertEquals(1, posted("Evening News").size());
        // An empty list shows that no MediaPlayer was even created, which is stronger than none
        // playing.
        assertTrue(players.isEmpty());
    }
}
