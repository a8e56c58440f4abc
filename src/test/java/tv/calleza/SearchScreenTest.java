/*
 * Drives the search screens against the local test server. The first test searches one area for a
 * keyword with only land and CS ticked, checks the request and the results, sets a manual alarm
 * from a result's details, then turns the keyword into an automatic-alarm condition and follows
 * the screen that opens next. The second test ticks one saved keyword in the keyword manager and
 * deletes it. Both tests answer confirmation dialogs through yes.
 */
package tv.calleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import java.util.Map;
import localserver.LocalServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import tv.belteren.AppTestSupport;
import tv.belteren.R;
import vn.dralevia.android.tv.model.ProgramItem;
import vn.dralevia.android.tv.model.SearchHistoryStorage;
import vn.dralevia.android.tv.model.TvAlarmCondition;
import vn.dralevia.android.tv.model.TvAlarmConditionStorage;
import vn.dralevia.android.tv.model.TvAlarmStorage;

@RunWith(RobolectricTestRunner.class)
public class SearchScreenTest {

    /**
     * Clicks the positive button of the latest AlertDialog, then calls AppTestSupport.idle(0), so
     * the caller can check the dialog's effect on storage right away.
     */
    private static void yes() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle(0);
    }

    @Test
    public void keywordSearchOfTheAreaThenAlarmAndKeywordCondition() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppTestSupport.startServer();
        LocalServer.reset();
        // As MainScreen opens it for Hà Nội (prefecture 1); land and CS only.
        SearchScreen screen = Robolectric.buildActivity(SearchScreen.class,
                new Intent(app, SearchScreen.class).putExtra("SearchMainArea", 1)).setup().get();
        // Unticking the four BS boxes leaves land and CS as the only ticked waves, and that
        // selection shapes the request checked below.
        for (int id : new int[] {R.id.wave_bs1, R.id.wave_bs2, R.id.wave_bs3, R.id.wave_bs4}) {
            ((CheckBox) screen.findViewById(id)).setChecked(false);
        }
        assertEquals(app.getString(R.string.search_wave_land), ((CheckBox) screen.findViewById(R.id.wave_land)).getText().toString());
        ((TextView) screen.findViewById(R.id.word)).setText("Thời sự");
        screen.findViewById(R.id.search).performClick();
        ListView list = screen.findViewById(R.id.list);
        // The search answer arrives asynchronously, so the test polls for up to 10000 ms until the
        // list has an adapter.
        assertTrue(AppTestSupport.waitFor(() -> list.getAdapter() != null, 10000));

        Map<String, String> request = LocalServer.received("/search").get(0);
        // "10,4" is the whole area value the screen sends for area 1 with land and CS ticked; it
        // is compared as a single string.
        assertEquals("10,4", request.get("a"));
        assertEquals("Thời sự", request.get("w"));
        ProgramItem first = (ProgramItem) list.getAdapter().getItem(0);
        // The loop stops at the first null item, so every result before that point must have the
        // keyword as its title.
        for (int i = 0; list.getAdapter().getItem(i) != null; i++) {
            assertEquals("Thời sự", ((ProgramItem) list.getAdapter().getItem(i)).title);
        }

        // A result's details, and an alarm for it.
        list.performItemClick(null, 0, 0);
        assertTrue(AppTestSupport.screenText(screen.findViewById(R.id.details)).contains("Thời sự"));
        screen.findViewById(R.id.details_alarm).performClick();
        yes();
        // The manual alarm is written to the "manual" storage, and its first entry carries the
        // start time of the clicked result.
        assertEquals(first.start, new TvAlarmStorage(app, "manual").getAll()[0].start);
        screen.findViewById(R.id.details).performClick();

        // The keyword becomes an automatic-alarm condition (the tab's storage), then AlarmConditionScreen opens.
        screen.findViewById(R.id.add_alarm).performClick();
        yes();
        // The condition goes to the "default" storage, which is the tab's condition storage.
        TvAlarmCondition condition = new TvAlarmConditionStorage(app, "default").getAll().get(0);
        assertEquals("Thời sự", condition.word);
        // The area ids are compared as a list string, so both their values and their order, 1 and
        // then 104, must match.
        assertEquals("[1, 104]", condition.areaIds.toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppTestSupport.idle(0);
        // getNextStartedActivity removes the pending intent, so this reads the activity started by
        // the neutral button.
        Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(AlarmConditionScreen.class.getName(), next.getComponent().getClassName());
        assertEquals("Thời sự", next.getStringExtra("NewKeyword"));
    }

    @Test
    public void keywordManagerDeletesTheTickedSearchHistory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SearchHistoryStorage history = new SearchHistoryStorage(app, "");
        history.put("Phim");
        history.put("Thời sự");
        Activity screen = Robolectric.buildActivity(KeywordManagerActivity.class, new Intent(app, KeywordManagerActivity.class)).setup().get();
        ListView list = screen.findViewById(R.id.lst_keyword);
        assertEquals(2, list.getAdapter().getCount());
        // The adapter's order is not assumed; the row holding "Phim" is looked up first.
        int phim = "Phim".equals(list.getAdapter().getItem(0)) ? 0 : 1;
        // getView builds a fresh row for that position, and clicking its check box ticks the
        // keyword for deletion.
        list.getAdapter().getView(phim, null, list).findViewById(R.id.check_delete).performClick();
        AppTestSupport.idle(0);
        // The delete button only has to become visible after a keyword is ticked.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_delete).getVisibility());
        screen.findViewById(R.id.btn_delete).performClick();
        yes();
        // Only the unticked keyword is left in storage, and the list adapter shrinks to one entry
        // to match.
        assertEquals("[Thời sự]", java.util.Arrays.toString(history.getAll()));
        assertEquals(1, list.getAdapter().getCount());
    }
}
