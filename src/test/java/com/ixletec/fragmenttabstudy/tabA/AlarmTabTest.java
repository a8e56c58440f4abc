/*
 * Robolectric tests of the alarm tab, driven from launch as a user would: alarms set by holding a
 * program-grid cell or opening a search result are listed under their day on tab 2, opened,
 * deleted and unticked, with the next AlarmManager alarm checked each time. Other tests store lead
 * times, sound, LED and no-alarm ranges and see them shown again, refuse invalid ranges, and open
 * the same settings and details from the alarm list screen and from a notification's intent. Waits
 * go through settle, which advances the main looper and runs started services until a condition
 * holds or time runs out.
 */
package com.ixletec.fragmenttabstudy.tabA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static tv.belteren.AppTestSupport.findText;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import localserver.LocalServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import com.ixletec.fragmenttabstudy.base.AppMainTabActivity;
import tv.belteren.AppController;
import tv.belteren.AppTestSupport;
import tv.belteren.R;
import tv.calleza.AlarmManagerScreen;
import tv.calleza.AppConstants;
import tv.calleza.PreferencesAlarmScreen;
import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.model.ProgramItem;
import vn.dralevia.android.tv.model.TvAlarmItem;
import vn.dralevia.android.tv.model.TvAlarmStorage;
import vn.dralevia.android.tv.widget.ProgramListView;

/** Tab 2: the alarm list (AlarmFragment) and the alarm settings (AlarmPrefFragment), from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlarmTabTest {

    @Before
    public void server() throws Exception {
        // Every test begins with the local server started and reset, before any activity is
        // launched.
        AppTestSupport.startServer();
        LocalServer.reset();
    }

    // ---- driving the app as a user

    /** Launches the app and follows it (pressing Start on the questionnaire) to the tab host. */
    static Activity startTabs() throws Exception {
        Activity activity = AppTestSupport.launchToTabs();
        // A condition that never holds makes settle run the app for the full second, letting the
        // tab host finish starting.
        settle(() -> false, 1000);
        return activity;
    }

    /**
     * Lets the app run as on a device until the condition holds: the main looper's clock moves on
     * (delayed posts run) and the services it starts are run.
     */
    static boolean settle(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // Each pass moves the main looper 200 ms on, runs services the app started and only then
        // checks the condition; callers wrap the result in assertTrue where the wait must succeed.
        return AppTestSupport.waitFor(() -> {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            AppTestSupport.runStartedServices();
            return condition.getAsBoolean();
        }, timeoutMs);
    }

    static Fragment shown(Activity tabs) {
        // The fragment in the tab content container, which each tab swaps; null when nothing is
        // shown there.
        return tabs.getFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    static Fragment tab(Activity tabs, int index) throws Exception {
        ((TabHost) tabs.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(index).performClick();
        // Clicks the tab's view as a user would, then lets the switch run for 600 ms before
        // reading the new fragment.
        settle(() -> false, 600);
        return shown(tabs);
    }

    /** The row of a list showing the title, laid out as on screen. */
    static View row(ListView list, String title) {
        // A ListView has no child rows until it is measured and laid out; at 480 by 4000 px many
        // rows exist, and a row below that height is not found, giving null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), title) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static void clickRow(ListView list, String title) {
        View row = row(list, title);
        assertNotNull(title, row);
        // The position comes from the row view itself, so the click carries the adapter position
        // and id the list's listener expects.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** Presses OK (btn_ok) in the confirmation dialog on top. */
    static void confirm() throws Exception {
        // Acts on whichever dialog was shown last, so that must be the confirmation.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        settle(() -> false, 800);
    }

    /**
     * Tab 0: goes to the next broadcast day (whose programs are all ahead), presses and holds a
     * program cell until its details open, sets its alarm and returns the program.
     */
    static ProgramItem setAlarmFromGrid(Activity tabs) throws Exception {
        ProgramGuideFragment guide = (ProgramGuideFragment) tab(tabs, 0);
        // The first day's programs must load before their object is remembered, so the wait after
        // the next-day click can tell the new list apart by reference.
        settle(() -> guide.displayedPrograms != null, 10000);
        Object today = guide.displayedPrograms;
        tabs.findViewById(R.id.img_next_date).performClick();
        settle(() -> guide.displayedPrograms != null && guide.displayedPrograms != today, 10000);
        ProgramItem program = holdProgram(guide, 0);
        tabs.findViewById(R.id.details_alarm).performClick();
        confirm();
        return program;
    }

    /** Presses and holds the first program cell ahead (or the one starting at startingAt) and lets go: its details open. */
    static ProgramItem holdProgram(ProgramGuideFragment guide, long startingAt) throws Exception {
        ProgramListView grid = guide.getView().findViewById(R.id.pg_list);
        Rect rc = new Rect();
        grid.getGlobalVisibleRect(rc);
        // 12 dp in pixels: densityDpi / 160 × 12, so 24 px at 320 dpi. Probe points start that far
        // plus 20 px down, and the touch lands that much higher than the probed point, in screen
        // coordinates taken from the grid's visible rectangle.
        float offset = guide.getResources().getDisplayMetrics().densityDpi / 160f * 12f;
        // Scans columns 20 px apart and rows 10 px apart, stopping at the first matching program.
        for (int x = 5; x < rc.width(); x += 20) {
            for (int y = (int) offset + 20; y < rc.height(); y += 10) {
                ProgramItem p = grid.findProgramAt(new PointF(x, y));
                // Only programs over an hour ahead, so both default lead times (30 and 5 minutes)
                // still lie in the future; with startingAt non-zero, only the program starting
                // then.
                if (p != null && p.start > System.currentTimeMillis() + 3600000L && (startingAt == 0 || p.start == startingAt)) {
                    View root = guide.getView();
                    long t = SystemClock.uptimeMillis();
                    root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, rc.left + x, rc.top + y - offset, 0));
                    // Held for the fragment's touchWaitTime plus 300 ms before the finger lifts,
                    // so the press counts as held.
                    settle(() -> false, guide.touchWaitTime + 300);
                    root.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, rc.left + x, rc.top + y - offset, 0));
                    // The details panel must open within 3 s, or the test fails here.
                    assertTrue(settle(() -> root.findViewById(R.id.details).getVisibility() == View.VISIBLE, 3000));
                    return p;
                }
            }
        }
        throw new AssertionError("no program ahead on the grid");
    }

    /** Tab 4: searches the word, opens the first result an hour or more ahead and sets its alarm; returns its title. */
    static String setAlarmFromSearch(Activity tabs, String word) throws Exception {
        SearchFragment search = (SearchFragment) tab(tabs, 4);
        ((EditText) search.getView().findViewById(R.id.word)).setText(word);
        search.getView().findViewById(R.id.search).performClick();
        ListView results = search.getView().findViewById(R.id.list);
        // More than two results must arrive within 10 s.
        assertTrue(settle(() -> results.getAdapter().getCount() > 2, 10000));
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            Object item = results.getAdapter().getItem(i);
            // Items that are not ProgramItem are passed over; the first program over an hour ahead
            // is opened through its row, then its alarm is set and confirmed.
            if (item instanceof ProgramItem && ((ProgramItem) item).start > System.currentTimeMillis() + 3600000L) {
                row(results, ((ProgramItem) item).title).performClick();
                settle(() -> false, 800);
                search.getView().findViewById(R.id.details_alarm).performClick();
                confirm();
                return ((ProgramItem) item).title;
            }
        }
        throw new AssertionError("no result");
    }

    /** The texts of tab 2's list, one per row: "# " and a day header's date, or an alarm's title. */
    static List<String> alarmRows(AlarmFragment alarms) {
        ListView list = alarms.getView().findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        // A hidden list gives no rows at all.
        if (list.getVisibility() != View.VISIBLE) {
            return rows;
        }
        // Called only for its layout, so the children read below exist; the match on the empty
        // title is not used.
        row(list, "");
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            // A row counts as a day header when its date part is visible, and its text is then "#
            // " and the date; otherwise it is the alarm's title.
            boolean header = v.findViewById(R.id.date_item).getVisibility() == View.VISIBLE;
            rows.add(header ? "# " + ((TextView) v.findViewById(R.id.date)).getText() : ((TextView) v.findViewById(R.id.title)).getText().toString());
        }
        return rows;
    }

    /** The day header ("# " and the date) above the alarm's row. */
    static String headerAbove(List<String> rows, String title) {
        String header = null;
        // Keeps the last header among the rows before the title, or null when none precedes it; a
        // title not in the list gives index -1, and subList throws.
        for (String row : rows.subList(0, rows.indexOf(title))) {
            header = row.startsWith("# ") ? row : header;
        }
        return header;
    }

    /** The header tab 2 shows for the day an alarm starts on (Vietnam time). */
    static String dayHeader(Activity a, long start) {
        // Vietnam time, so the day matches the app's header whatever zone the test machine uses.
        // Calendar months start at 0, hence +1, and DAY_OF_WEEK is 1 for Sunday, hence -1 as the
        // index into the day labels; the year is padded to four digits.
        Calendar cal = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
        cal.setTimeInMillis(start);
        return a.getString(R.string.alarm_date_format).replace("#year#", String.format("%04d", cal.get(Calendar.YEAR)))
                .replace("#month#", String.valueOf(cal.get(Calendar.MONTH) + 1))
                .replace("#day#", String.valueOf(cal.get(Calendar.DAY_OF_MONTH)))
                .replace("#dow#", a.getResources().getStringArray(R.array.day_of_week_labels)[cal.get(Calendar.DAY_OF_WEEK) - 1]);
    }

    static TvAlarmItem stored(Activity a, String store, String title) throws Exception {
        // The first alarm with that title in the named store, or null.
        for (TvAlarmItem item : new TvAlarmStorage(a, store).getAll()) {
            if (item.title.equals(title)) {
                return item;
            }
        }
        return null;
    }

    /** When the first notification of the alarms is due with the default lead times (30 and 5 minutes), or 0. */
    static long firstNotification(TvAlarmItem... alarms) {
        long first = Long.MAX_VALUE;
        for (TvAlarmItem alarm : alarms) {
            for (long lead : new long[] {30 * 60000L, 5 * 60000L}) {
                // Lead times not more than 10 s ahead are skipped as already due. Example: start
                // 12:00, now 11:40 gives 11:30 (skipped) and 11:55, so 11:55 is kept.
                if (alarm.start - lead > System.currentTimeMillis() + 10000L) {
                    first = Math.min(first, alarm.start - lead);
                }
            }
        }
        // Long.MAX_VALUE is left only when no lead time was ahead, and is reported as 0.
        return first == Long.MAX_VALUE ? 0 : first;
    }

    /** The time of the next notification the app has scheduled, or 0. */
    static long nextNotification() {
        // The earliest alarm still scheduled on the shadow AlarmManager; 0 when none is.
        ShadowAlarmManager.ScheduledAlarm next = Shadows.shadowOf(
                (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ALARM_SERVICE))
                .peekNextScheduledAlarm();
        return next == null ? 0 : next.getTriggerAtMs();
    }

    // ---- the tests

    @Test
    public void alarmsSetFromTheGridAndFromSearchShowUnderTheirDayAndOneIsOpenedDeletedAndUnticked() throws Exception {
        Activity tabs = startTabs();
        ProgramItem fromGrid = setAlarmFromGrid(tabs);
        // The search title is looked up in the manual store to get the alarm's stored start.
        String fromSearch = setAlarmFromSearch(tabs, "Quiz");
        TvAlarmItem searched = stored(tabs, "manual", fromSearch);
        assertNotNull(stored(tabs, "manual", fromGrid.title));
        assertNotNull(searched);

        AlarmFragment alarms = (AlarmFragment) tab(tabs, 2);
        // The result is not checked here; the assertions below report the rows if the searched
        // alarm never shows.
        settle(() -> alarmRows(alarms).contains(fromSearch), 3000);
        // Writes a screenshot of the list under target.
        AppTestSupport.savePng(tabs, new File("target/alarm-tab-list.png"));
        List<String> rows = alarmRows(alarms);
        // Each alarm must sit under the header of its own start day; the rows serve as the failure
        // message.
        assertEquals(rows.toString(), "# " + dayHeader(tabs, fromGrid.start), headerAbove(rows, fromGrid.title));
        assertEquals(rows.toString(), "# " + dayHeader(tabs, searched.start), headerAbove(rows, fromSearch));

        // the searched alarm's details
        ListView list = alarms.getView().findViewById(R.id.list);
        clickRow(list, fromSearch);
        // The first item of the row's dialog opens the details, as the title check below shows.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        settle(() -> false, 600);
        assertEquals(View.VISIBLE, alarms.getView().findViewById(R.id.details).getVisibility());
        assertEquals(fromSearch, ((TextView) alarms.getView().findViewById(R.id.details_title)).getText().toString());
        tabs.onBackPressed();
        settle(() -> false, 600);

        // delete the grid's alarm: it leaves the list, the store, the next notification and the grid
        clickRow(list, fromGrid.title);
        // The second item asks to delete, and the positive button confirms.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(() -> !alarmRows(alarms).contains(fromGrid.title), 3000);
        // Only the searched alarm and its day header remain.
        assertEquals(Arrays.asList("# " + dayHeader(tabs, searched.start), fromSearch), alarmRows(alarms));
        assertEquals(null, stored(tabs, "manual", fromGrid.title));
        // The next alarm moves to the searched alarm's 30-minute lead, which is ahead since its
        // start was over an hour away.
        assertTrue(settle(() -> nextNotification() == searched.start - 30 * 60000L, 5000));

        // untick the searched alarm: the widgets and the notifications leave it out; tick it again
        ((CheckBox) row(list, fromSearch).findViewById(R.id.check)).performClick();
        // Unticking clears the schedule, puts the alarm into the "undef" store and leaves
        // AppController with no alarms.
        assertTrue(settle(() -> nextNotification() == 0, 5000));
        assertEquals(searched, stored(tabs, "undef", fromSearch));
        assertEquals(0, AppController.getInstance().getAlarms().length);
        ((CheckBox) row(list, fromSearch).findViewById(R.id.check)).performClick();
        // Ticking again brings back the 30-minute schedule and takes the alarm out of "undef".
        assertTrue(settle(() -> nextNotification() == searched.start - 30 * 60000L, 5000));
        assertEquals(null, stored(tabs, "undef", fromSearch));

        // back on the grid, the program's details (opened again) offer to set the alarm
        ProgramGuideFragment guide = (ProgramGuideFragment) tab(tabs, 0);
        // The details opened when the alarm was set may still show on the grid; back closes them
        // before the same program is held again by its start.
        tabs.onBackPressed();
        settle(() -> tabs.findViewById(R.id.details).getVisibility() != View.VISIBLE, 2000);
        holdProgram(guide, fromGrid.start);
        // The set-alarm label is offered again, so the deletion reached the grid too.
        assertEquals(tabs.getString(R.string.details_alarm), ((TextView) tabs.findViewById(R.id.txt_detail_alarm)).getText().toString());
    }

    /** Tab 5: the alarm settings row opens the alarm settings; returns their view. */
    static View openAlarmSettings(Activity tabs) throws Exception {
        tab(tabs, 5).getView().findViewById(R.id.btn_alarm_setting).performClick();
        // Tab 5 is settings; the alarm settings replace it in the tab content.
        settle(() -> shown(tabs) instanceof AlarmPrefFragment, 2000);
        return shown(tabs).getView();
    }

    /** Taps the row and, in the choice dialog it opens, the choice at the index. */
    static void choose(View pref, int rowId, int index) throws Exception {
        pref.findViewById(rowId).performClick();
        settle(() -> false, 300);
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.lstItem);
        // Clicks the child at the index, with the index as its id; the dialog's list must have
        // laid out that child.
        choices.performItemClick(choices.getChildAt(index), index, index);
        settle(() -> false, 300);
    }

    /** The no-alarm day/time slots screen, opened from the settings. */
    static View openRanges(Activity tabs, View pref) throws Exception {
        pref.findViewById(R.id.txt_day_time_range_not_alarm).performClick();
        settle(() -> shown(tabs) instanceof DayAndTimeRangeSelecterActivityFragment, 2000);
        return shown(tabs).getView();
    }

    static String checkedLeadTimes(View pref) {
        // One character per lead-time box, from 24 hours down to 1 minute: x when ticked, -
        // otherwise, so "----x-x-" means 30 and 5 minutes.
        StringBuilder sb = new StringBuilder();
        int[] ids = {R.id.time24hour_check, R.id.time12hour_check, R.id.time6hour_check, R.id.time60min_check,
                R.id.time30min_check, R.id.time10min_check, R.id.time5min_check, R.id.time1min_check};
        for (int id : ids) {
            sb.append(((CheckBox) pref.findViewById(id)).isChecked() ? 'x' : '-');
        }
        return sb.toString();
    }

    @Test
    public void alarmSettingsAreStoredAndShownAgainAndTheNextNotificationFollowsTheLeadTime() throws Exception {
        Activity tabs = startTabs();
        ProgramItem program = setAlarmFromGrid(tabs);
        // With the default leads, the first notification is due 30 minutes before the program.
        assertTrue(settle(() -> nextNotification() == program.start - 30 * 60000L, 5000));

        View pref = openAlarmSettings(tabs);
        assertEquals("----x-x-", checkedLeadTimes(pref));
        // Each tap toggles: 30 and 5 minutes off and 10 minutes on, which later reads "-----x--".
        pref.findViewById(R.id.time30min).performClick();
        pref.findViewById(R.id.time5min).performClick();
        pref.findViewById(R.id.time10min).performClick();
        // Monday's button is toggled, then the fourth volume choice picked; its label is kept to
        // compare later.
        pref.findViewById(R.id.btn_monday).performClick();
        choose(pref, R.id.sound_volume, 3);
        String volume = tabs.getResources().getStringArray(R.array.alarm_pref_volume_type)[3];

        // a no-alarm range on slot 1 through its picker
        View ranges = openRanges(tabs, pref);
        ranges.findViewById(R.id.layout_time_1).performClick();
        settle(() -> false, 300);
        Dialog picker = ShadowDialog.getLatestDialog();
        TimePicker start = picker.findViewById(R.id.startTimePicker);
        TimePicker end = picker.findViewById(R.id.endTimePicker);
        start.setHour(1);
        start.setMinute(30);
        end.setHour(6);
        end.setMinute(0);
        picker.findViewById(R.id.bSetTimeRange).performClick();
        settle(() -> false, 300);
        assertEquals("01:30 - 06:00", ((TextView) ranges.findViewById(R.id.tv_time_1)).getText().toString());

        // Two backs leave the ranges and the alarm settings; afterwards the next alarm must move
        // to 10 minutes before the program.
        tabs.onBackPressed();
        tabs.onBackPressed();
        settle(() -> shown(tabs) instanceof SettingsFragment, 2000);
        assertTrue(settle(() -> nextNotification() == program.start - 10 * 60000L, 5000));

        pref = openAlarmSettings(tabs);
        assertEquals("-----x--", checkedLeadTimes(pref));
        // Monday's button now has a different background from Sunday's, which was not touched.
        assertEquals(R.drawable.bg_button, Shadows.shadowOf(pref.findViewById(R.id.btn_monday).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.bg_selec, Shadows.shadowOf(pref.findViewById(R.id.btn_sunday).getBackground()).getCreatedFromResId());
        assertTrue(((TextView) pref.findViewById(R.id.sound_volume_description)).getText().toString().contains(volume));
        ranges = openRanges(tabs, pref);
        // Slot 1 keeps 01:30 - 06:00 after the screens are rebuilt.
        assertEquals("01:30 - 06:00", ((TextView) ranges.findViewById(R.id.tv_time_1)).getText().toString());
        AppTestSupport.savePng(tabs, new File("target/alarm-tab-ranges.png"));
    }

    @Test
    public void aRangeWithNoDayOrEndingBeforeItStartsIsRefused() throws Exception {
        // the tab host opened on the alarm settings, as tab 2's root (alarm_selected 2)
        Activity tabs = Robolectric.buildActivity(AppMainTabActivity.class,
                new Intent().putExtra("tab_selected", 2).putExtra("alarm_selected", 2)).setup().get();
        // tab_selected 2 with alarm_selected 2 opens tab 2 straight on the alarm settings, as this
        // wait requires.
        settle(() -> shown(tabs) instanceof AlarmPrefFragment, 2000);
        View ranges = openRanges(tabs, shown(tabs).getView());
        // The slot's text before any change, to show later that a refused range left it as it was.
        String notSet = ((TextView) ranges.findViewById(R.id.tv_time_1)).getText().toString();

        // OK in the day list with no day ticked, then Set
        ranges.findViewById(R.id.layout_time_1).performClick();
        settle(() -> false, 300);
        Dialog picker = ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.btn_list_day).performClick();
        settle(() -> false, 300);
        Dialog days = ShadowDialog.getLatestDialog();
        ListView list = days.findViewById(R.id.lstItem);
        // Every day is unticked directly on the list before OK.
        for (int i = 0; i < list.getCount(); i++) {
            list.setItemChecked(i, false);
        }
        days.findViewById(R.id.btn_yes).performClick();
        picker.findViewById(R.id.bSetTimeRange).performClick();
        settle(() -> false, 300);
        // Set is refused with the invalid-range toast.
        assertEquals(tabs.getString(R.string.setting_time_not_notif_invalid), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(notSet, ((TextView) ranges.findViewById(R.id.tv_time_1)).getText().toString());

        // an end before the start
        ranges.findViewById(R.id.layout_time_1).performClick();
        settle(() -> false, 600);
        picker = ShadowDialog.getLatestDialog();
        ((TimePicker) picker.findViewById(R.id.startTimePicker)).setHour(9);
        ((TimePicker) picker.findViewById(R.id.endTimePicker)).setHour(8);
        // Cleared so the toast from the first refusal cannot satisfy the next check.
        org.robolectric.shadows.ShadowToast.reset();
        picker.findViewById(R.id.bSetTimeRange).performClick();
        settle(() -> false, 300);
        assertEquals(tabs.getString(R.string.setting_time_not_notif_invalid), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Neither attempt reached the stored no-alarm times.
        assertEquals(0, new vn.dralevia.android.tv.common.AlarmTimeDatabase(tabs).loadAll().size());
    }

    @Test
    public void theAlarmListScreenOpensTheSameSettings() throws Exception {
        Activity list = Robolectric.buildActivity(AlarmManagerScreen.class).setup().get();
        // The pref menu item on the alarm list screen starts PreferencesAlarmScreen, which hosts
        // the same AlarmPrefFragment.
        Shadows.shadowOf(list).clickMenuItem(R.id.pref);
        Activity prefs = AppTestSupport.follow(list);
        assertEquals(PreferencesAlarmScreen.class, prefs.getClass());
        settle(() -> shown(prefs) instanceof AlarmPrefFragment, 2000);
        View pref = shown(prefs).getView();
        assertEquals("----x-x-", checkedLeadTimes(pref));
        pref.findViewById(R.id.time1min).performClick();
        // Ticking 1 minute adds it after the default leads, in minutes.
        assertTrue(Arrays.equals(new int[] {30, 5, 1}, AppPreferences.getAlarmBeforeStart(prefs)));

        // sound on, and vibration in normal mode
        pref.findViewById(R.id.enable_sound).performClick();
        // Turning sound on also enables the default-mode row.
        assertTrue(AppPreferences.getEnableAlarmSound(prefs) && pref.findViewById(R.id.sound_on_default).isEnabled());
        choose(pref, R.id.sound_on_default, 1);
        String[] modes = prefs.getResources().getStringArray(R.array.alarm_pref_alarm_mode);
        // Choice index 1 is stored as 2, and on-call choice 0 as 1: these two modes store the
        // index plus one.
        assertEquals(2, AppPreferences.getAlarmModeOnDefault(prefs));
        assertTrue(((TextView) pref.findViewById(R.id.sound_on_default_description)).getText().toString().contains(modes[1]));
        choose(pref, R.id.sound_on_call, 0);
        assertEquals(1, AppPreferences.getAlarmModeOnCall(prefs));

        // the ringtone picked in the system picker
        pref.findViewById(R.id.sound_type).performClick();
        // The sound row starts the system ringtone picker for a result; the test answers with a
        // media URI, which is stored as its string.
        Intent picker = Shadows.shadowOf(prefs).peekNextStartedActivityForResult().intent;
        assertEquals(android.media.RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        android.net.Uri tone = android.net.Uri.parse("content://media/internal/audio/media/7");
        Shadows.shadowOf(prefs).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), AppPreferences.getAlarmSoundUri(prefs));

        // a vibration pattern, felt as it is picked
        choose(pref, R.id.vib_type, 2);
        // The vibration pattern keeps the chosen index, and picking it plays the pattern, whose
        // second step is 250 ms.
        assertEquals(2, AppPreferences.getAlarmVibrationPattern(prefs));
        assertEquals(250L, Shadows.shadowOf((android.os.Vibrator) prefs.getSystemService(android.content.Context.VIBRATOR_SERVICE)).getPattern()[1]);

        // the LED: on, a colour and a pattern, and its test notification
        pref.findViewById(R.id.enable_led).performClick();
        choose(pref, R.id.led_color, 2);
        choose(pref, R.id.led_flash, 3);
        assertTrue(AppPreferences.getEnableAlarmLed(prefs));
        // LED colour and pattern also keep the chosen index.
        assertEquals(2, AppPreferences.getAlarmLedColor(prefs));
        assertEquals(3, AppPreferences.getAlarmLedPattern(prefs));
        pref.findViewById(R.id.led_test).performClick();
        android.app.NotificationManager notifications =
                (android.app.NotificationManager) prefs.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The LED test posts notification id 0 carrying the test text.
        assertEquals(prefs.getString(R.string.alarm_pref_led_test_notification), Shadows.shadowOf(notifications)
                .getNotification(0).extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());

        choose(pref, R.id.notification_binding, 0);
        assertEquals(0, AppPreferences.getNotificationBindingMode(prefs));

        // the row into station exclusion; back leaves the screen
        pref.findViewById(R.id.txt_station_exclude).performClick();
        settle(() -> shown(prefs) instanceof AppTabStationExcludeFragment, 2000);
        prefs.onBackPressed();
        settle(() -> shown(prefs) instanceof AlarmPrefFragment, 2000);
        prefs.onBackPressed();
        assertTrue(prefs.isFinishing());
    }

    @Test
    public void theAlarmANotificationOpensShowsInTab2sDetails() throws Exception {
        TvAlarmItem alarm = new TvAlarmItem();
        // A manual alarm an hour ahead, stored before the app starts.
        alarm.stationId = 5;
        alarm.stationName = "SG7";
        alarm.title = "Quiz Show";
        alarm.description = "Ba người chơi.";
        alarm.start = System.currentTimeMillis() + 3600000L;
        alarm.end = alarm.start + 3600000L;
        new TvAlarmStorage(RuntimeEnvironment.getApplication(), "manual").put(alarm);
        // the intent the alarm's notification opens (NotifierService)
        Activity tabs = Robolectric.buildActivity(AppMainTabActivity.class, new Intent()
                .putExtra("tv_alarm_item", alarm).putExtra("tab_selected", 2).putExtra("alarm_selected", 1)).setup().get();
        // With the alarm item, tab_selected 2 and alarm_selected 1, the tab opens on the alarm
        // list with this alarm's details already shown.
        settle(() -> shown(tabs) instanceof AlarmFragment, 2000);
        View details = shown(tabs).getView().findViewById(R.id.details);
        assertEquals(View.VISIBLE, details.getVisibility());
        assertEquals("Quiz Show", ((TextView) details.findViewById(R.id.details_title)).getText().toString());
        // The alarm is also listed behind its details.
        assertTrue(settle(() -> alarmRows((AlarmFragment) shown(tabs)).contains("Quiz Show"), 3000));
        tabs.onBackPressed();
        // Back hides the details (GONE) rather than leaving the tab.
        assertTrue(settle(() -> details.getVisibility() == View.GONE, 2000));
    }
}
