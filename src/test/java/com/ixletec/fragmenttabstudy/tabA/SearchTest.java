/*
 * Drives the search tab end to end in Robolectric: each test starts the app against a freshly
 * reset local server, waits for start-up data, then types, taps and answers dialogs as a user
 * would. Results are read back through rows, which turns the fragment's adapter into header, ad
 * and title strings, while the server's recorded "/search" and "/search_new_post" requests show
 * what the app asked for. Almost every step ends in settle or a polling waitFor, because clicks
 * post work to the main looper and server replies arrive later. Other tests reuse rows, click,
 * settle and clickText.
 */
package com.ixletec.fragmenttabstudy.tabA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tv.belteren.AppTestSupport.findText;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.ixletec.fragmenttabstudy.base.AppMainTabActivity;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import localserver.LocalServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import tv.belteren.AppTestSupport;
import tv.belteren.R;

/** The search tab (tab 4) from the app's start, as a new user drives it. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class SearchTest {

    /**
     * The activity of the current test, set by startApp or by the keyword-intent test; selectTab,
     * current and waitForText read it.
     */
    private AppMainTabActivity main;

    @Test
    public void searchListsMatchesUnderTheirDayAndFiltersNarrowThem() throws Exception {
        SearchFragment search = openSearchTab();
        View root = search.rootView;
        click(root, R.id.search);
        // An empty keyword must not reach the server; the screen shows the search-first hint
        // instead.
        assertEquals("no search for an empty keyword", 0, LocalServer.received("/search").size());
        assertTrue(AppTestSupport.screenText(root).contains(text(R.string.label_search_first)));

        pickArea(root, "TP. Hồ Chí Minh (mặt đất)");
        click(root, R.id.area);
        // Reopening the area picker shows the chosen area as its checked row; it is then closed
        // with No.
        ListView areas = ShadowDialog.getLatestDialog().findViewById(R.id.lstItem);
        assertEquals("TP. Hồ Chí Minh (mặt đất)", areas.getAdapter().getItem(areas.getCheckedItemPosition()));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
        // Today's broadcast day is left out, so each program of the two-day data shows once.
        click(root, R.id.search_day);
        Dialog days = ShadowDialog.getLatestDialog();
        ListView dayList = days.findViewById(R.id.lstItem);
        // Positions run Sunday 0 to Saturday 6, which is what getValue() % 7 gives (Sunday's 7
        // becomes 0). The clock is read at UTC+7 less five hours, so at 03:00 on a Tuesday it
        // reads Monday 22:00 and clicks position 1: before 05:00 the previous day still counts as
        // today.
        Shadows.shadowOf(dayList).performItemClick(
                LocalDateTime.now(ZoneOffset.ofHours(7)).minusHours(5).getDayOfWeek().getValue() % 7);
        days.findViewById(R.id.btn_yes).performClick();
        List<String> rows = search(search, "Quiz");
        // Two day headers, each followed by one matching program.
        assertEquals(4, rows.size());
        assertTrue(rows.get(0).startsWith("# ") && rows.get(2).startsWith("# "));
        assertEquals("Quiz Show: Hỏi nhanh đáp gọn", rows.get(1));
        assertEquals("Kids Quiz", rows.get(3));

        // Limiting the genre to one leaves just one program under its header.
        click(root, R.id.search_genre);
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Giáo dục");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        rows = search(search, "Quiz");
        assertEquals(2, rows.size());
        assertEquals("Quiz Show: Hỏi nhanh đáp gọn", rows.get(1));
    }

    @Test
    public void fromAResultDetailsAnAlarmShownInTab2AndItsTitleSearched() throws Exception {
        SearchFragment search = openSearchTab();
        View root = search.rootView;
        pickArea(root, "TP. Hồ Chí Minh (mặt đất)");
        List<String> rows = search(search, "Quiz Show");
        assertEquals("Quiz Show: Hỏi nhanh đáp gọn", rows.get(1));
        openRow(search, 1);
        assertEquals("Quiz Show: Hỏi nhanh đáp gọn", ((TextView) root.findViewById(R.id.details_title)).getText().toString());

        int before = LocalServer.received("/search").size();
        click(root, R.id.details_title_search);
        // The title search sends a new request; waiting for the count to pass before keeps the
        // earlier search's reply from ending the wait.
        waitFor(() -> LocalServer.received("/search").size() > before
                && root.findViewById(R.id.loading).getVisibility() == View.GONE);
        // The new request's keyword w is the program's full title.
        assertEquals("Quiz Show: Hỏi nhanh đáp gọn", LocalServer.received("/search").get(before).get("w"));
        assertEquals("Quiz Show: Hỏi nhanh đáp gọn", rows(search).get(1));
        openRow(search, 1);
        // Adds an alarm from the details and confirms it; after settling, tab 2 must list the
        // program.
        click(root, R.id.details_alarm);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        settle();
        selectTab(2);
        assertTrue(waitForText("Quiz Show: Hỏi nhanh đáp gọn"));
    }

    @Test
    public void keywordSavedAsAutoAlarmConditionThenAutoAlarmsRefreshed() throws Exception {
        SearchFragment search = openSearchTab();
        View root = search.rootView;
        pickArea(root, "TP. Hồ Chí Minh (mặt đất)");
        search(search, "Quiz");
        click(root, R.id.add_alarm);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // Saving the condition posts it to the server; the keyword is compared after trimming.
        waitFor(() -> !LocalServer.received("/search_new_post").isEmpty());
        assertEquals("Quiz", LocalServer.received("/search_new_post").get(0).get("w").trim());
        // The confirmation message is the string resource with #word# replaced by the keyword.
        assertTrue(waitForText(text(R.string.search_added_to_alarm).replace("#word#", "Quiz")));
        // The dialog's open-alarm choice switches to the automatic-alarm list, which must show the
        // keyword, and tab 2 the alarm it produced.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text(R.string.search_open_alarm));
        assertTrue(current() instanceof AutoAlarmFragment);
        assertTrue(waitForText("Quiz"));
        selectTab(2);
        assertTrue(waitForText("Quiz Show: Hỏi nhanh đáp gọn"));
    }

    @Test
    public void searchesAreKeptInTheHistoryToPickAgainAndToDelete() throws Exception {
        SearchFragment search = openSearchTab();
        search(search, "Quiz");
        search(search, "Cartoon");
        // Typing a letter offers the past searches that start with it; one is picked and searched.
        android.widget.AutoCompleteTextView word = search.rootView.findViewById(R.id.word);
        click(search.rootView, R.id.clear);
        word.setText("Q");
        // Of the two past searches only Quiz starts with Q, so exactly one suggestion is offered.
        waitFor(() -> word.getAdapter().getCount() == 1);
        long t = android.os.SystemClock.uptimeMillis();
        // A tap on the field, sent as a press and a lift 50 ms later at the same point, opens the
        // suggestion popup.
        word.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        word.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        settle();
        assertTrue(word.isPopupShowing());
        // The popup is read from the view's mPopup field by reflection to reach its list of
        // suggestions.
        ListView offered = ((android.widget.ListPopupWindow) org.robolectric.util.ReflectionHelpers.getField(word, "mPopup")).getListView();
        Shadows.shadowOf(offered).performItemClick(0);
        assertEquals("Quiz", word.getText().toString());
        click(search.rootView, R.id.search);
        // The third request, at index 2, must carry the picked word.
        waitFor(() -> LocalServer.received("/search").size() == 3);
        assertEquals("Quiz", LocalServer.received("/search").get(2).get("w"));

        selectTab(5);
        click(main.getWindow().getDecorView(), R.id.btn_setting_keyword);
        assertTrue(current() instanceof SearchHistoryFragment);
        SearchHistoryFragment history = (SearchHistoryFragment) current();
        ListView list = history.rootView.findViewById(R.id.lst_keyword);
        assertEquals(2, list.getAdapter().getCount());
        // The history order is not fixed, so the row whose item is Quiz is built and its delete
        // box ticked.
        View quiz = list.getAdapter().getView(list.getAdapter().getItem(0).equals("Quiz") ? 0 : 1, null, list);
        quiz.findViewById(R.id.check_delete).performClick();
        settle();
        click(history.rootView, R.id.btn_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        settle();
        // Only the keyword left unticked remains.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Cartoon", list.getAdapter().getItem(0));
    }

    @Test
    public void nativeAdRowsShowNothingAndTheListStillWorks() throws Exception {
        SearchFragment search = openSearchTab();
        pickArea(search.rootView, text(R.string.search_all));
        List<String> rows = search(search, "Chương trình đêm");
        // Nineteen rows with one native ad at position 12, counted by the adapter like any other
        // row.
        assertEquals(19, rows.size());
        int ad = rows.indexOf("[ad]");
        assertEquals(12, ad);
        UnifiedNativeAdView adView = (UnifiedNativeAdView) search.adapter.getView(ad, null, null);
        // The ad view carries no text.
        assertEquals("", AppTestSupport.screenText(adView));
        // A row past the ad still opens its own program, so positions after the ad stay aligned
        // with the programs.
        openRow(search, ad + 2);
        assertEquals(rows.get(ad + 2), ((TextView) search.rootView.findViewById(R.id.details_title)).getText().toString());
    }

    @Test
    public void aTitleFromTheGridDetailsIsSearchedOnTheSearchTab() throws Exception {
        startApp();
        ProgramGuideFragment guide = (ProgramGuideFragment) current();
        // displayedPrograms being set means the grid has programs, so the touch below lands on
        // one.
        waitFor(() -> guide.displayedPrograms != null);
        View grid = main.findViewById(R.id.pg_list);
        int[] at = new int[2];
        grid.getLocationInWindow(at);
        // A program opens when the finger rests on it for the touch wait time, then lifts.
        float x = at[0] + grid.getWidth() / 4f;
        float y = at[1] + grid.getHeight() / 3f;
        long t = android.os.SystemClock.uptimeMillis();
        View window = main.getWindow().getDecorView();
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // The lift is sent only once the fragment reports a long press pending, timed 350 ms after
        // the press.
        assertTrue(AppTestSupport.waitFor(() -> guide.longPressPending, 5000));
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 350, android.view.MotionEvent.ACTION_UP, x, y, 0));
        waitFor(() -> guide.selectedProgram != null && main.findViewById(R.id.details).getVisibility() == View.VISIBLE);
        String title = guide.selectedProgram.title;
        click(main.getWindow().getDecorView(), R.id.details_title_search);
        // The first item of the dialog that the details search opens is chosen.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> current() instanceof SearchFragment && !LocalServer.received("/search").isEmpty());
        SearchFragment search = (SearchFragment) current();
        waitFor(() -> search.rootView.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertEquals(title, ((TextView) search.rootView.findViewById(R.id.word)).getText().toString());
        assertTrue(rows(search).contains(title));

        // Again, with the search tab already open: the same fragment searches the new word.
        ((TextView) search.rootView.findViewById(R.id.word)).setText("");
        // The word was just cleared, so the assertion below proves the second search set it again.
        selectTab(0);
        click(main.getWindow().getDecorView(), R.id.details_title_search);
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> LocalServer.received("/search").size() == 2);
        // The tab switch reuses the open SearchFragment instead of making a new one.
        assertTrue(current() == search);
        assertEquals(title, ((TextView) search.rootView.findViewById(R.id.word)).getText().toString());
    }

    @Test
    public void aConditionWithoutGenresOpenedFromTheAutoAlarmTabSearchesEveryGenreAndIsSavedInPlace() throws Exception {
        // The older screens save a keyword condition with no genre (tv.calleza.SearchScreen).
        vn.dralevia.android.tv.model.TvAlarmCondition condition = new vn.dralevia.android.tv.model.TvAlarmCondition();
        condition.word = "Người lái đò";
        // Area id 2 and no genre; opened from tab 3, it returns one matching program under one day
        // header.
        condition.areaIds.add(2);
        new vn.dralevia.android.tv.model.TvAlarmConditionStorage(RuntimeEnvironment.getApplication(), "default").put(condition);
        startApp();
        selectTab(3);
        waitFor(() -> findText(main.getWindow().getDecorView(), "Người lái đò") != null);
        clickText(main.getWindow().getDecorView(), "Người lái đò");
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> current() instanceof SearchFragment && !LocalServer.received("/search").isEmpty()
                && ((SearchFragment) current()).rootView.findViewById(R.id.loading).getVisibility() == View.GONE);
        SearchFragment search = (SearchFragment) current();
        List<String> rows = rows(search);
        assertEquals(2, rows.size());
        assertEquals("Phim điện ảnh: Người lái đò", rows.get(1));

        // Saved again, it takes the old condition's place, and the dialog leads back to the list.
        click(search.rootView, R.id.add_alarm);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(waitForText(text(R.string.search_open_alarm2)));
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text(R.string.search_open_alarm2));
        assertTrue(current() instanceof AutoAlarmFragment);
        List<vn.dralevia.android.tv.model.TvAlarmCondition> saved =
                new vn.dralevia.android.tv.model.TvAlarmConditionStorage(main, "default").getAll();
        assertEquals(1, saved.size());
        // The condition is replaced rather than added, and now names all sixteen genre ids 0 to
        // 15.
        assertEquals("0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15", saved.get(0).genreId);
    }

    @Test
    public void theTabsOpenedWithAKeywordSearchIt() throws Exception {
        // As TopScreen and AlarmDetailsScreen open them.
        AppTestSupport.startServer();
        LocalServer.reset();
        // Extras for the tab index, keyword, a main area and a list of target areas.
        Intent intent = new Intent().putExtra("tab_selected", 4).putExtra("SearchKeyword", "Cartoon")
                .putExtra("SearchMainArea", 100).putExtra("SearchTargetArea", new int[] {101, 102, 103, 105, 104});
        // The activity is built straight from the intent, skipping launchToTabs, so the search
        // must start from the extras alone.
        main = Robolectric.buildActivity(AppMainTabActivity.class, intent).setup().get();
        waitFor(() -> current() instanceof SearchFragment && LocalServer.received("/search").size() > 0
                && ((SearchFragment) current()).rootView.findViewById(R.id.loading).getVisibility() == View.GONE);
        // The first request carries the keyword from the intent.
        assertEquals("Cartoon", LocalServer.received("/search").get(0).get("w"));
        assertTrue(rows((SearchFragment) current()).contains("Cartoon Time"));
    }

    // ---- driving the app

    /** Starts the app as a new user does and opens the search tab. */
    private SearchFragment openSearchTab() throws Exception {
        startApp();
        // Tab 4 is the search tab; current then holds its fragment.
        selectTab(4);
        return (SearchFragment) current();
    }

    /** Starts the app as a new user does, up to its tabs. */
    private void startApp() throws Exception {
        AppTestSupport.startServer();
        // Clears the server's recorded requests so each test's counts start at zero.
        LocalServer.reset();
        // After launch, polls up to 10 s for started services, non-empty genre colours and rows in
        // the TvListDatabase.
        main = (AppMainTabActivity) AppTestSupport.launchToTabs();
        // The waves and genres arrive from the server at start.
        AppTestSupport.waitFor(() -> AppTestSupport.runStartedServices() != null && !tv.belteren.AppController.getInstance().getColorGenes().isEmpty()
                && new vn.dralevia.android.tv.common.TvListDatabase(main).loadAll().size() > 0, 10000);
    }

    private void selectTab(int tab) throws InterruptedException {
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        // Clicks the tab widget's child at the index, as a user does; 200 ms of idling lets the
        // fragment swap in.
        tabs.getTabWidget().getChildTabViewAt(tab).performClick();
        AppTestSupport.idle(200);
    }

    private android.app.Fragment current() {
        // The fragment in the tab content container: the tab shown now, or a screen opened over
        // it.
        return main.getFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    /** Types the word, taps Search and returns the rows once the result is shown. */
    private List<String> search(SearchFragment search, String word) throws InterruptedException {
        // Counted before the click so the wait needs a request sent by this search.
        int before = LocalServer.received("/search").size();
        ((TextView) search.rootView.findViewById(R.id.word)).setText(word);
        click(search.rootView, R.id.search);
        // The loading cover goes once the result is shown.
        waitFor(() -> LocalServer.received("/search").size() > before
                && search.rootView.findViewById(R.id.loading).getVisibility() == View.GONE);
        return rows(search);
    }

    /** The result rows: "# day" for a header, "[ad]" for an ad row, else the program's title. */
    static List<String> rows(SearchFragment search) {
        ListView list = search.rootView.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < search.adapter.getCount(); i++) {
            // A fresh view per position (null convert view), so each row's text is its own.
            View row = search.adapter.getView(i, null, list);
            // Ad rows are tested first; a plain TextView is a day header; any other row has a
            // title child.
            if (row instanceof UnifiedNativeAdView) {
                rows.add("[ad]");
            } else if (row instanceof TextView) {
                rows.add("# " + ((TextView) row).getText());
            } else {
                rows.add(((TextView) row.findViewById(R.id.title)).getText().toString());
            }
        }
        return rows;
    }

    private void pickArea(View root, String label) throws InterruptedException {
        click(root, R.id.area);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lstItem);
        // Clicks every row whose label equals the given one; with no match nothing is picked and
        // no error is raised.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i))) {
                Shadows.shadowOf(list).performItemClick(i);
            }
        }
        settle();
    }

    /** Taps a result row. */
    private static void openRow(SearchFragment search, int position) {
        // Clicking the row built by the adapter runs the same listener as a tap on the list.
        search.adapter.getView(position, null, search.rootView.findViewById(R.id.list)).performClick();
        settle();
        assertEquals(View.VISIBLE, search.rootView.findViewById(R.id.details).getVisibility());
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Settles before each check, so posted work runs while polling; not reaching the condition
        // within 10 s fails the test.
        assertTrue(AppTestSupport.waitFor(() -> {
            settle();
            return condition.getAsBoolean();
        }, 10000));
    }

    /** Waits until the screen (or the dialog shown last) holds the text. */
    private boolean waitForText(String text) throws InterruptedException {
        return AppTestSupport.waitFor(() -> {
            settle();
            // Running started services lets work handed to services finish between checks.
            AppTestSupport.runStartedServices();
            // The latest dialog is searched only while it is showing, since a dismissed one stays
            // the latest.
            Dialog dialog = ShadowDialog.getLatestDialog();
            return AppTestSupport.screenText(main.getWindow().getDecorView()).contains(text)
                    || dialog != null && dialog.isShowing() && AppTestSupport.screenText(dialog.getWindow().getDecorView()).contains(text);
        }, 10000);
    }

    static void click(View root, int id) throws InterruptedException {
        root.findViewById(id).performClick();
        settle();
    }

    /** Lets the main looper's clock run on, so windows are laid out and animations end. */
    static void settle() {
        // 300 ms of looper time per call; handlers posted further ahead stay queued.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    static void clickText(View root, String text) throws InterruptedException {
        View view = findText(root, text);
        if (view == null) {
            // The message lists the root's text to show what was there instead.
            throw new AssertionError("no " + text + " in " + AppTestSupport.screenText(root));
        }
        view.performClick();
        settle();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
