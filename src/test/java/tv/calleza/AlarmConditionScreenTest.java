/*
 * Checks the two keyword screens against conditions stored under "default". conditions() calls
 * AppTestSupport.startServer and LocalServer.reset, waits until UpdateListAreaService has stored
 * five wave labels, and then stores "Thời sự" with area 1 and "Phim" with areas 101 and 104. One
 * test opens AlarmConditionScreen, checks the rows, deletes a keyword, waits for the "auto" alarm
 * store to be refilled, and follows the search and manual buttons. The other test opens
 * KeywordSettingScreen and deletes through the row's menu.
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
import android.widget.ListView;
import java.util.List;
import localserver.LocalServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import tv.belteren.AppTestSupport;
import tv.belteren.R;
import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.model.TvAlarmCondition;
import vn.dralevia.android.tv.model.TvAlarmConditionStorage;
import vn.dralevia.android.tv.model.TvAlarmStorage;

/** The automatic-alarm keyword screens, on the storage of the automatic-alarm tab. */
@RunWith(RobolectricTestRunner.class)
public class AlarmConditionScreenTest {
    private Application app;

    @Before
    public void conditions() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppTestSupport.startServer();
        LocalServer.reset();
        // The waves as the app's start stores them (the area labels).
        app.startService(new Intent(app, UpdateListAreaService.class));
        // runUntil gets 10000 ms to see all five labels; the row texts asserted later depend on
        // them.
        assertTrue(AppTestSupport.runUntil(() -> AppPreferences.getListWaveShort(app).length == 5, 10000));
        TvAlarmConditionStorage storage = new TvAlarmConditionStorage(app, "default");
        storage.put(condition("Thời sự", 1));
        storage.put(condition("Phim", 101, 104));
    }

    /**
     * Adds one area id for each extra argument; with no arguments, areaIds stays as
     * TvAlarmCondition left it.
     */
    private static TvAlarmCondition condition(String word, int... areas) {
        TvAlarmCondition c = new TvAlarmCondition();
        c.word = word;
        for (int area : areas) {
            c.areaIds.add(area);
        }
        return c;
    }

    /**
     * Builds row i afresh from the adapter, with no view to reuse, and flattens it with
     * screenText. Row 0 reads "Phim\nBS1,CS\n": the keyword, then the labels of areas 101 and 104.
     */
    private static String row(ListView list, int i) {
        return AppTestSupport.screenText(list.getAdapter().getView(i, null, list));
    }

    private static ListView list(Activity screen) throws Exception {
        ListView list = screen.findViewById(R.id.list);
        // Waits up to 5000 ms for a non-empty adapter, since the list can be filled after setup
        // returns; an empty list fails the test here.
        assertTrue(AppTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 5000));
        return list;
    }

    private static void choose(int item) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        AppTestSupport.idle(0);
    }

    private static void yes() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle(0);
    }

    private List<TvAlarmCondition> stored() throws Exception {
        // Reads a new storage over the same "default" name each time, so it sees what the screen
        // saved.
        return new TvAlarmConditionStorage(app, "default").getAll();
    }

    @Test
    public void alarmConditionScreenListsDeletesAndSearchesKeywords() throws Exception {
        // The extras name "Thời sự" with area 1, which is already stored, and the list still shows
        // exactly two rows.
        Activity screen = Robolectric.buildActivity(AlarmConditionScreen.class, new Intent(app, AlarmConditionScreen.class)
                .putExtra("NewKeyword", "Thời sự").putExtra("NewAreaIds", new int[] {1})).setup().get();
        ListView list = list(screen);
        assertEquals("Phim\nBS1,CS\n", row(list, 0));
        assertEquals("Thời sự\nHà Nội\n", row(list, 1));

        // Ticked for deletion, then deleted: the automatic alarms are refreshed from what is left.
        list.getAdapter().getView(0, null, list).findViewById(R.id.check_delete).performClick();
        // Ticking a row reveals the delete button.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_delete).getVisibility());
        screen.findViewById(R.id.btn_delete).performClick();
        yes();
        // After confirming, one condition remains.
        assertEquals(1, stored().size());
        // getAll can throw IOException, which the lambda cannot pass on, so a failed read counts
        // as false.
        assertTrue(AppTestSupport.runUntil(() -> {
            try {
                return new TvAlarmStorage(app, "auto").getAll().length > 0;
            } catch (java.io.IOException e) {
                return false;
            }
        }, 10000));
        // The automatic alarm for the remaining keyword carries the keyword as its title.
        assertEquals("Thời sự", new TvAlarmStorage(app, "auto").getAll()[0].title);

        // The keyword's menu searches it.
        list.getAdapter().getView(0, null, list).findViewById(R.id.title).performClick();
        // Item 0 of the keyword's menu starts SearchScreen with the keyword as SearchKeyword.
        choose(0);
        Intent search = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(SearchScreen.class.getName(), search.getComponent().getClassName());
        assertEquals("Thời sự", search.getStringExtra("SearchKeyword"));
        // The manual button opens AlarmManagerScreen.
        screen.findViewById(R.id.manual).performClick();
        assertEquals(AlarmManagerScreen.class.getName(), Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void keywordSettingScreenListsAndDeletesKeywords() throws Exception {
        Activity screen = Robolectric.buildActivity(KeywordSettingScreen.class, new Intent(app, KeywordSettingScreen.class)).setup().get();
        ListView list = list(screen);
        assertEquals("Phim\nBS1,CS\n", row(list, 0));
        // Clicking row 0 ("Phim") opens its menu; item 1 followed by the positive button deletes
        // it, leaving "Thời sự".
        list.performItemClick(null, 0, 0);
        choose(1);
        yes();
        assertEquals("Thời sự", stored().get(0).word);
        assertEquals(1, stored().size());
        // The count is awaited separately, because the adapter may refresh after the store
        // changes.
        assertTrue(AppTestSupport.runUntil(() -> list.getAdapter().getCount() == 1, 5000));
    }
}
