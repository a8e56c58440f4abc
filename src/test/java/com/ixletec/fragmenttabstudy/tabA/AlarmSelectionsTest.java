/*
 * Robolectric tests that set alarm choices through the settings screens and then check what they
 * change: the automatic alarms the app fetches, whether a due alarm posts a notification, and what
 * the no-alarm time range screen keeps. Screens are driven with the helpers imported from
 * MyAreasTest, with openAlarmSettings, refreshAutoAlarms and autoAlarmStations as shared steps
 * here. The station test compares station ids in the "auto" alarm store before and after excluding
 * two stations. The day test fires NotifierService directly and counts the notifications naming
 * the alarm's station. The range test reopens its screen to see what was stored.
 */
package com.ixletec.fragmenttabstudy.tabA;

import static com.ixletec.fragmenttabstudy.tabA.MyAreasTest.dialog;
import static com.ixletec.fragmenttabstudy.tabA.MyAreasTest.loaded;
import static com.ixletec.fragmenttabstudy.tabA.MyAreasTest.pick;
import static com.ixletec.fragmenttabstudy.tabA.MyAreasTest.run;
import static com.ixletec.fragmenttabstudy.tabA.MyAreasTest.screen;
import static com.ixletec.fragmenttabstudy.tabA.MyAreasTest.shown;
import static com.ixletec.fragmenttabstudy.tabA.MyAreasTest.startTabs;
import static com.ixletec.fragmenttabstudy.tabA.MyAreasTest.tab;
import static com.ixletec.fragmenttabstudy.tabA.MyAreasTest.tap;
import static com.ixletec.fragmenttabstudy.tabA.MyAreasTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static tv.belteren.AppTestSupport.findText;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TimePicker;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import tv.belteren.AppTestSupport;
import tv.belteren.R;
import tv.calleza.AppConstants;
import tv.calleza.NotifierService;
import vn.dralevia.android.tv.model.TvAlarmCondition;
import vn.dralevia.android.tv.model.TvAlarmConditionStorage;
import vn.dralevia.android.tv.model.TvAlarmItem;
import vn.dralevia.android.tv.model.TvAlarmStorage;

/** Alarm-setting selections: stations without alarms, no-alarm days and times. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSelectionsTest {

    /** Settings tab, then its alarm-settings button. */
    static AlarmPrefFragment openAlarmSettings(Activity a) throws InterruptedException {
        // Index 5 is the settings tab, whose button leads to the alarm settings.
        tab(a, 5);
        shown(a, SettingsFragment.class).getView().findViewById(R.id.btn_alarm_setting).performClick();
        // Gives the click a second of app time so the alarm settings are in place before they are
        // looked up.
        run(1000);
        return shown(a, AlarmPrefFragment.class);
    }

    /**
     * Collects the station ids of the alarms in the "auto" store into a set, so several alarms on
     * one station count once; an empty store gives an empty set.
     */
    static Set<Integer> autoAlarmStations(Context context) throws Exception {
        Set<Integer> stations = new HashSet<>();
        for (TvAlarmItem item : new TvAlarmStorage(context, "auto").getAll()) stations.add(item.stationId);
        return stations;
    }

    /** The alarm list's menu: refresh the automatic alarms. */
    static void refreshAutoAlarms(Activity a) throws InterruptedException {
        tab(a, 2);
        AlarmFragment alarms = shown(a, AlarmFragment.class);
        alarms.getView().findViewById(R.id.menu).performClick();
        // The count of requests the local server has seen on /search_new_post is taken before the
        // refresh click, so the wait below ends on the request this refresh sends, not on one sent
        // earlier.
        int posts = localserver.LocalServer.received("/search_new_post").size();
        alarms.getView().findViewById(R.id.popup_refresh).performClick();
        until(() -> localserver.LocalServer.received("/search_new_post").size() > posts);
    }

    @Test
    public void excludedStationLeavesAutomaticAlarms() throws Exception {
        TvAlarmCondition films = new TvAlarmCondition(); // a keyword condition kept from before
        films.word = "Phim";
        films.areaIds.add(1);
        films.areaIds.add(101);
        // Stored under "default" before startTabs, so the first refresh already searches with the
        // word and both areas.
        new TvAlarmConditionStorage(RuntimeEnvironment.getApplication(), "default").put(films);
        Activity a = startTabs();
        refreshAutoAlarms(a);
        // Stations 1 and 8 must get automatic alarms first, so their absence at the end comes from
        // the exclusion.
        assertTrue(autoAlarmStations(a).containsAll(Set.of(1, 8)));

        AlarmPrefFragment prefs = openAlarmSettings(a);
        prefs.getView().findViewById(R.id.txt_station_exclude).performClick();
        until(() -> loaded(shown(a, AppTabStationExcludeFragment.class)));
        // Adds two stations: QG1 from the Hà Nội area and BS Phim from the BS1 group, then Done.
        tap(a, a.getString(R.string.label_add_stations));
        tap(a, a.getString(R.string.default_area));
        pick(dialog(), "Hà Nội");
        tap(a, "QG1");
        tap(a, a.getString(R.string.default_bcs));
        pick(dialog(), "BS1");
        tap(a, "BS Phim");
        tap(a, a.getString(R.string.label_done));
        // The counter reads 2 once both picks are taken.
        assertTrue(screen(a).contains("2 / 500 stations"));
        a.onBackPressed();
        run(1000);
        // Opening the exclusion screen again and finding both names shows the picks were kept, not
        // only displayed.
        prefs.getView().findViewById(R.id.txt_station_exclude).performClick();
        until(() -> loaded(shown(a, AppTabStationExcludeFragment.class)));
        assertNotNull(findText(shown(a, AppTabStationExcludeFragment.class).getView(), "QG1"));
        assertNotNull(findText(shown(a, AppTabStationExcludeFragment.class).getView(), "BS Phim"));
        a.onBackPressed();
        run(500);

        refreshAutoAlarms(a);
        Set<Integer> stations = autoAlarmStations(a);
        // Station 2 was not excluded and still gets alarms, so the missing 1 and 8 are not just an
        // empty refresh.
        assertFalse(stations.contains(1));
        assertFalse(stations.contains(8));
        assertTrue(stations.contains(2));
    }

    @Test
    public void noAlarmDaySilencesTheAlarmNotification() throws Exception {
        Activity a = startTabs();
        TvAlarmItem show = new TvAlarmItem(); // a manual alarm set in the grid, 30 minutes ahead
        show.areaId = 1;
        show.stationId = 3;
        show.stationName = "HN1";
        show.title = "Phim truyện: Phố cũ";
        // Rounded down to a whole minute, then 30 minutes added: at 10:07:45 the start becomes
        // 10:37:00, and the end is an hour after that.
        show.start = (System.currentTimeMillis() / 60000 + 30) * 60000;
        show.end = show.start + 3600000;
        new TvAlarmStorage(a, "manual").put(show);

        AlarmPrefFragment prefs = openAlarmSettings(a);
        prefs.getView().findViewById(R.id.txt_day_time_range_not_alarm).performClick();
        run(1000);
        a.findViewById(R.id.layout_time_1).performClick();
        run(500);
        Dialog picker = dialog();
        picker.findViewById(R.id.btn_list_day).performClick(); // tick every day in the day list
        run(300);
        ListView days = dialog().findViewById(R.id.lstItem);
        // A click toggles an item, so only unticked days are clicked; clicking a ticked one would
        // untick it.
        for (int day = 0; day < 7; day++) {
            if (!days.isItemChecked(day)) Shadows.shadowOf(days).performItemClick(day);
        }
        // OK closes the day list; picker still refers to the time-range dialog, which the switch
        // and Set below act on.
        dialog().findViewById(R.id.btn_yes).performClick();
        run(300);
        ((Switch) picker.findViewById(R.id.allDaySwitch)).setChecked(true);
        picker.findViewById(R.id.bSetTimeRange).performClick();
        run(500);
        // Slot 1 must read as all day, on all seven day labels joined by commas, and the due alarm
        // must then post no notification.
        assertEquals(a.getString(R.string.all_day), ((android.widget.TextView) a.findViewById(R.id.tv_time_1)).getText().toString());
        assertEquals(String.join(",", a.getResources().getStringArray(R.array.day_of_week_labels)),
                ((android.widget.TextView) a.findViewById(R.id.tv_day_1)).getText().toString());
        assertEquals(0, alarmNotifications(a, show));

        a.findViewById(R.id.layout_time_1).performClick(); // the slot opens with what it holds
        run(600);
        picker = dialog();
        assertTrue(((Switch) picker.findViewById(R.id.allDaySwitch)).isChecked());
        // Reset clears the slot, and the same alarm fired again posts its one notification.
        picker.findViewById(R.id.bReset).performClick();
        run(500);
        assertEquals(1, alarmNotifications(a, show));
    }

    /** Fires the alarm of a show 30 minutes ahead as AlarmManager would; returns its notifications. */
    private static int alarmNotifications(Activity a, TvAlarmItem show) throws InterruptedException {
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cleared first, so the count covers only what this firing posts.
        nm.cancelAll();
        // AlarmTime is the start less the 30-minute lead, when the first notification for the show
        // is due.
        Intent fire = new Intent(a, NotifierService.class).setAction(AppConstants.ALARM_ACTION)
                .putExtra("AlarmTime", show.start - 30 * 60000);
        // Created and started with flags 0 and start id 1, delivering the intent as the system
        // would.
        NotifierService service = Robolectric.buildService(NotifierService.class, fire).create().startCommand(0, 1).get();
        until(() -> Shadows.shadowOf(service).isStoppedBySelf()); // stops itself once the alarm is handled
        int count = 0;
        for (android.app.Notification n : Shadows.shadowOf(nm).getAllNotifications()) {
            // Counts only notifications whose text names HN1; String.valueOf turns a missing text
            // into "null" instead of throwing.
            if (String.valueOf(n.extras.get(android.app.Notification.EXTRA_TEXT)).contains("HN1")) count++;
        }
        return count;
    }

    @Test
    public void timeRangesAreStoredAndShownAgain() throws Exception {
        Activity a = startTabs();
        AlarmPrefFragment prefs = openAlarmSettings(a);
        // This row starts a separate activity, which follow returns.
        prefs.getView().findViewById(R.id.txt_time_range_not_alarm).performClick();
        Activity ranges = AppTestSupport.follow(a);
        run(500);
        ranges.findViewById(R.id.bSelectTimeRangeFragment2).performClick();
        run(500);
        // 21:30 to 23:00 is accepted and shown on the first range button.
        setRange(dialog(), 21, 30, 23, 0);
        assertEquals("21:30 - 23:00", ((android.widget.Button) ranges.findViewById(R.id.bSelectTimeRangeFragment2)).getText().toString());
        ranges.findViewById(R.id.bSelectTimeRangeFragment2).performClick();
        run(500);
        setRange(dialog(), 23, 0, 22, 0); // an end before the start is refused
        // Closed with no other change, so reopening shows only what was stored.
        ranges.finish();

        prefs.getView().findViewById(R.id.txt_time_range_not_alarm).performClick();
        Activity again = AppTestSupport.follow(a);
        run(500);
        // The stored range outlasts the refused one, and the second range button still shows its
        // default label.
        assertEquals("21:30 - 23:00", ((android.widget.Button) again.findViewById(R.id.bSelectTimeRangeFragment2)).getText().toString());
        assertEquals(a.getString(R.string.setting_time_not_notif_default),
                ((android.widget.Button) again.findViewById(R.id.bSelectTimeRangeFragment1)).getText().toString());
    }

    private static void setRange(Dialog picker, int fromHour, int fromMinute, int toHour, int toMinute)
            throws InterruptedException {
        // Sets both pickers' hours and minutes, then presses Set; callers check whether the range
        // was taken.
        TimePicker start = picker.findViewById(R.id.startTimePicker);
        start.setHour(fromHour);
        start.setMinute(fromMinute);
        TimePicker end = picker.findViewById(R.id.endTimePicker);
        end.setHour(toHour);
        end.setMinute(toMinute);
        picker.findViewById(R.id.bSetTimeRange).performClick();
        run(500);
    }
}
