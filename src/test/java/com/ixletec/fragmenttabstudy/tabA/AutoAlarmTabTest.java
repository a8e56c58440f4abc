/*
 * Robolectric tests for the keyword conditions on tab 3 and the automatic alarms they put in the
 * "auto" alarm storage and on tab 2. Each test adds, edits or deletes conditions through the app's
 * own screens and dialogs, or through the update services. It then compares the stored alarms with
 * quizPrograms, which works out from the clock alone which programs the local server's data should
 * yield. Screen helpers come from AlarmTabTest. Asynchronous work is awaited with settle, so each
 * check waits for the app rather than asserting at once.
 */
package com.ixletec.fragmenttabstudy.tabA;

import static com.ixletec.fragmenttabstudy.tabA.AlarmTabTest.alarmRows;
import static com.ixletec.fragmenttabstudy.tabA.AlarmTabTest.dayHeader;
import static com.ixletec.fragmenttabstudy.tabA.AlarmTabTest.headerAbove;
import static com.ixletec.fragmenttabstudy.tabA.AlarmTabTest.nextNotification;
import static com.ixletec.fragmenttabstudy.tabA.AlarmTabTest.row;
import static com.ixletec.fragmenttabstudy.tabA.AlarmTabTest.settle;
import static com.ixletec.fragmenttabstudy.tabA.AlarmTabTest.shown;
import static com.ixletec.fragmenttabstudy.tabA.AlarmTabTest.startTabs;
import static com.ixletec.fragmenttabstudy.tabA.AlarmTabTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tv.belteren.AppTestSupport.findText;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import java.io.File;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import localserver.LocalServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import tv.belteren.AppTestSupport;
import tv.belteren.R;
import tv.calleza.AutoAlarmUpdateNewService;
import tv.calleza.AutoAlarmUpdateNewServiceOnce;
import tv.calleza.AutoAlarmUpdateNewStartAppService;
import vn.dralevia.android.tv.model.TvAlarmCondition;
import vn.dralevia.android.tv.model.TvAlarmConditionStorage;
import vn.dralevia.android.tv.model.TvAlarmItem;
import vn.dralevia.android.tv.model.TvAlarmStorage;

/** Tab 3: keyword conditions (AutoAlarmFragment) and the automatic alarms they bring, seen on tab 2. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoAlarmTabTest {

    /**
     * One application context serves every storage the tests open, so conditions and alarms
     * written by the app are read back from the same place.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void server() throws Exception {
        // The server is started before it is reset, so every test begins on the running server in
        // its reset state.
        AppTestSupport.startServer();
        LocalServer.reset();
    }

    /**
     * The programs of the local server's data whose title holds "Quiz", as "title start end" for
     * a condition on TP.HCM and the satellite waves: Kids Quiz (CS Kids, schedule day 1, 8:00 to
     * 12:00) and Quiz Show (SG7, day 2, 19:00 to 21:00). The data's two days cycle from day 1 on
     * today's broadcast day, and the search covers search_days (3) days; programs ended are left out.
     */
    static List<String> quizPrograms() {
        ZoneOffset vietnam = ZoneOffset.ofHours(7);
        // The broadcast day starts at 05:00 Vietnam time. At 03:00 local, taking five hours off
        // gives 22:00 of the previous date, so that date is still today's broadcast day.
        LocalDate today = LocalDateTime.now(vietnam).minusHours(5).toLocalDate();
        List<String> programs = new ArrayList<>();
        for (int d = 0; d < 3; d++) {
            LocalDateTime day = today.plusDays(d).atStartOfDay();
            // Even offsets (0 and 2) are schedule day 1 with Kids Quiz, and offset 1 is day 2 with
            // Quiz Show, following the data's two-day cycle.
            boolean kids = d % 2 == 0;
            // The start of day plus hours is a Vietnam local time, and toInstant with the +7
            // offset turns it into epoch millis, so 08:00 local is 01:00 UTC.
            long start = day.plusHours(kids ? 8 : 19).toInstant(vietnam).toEpochMilli();
            long end = day.plusHours(kids ? 12 : 21).toInstant(vietnam).toEpochMilli();
            // A program that is still running is kept. After 12:00 today's Kids Quiz is dropped,
            // which leaves two entries instead of three.
            if (end > System.currentTimeMillis()) {
                // The title must match the stored TvAlarmItem.title exactly for the lists to
                // compare equal.
                programs.add((kids ? "Kids Quiz" : "Quiz Show: Hỏi nhanh đáp gọn") + " " + start + " " + end);
            }
        }
        return programs;
    }

    /** The automatic alarms stored, as "title start end", in time order. */
    List<String> autoAlarms() {
        List<String> alarms = new ArrayList<>();
        try {
            for (TvAlarmItem item : new TvAlarmStorage(app, "auto").getAll()) {
                alarms.add(item.title + " " + item.start + " " + item.end);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        // The last 27 characters are "start end", two 13-digit epoch millis joined by a space.
        // Comparing them as strings therefore orders by start, then end, just as numbers would.
        Collections.sort(alarms, (a, b) -> a.substring(a.length() - 27).compareTo(b.substring(b.length() - 27)));
        return alarms;
    }

    /** Closes the tips the tabs showed, as a user who read them. */
    static void closeTips() {
        // Only dialogs that are still showing and hold an "OK" text are closed, and other dialogs
        // are left alone.
        for (android.app.Dialog tip : ShadowDialog.getShownDialogs()) {
            if (tip.isShowing() && findText(tip.getWindow().getDecorView(), "OK") != null) {
                findText(tip.getWindow().getDecorView(), "OK").performClick();
            }
        }
    }

    /**
     * The areas are appended to the condition's areaIds, and other fields keep their defaults.
     * With no areas, areaIds gets nothing added.
     */
    static TvAlarmCondition condition(String word, Integer... areas) {
        TvAlarmCondition cond = new TvAlarmCondition();
        cond.word = word;
        cond.areaIds.addAll(Arrays.asList(areas));
        return cond;
    }

    /** Tab 3's conditions as shown: keyword and areas per row. */
    static String conditionsShown(AutoAlarmFragment tab3) {
        ListView list = tab3.getView().findViewById(R.id.list);
        // A hidden list reads as "", so an emptied condition list does not show stale rows.
        return list.getVisibility() == View.VISIBLE ? AppTestSupport.screenText(list) : "";
    }

    /** In the search screen (pushed on tab 3), searches the word and saves it as the condition. */
    static void saveKeyword(Activity tabs, String word) throws Exception {
        // Callers must already have opened the search screen, through the add button or the edit
        // menu item.
        settle(() -> shown(tabs) instanceof SearchFragment, 2000);
        View search = shown(tabs).getView();
        ((EditText) search.findViewById(R.id.word)).setText(word);
        search.findViewById(R.id.search).performClick();
        // its results shown, the button offers the word
        String offer = tabs.getString(R.string.search_add_word_to_alarm).replace("#word#", word);
        // The search goes to the local server, so the results get up to 10 seconds.
        assertTrue(settle(() -> findText(search, offer) != null, 10000));
        findText(search, offer).performClick();
        AlarmTabTest.confirm();
        // "added": back to the automatic alarms
        assertTrue(settle(() -> findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                tabs.getString(R.string.search_open_alarm2)) != null, 10000));
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), tabs.getString(R.string.search_open_alarm2)).performClick();
        settle(() -> shown(tabs) instanceof AutoAlarmFragment, 2000);
    }

    /** Taps the condition's keyword and picks the menu item (0 edit, 1 delete). */
    static void conditionMenu(AutoAlarmFragment tab3, String word, int item) throws Exception {
        // The tap lands on the keyword text inside its row, which opens an item menu. clickOnItem
        // then picks by position.
        findText(row(tab3.getView().findViewById(R.id.list), word), word).performClick();
        org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // The condition is never true, so this just lets the app run for 600 ms.
        settle(() -> false, 600);
    }

    static void yes() throws Exception {
        // This is the positive button of the latest alert, which confirms the deletions.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aKeywordAddedOnTab3FillsTheAutomaticAlarmsShownOnTab2AndDeletingItEmptiesThem() throws Exception {
        Activity tabs = startTabs();
        AutoAlarmFragment tab3 = (AutoAlarmFragment) tab(tabs, 3);
        tab3.getView().findViewById(R.id.add).performClick();
        settle(() -> shown(tabs) instanceof SearchFragment, 2000);
        // the search area: TP.HCM (with the satellite waves the tab passes)
        shown(tabs).getView().findViewById(R.id.area).performClick();
        // The area dialog's list is searched by its row label, and the row is clicked at its own
        // position.
        ListView areas = ShadowDialog.getLatestDialog().findViewById(R.id.lstItem);
        View hcm = row(areas, "TP. Hồ Chí Minh (mặt đất)");
        areas.performItemClick(hcm, areas.getPositionForView(hcm), 0);
        saveKeyword(tabs, "Quiz");

        assertTrue(conditionsShown(tab3), conditionsShown(tab3).startsWith("Quiz\n"));
        List<String> expected = quizPrograms();
        // Only today's Kids Quiz can have ended, so at least two programs always remain.
        assertTrue(expected.size() >= 2);
        // Equality checks titles, times and count together, with both lists in time order.
        assertEquals(expected, autoAlarms());

        // tab 2 shows each under its day; the first one's notification is scheduled
        AlarmFragment tab2 = (AlarmFragment) tab(tabs, 2);
        // The wait is for at least 2n-1 rows, so three alarms need at least five rows.
        settle(() -> alarmRows(tab2).size() >= 2 * expected.size() - 1, 3000);
        closeTips();
        AppTestSupport.savePng(tabs, new File("target/auto-alarm-tab2.png"));
        List<String> rows = alarmRows(tab2);
        for (TvAlarmItem item : new TvAlarmStorage(app, "auto").getAll()) {
            assertTrue(rows.toString(), rows.contains(item.title));
        }
        TvAlarmItem[] found = new TvAlarmStorage(app, "auto").getAll();
        // The first stored alarm must sit under the header for its own broadcast day.
        assertEquals("# " + dayHeader(tabs, found[0].start), headerAbove(rows, found[0].title));
        assertTrue(settle(() -> nextNotification() == AlarmTabTest.firstNotification(found), 5000));

        // deleting the keyword empties them
        tab(tabs, 3);
        conditionMenu(tab3, "Quiz", 1);
        yes();
        // Deletion runs asynchronously, so the wait allows up to 10 seconds.
        assertTrue(settle(() -> autoAlarms().isEmpty(), 10000));
        assertEquals("", conditionsShown(tab3));
        tab(tabs, 2);
        assertTrue(settle(() -> alarmRows(tab2).isEmpty(), 3000));
        // Zero means no notification is pending any more.
        assertEquals(0, nextNotification());
    }

    @Test
    public void aKeywordIsEditedInTheSearchScreenAndAllAreDeletedAtOnce() throws Exception {
        TvAlarmConditionStorage conditions = new TvAlarmConditionStorage(app, "default");
        TvAlarmCondition quiz = condition("Quiz", 2, 104);
        quiz.genreId = "5,10";
        quiz.exclude = "Show";
        // a day past the days searched, so it takes nothing away here
        quiz.excludeDay = "" + LocalDateTime.now(ZoneOffset.ofHours(7)).minusHours(5).toLocalDate().plusDays(3).getDayOfWeek().getValue() % 7;
        conditions.put(quiz);
        conditions.put(condition("Tin trưa", 1));
        Activity tabs = startTabs();
        AutoAlarmFragment tab3 = (AutoAlarmFragment) tab(tabs, 3);
        // Rows appear in storage order, each showing the keyword and then its area names.
        assertEquals("Quiz\nTP.HCM,CS\nTin trưa\nHà Nội\n", conditionsShown(tab3));

        // edit: the search screen opens on the keyword and its areas; saving replaces it
        conditionMenu(tab3, "Quiz", 0);
        settle(() -> shown(tabs) instanceof SearchFragment, 2000);
        // Editing opens the search screen with the stored keyword already filled in.
        assertEquals("Quiz", ((EditText) shown(tabs).getView().findViewById(R.id.word)).getText().toString());
        saveKeyword(tabs, "Kids Quiz");
        assertEquals("Kids Quiz\nTP.HCM,CS\nTin trưa\nHà Nội\n", conditionsShown(tab3));
        TvAlarmCondition edited = conditions.getAll().get(0);
        // Saving replaces only the word. Genre, exclusion and excluded day carry over from the old
        // condition.
        assertEquals(Arrays.asList("Kids Quiz", "5,10", "Show", quiz.excludeDay),
                Arrays.asList(edited.word, edited.genreId, edited.exclude, edited.excludeDay));
        // No alarm from the old "Quiz" keyword is left, apart from titles starting with "Kids
        // Quiz".
        for (String alarm : autoAlarms()) {
            assertTrue(alarm, alarm.startsWith("Kids Quiz ") || alarm.startsWith("Tin trưa "));
        }
        assertTrue(autoAlarms().toString(), autoAlarms().toString().contains("Kids Quiz "));
        closeTips();
        AppTestSupport.savePng(tabs, new File("target/auto-alarm-tab3.png"));

        // delete all
        tab3.getView().findViewById(R.id.check_delete_all).performClick();
        tab3.getView().findViewById(R.id.btn_delete).performClick();
        yes();
        assertTrue(settle(() -> autoAlarms().isEmpty(), 10000));
        assertEquals(0, conditions.getAll().size());
        assertEquals("", conditionsShown(tab3));
    }

    @Test
    public void theLastOfFiveKeywordsIsEditedInPlaceWhenTheServerPutsAnAdEveryThreeResults() throws Exception {
        TvAlarmConditionStorage conditions = new TvAlarmConditionStorage(app, "default");
        for (String word : new String[] {"A", "B", "C", "D", "Quiz"}) {
            conditions.put(condition(word, 104));
        }
        Activity tabs = startTabs();
        // Both static settings are saved so the finally block can restore them even when the test
        // fails, leaving other tests on the defaults.
        int perAd = SearchFragment.numberItemShowAd;
        int divisor = SearchFragment.indexDivisor;
        SearchFragment.numberItemShowAd = 3; // the app setting number_item_show_ad
        try {
            AutoAlarmFragment tab3 = (AutoAlarmFragment) tab(tabs, 3);
            conditionMenu(tab3, "Quiz", 0);
            saveKeyword(tabs, "Kids Quiz");
        } finally {
            SearchFragment.numberItemShowAd = perAd;
            SearchFragment.indexDivisor = divisor;
        }
        List<String> words = new ArrayList<>();
        for (TvAlarmCondition c : conditions.getAll()) {
            words.add(c.word);
        }
        // The fifth condition is replaced in its own slot, and the order of the others is
        // unchanged.
        assertEquals(Arrays.asList("A", "B", "C", "D", "Kids Quiz"), words);
    }

    @Test
    public void pullingTab2AndEachUpdateServiceRefreshTheAutomaticAlarmsFromTheKeywords() throws Exception {
        new TvAlarmConditionStorage(app, "default").put(condition("Quiz", 2, 101, 102, 103, 104));
        Activity tabs = startTabs();
        // The auto storage is cleared after start-up, so the refill seen next can only come from
        // the pull.
        new TvAlarmStorage(app, "auto").clear();
        AlarmFragment tab2 = (AlarmFragment) tab(tabs, 2);
        assertTrue(settle(() -> alarmRows(tab2).isEmpty(), 3000));

        // pull the list down
        View pull = tab2.getView().findViewById(R.id.activity_main_swipe_refresh_layout);
        long t = SystemClock.uptimeMillis();
        float y = 100;
        // One down, ten moves 30 px and 20 ms apart, and an up 300 px below the start make a
        // downward pull on the refresh layout.
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        for (int i = 1; i <= 10; i++) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 100, y + 30 * i, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 100, y + 300, 0));
        List<String> expected = quizPrograms();
        // The expected list is computed once and compared on every poll.
        assertTrue(settle(() -> expected.equals(autoAlarms()), 10000));
        assertTrue(settle(() -> alarmRows(tab2).size() >= 2 * expected.size() - 1, 3000));

        // the update services bring the same alarms
        for (Class<? extends Service> service : Arrays.asList(AutoAlarmUpdateNewService.class,
                AutoAlarmUpdateNewServiceOnce.class, AutoAlarmUpdateNewStartAppService.class)) {
            // Clearing before each service shows that the alarms were refilled by that service
            // alone.
            new TvAlarmStorage(app, "auto").clear();
            // Each service is created and then sent one start command with flags 0 and start id 1.
            Robolectric.buildService(service, new Intent(app, service)).create().startCommand(0, 1);
            assertTrue(service.getSimpleName() + " " + autoAlarms(), settle(() -> expected.equals(autoAlarms()), 10000));
        }
        // without a keyword, the update services clear them (the top-up one, Once, leaves them)
        List<TvAlarmItem> found = Arrays.asList(new TvAlarmStorage(app, "auto").getAll());
        // Every stored condition is removed, passing a copy of the stored list.
        new TvAlarmConditionStorage(app, "default").removeAll(new ArrayList<>(new TvAlarmConditionStorage(app, "default").getAll()));
        for (Class<? extends Service> service : Arrays.asList(AutoAlarmUpdateNewService.class, AutoAlarmUpdateNewStartAppService.class)) {
            // The alarms are restored first, so an empty result shows that this service cleared
            // them.
            new TvAlarmStorage(app, "auto").putAll(found);
            Robolectric.buildService(service, new Intent(app, service)).create().startCommand(0, 1);
            assertTrue(service.getSimpleName(), settle(() -> autoAlarms().isEmpty(), 10000));
        }
    }
}
