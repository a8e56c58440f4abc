/*
 * Checks TopScreen's menu and the help and feedback screens under Robolectric. Each menu entry
 * either starts AppMainTabActivity on a given tab, possibly with one int extra, or opens another
 * activity; click captures the intent and assertTab checks it. The menu test also stores an
 * enabled keyword condition before opening the screen, so it can check the automatic-alarm refresh
 * against the local server and that CheckerService starts after a second. The other two tests
 * check the URL loaded by the help page and the fields the feedback screen sends.
 */
package tv.calleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;
import com.ixletec.fragmenttabstudy.base.AppMainTabActivity;
import com.mellator.android.uc.CheckerService;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import localserver.LocalServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import tv.belteren.AppTestSupport;
import tv.belteren.R;
import vn.dralevia.android.tv.model.TvAlarmCondition;
import vn.dralevia.android.tv.model.TvAlarmConditionStorage;
import vn.dralevia.android.tv.model.TvAlarmStorage;

@RunWith(RobolectricTestRunner.class)
public class TopScreenTest {

    /**
     * Pops the intent the click started; if nothing started, the failure message is the view's
     * resource entry name, such as "open_list".
     */
    private static Intent click(Activity top, int id) {
        top.findViewById(id).performClick();
        Intent next = Shadows.shadowOf(top).getNextStartedActivity();
        assertNotNull(top.getResources().getResourceEntryName(id), next);
        return next;
    }

    /**
     * Missing extras read as -1, so a missing tab_selected never matches; a null extra name skips
     * the second check.
     */
    private static void assertTab(Intent intent, int tab, String extra, int value) {
        assertEquals(AppMainTabActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(tab, intent.getIntExtra("tab_selected", -1));
        if (extra != null) {
            assertEquals(value, intent.getIntExtra(extra, -1));
        }
    }

    @Test
    public void menuOpensTabsAndScreensAndStartsCheckerService() throws Exception {
        AppTestSupport.startServer();
        LocalServer.reset();
        TvAlarmCondition news = new TvAlarmCondition();
        news.word = "Thời sự";
        news.areaIds.add(1);
        new TvAlarmConditionStorage(RuntimeEnvironment.getApplication(), "default").put(news);
        Activity top = Robolectric.buildActivity(TopScreen.class,
                new Intent(RuntimeEnvironment.getApplication(), TopScreen.class)).setup().get();
        top.findViewById(R.id.tv_tv_schedule).performClick();
        // The program-list entry opens tab 0 with search_selected 0.
        assertTab(click(top, R.id.open_list), 0, "search_selected", 0);
        assertTab(click(top, R.id.tv_my_schedule), 1, null, 0);
        top.findViewById(R.id.tv_program_search).performClick();
        ((TextView) top.findViewById(R.id.word)).setText(" news ");
        Intent search = click(top, R.id.search);
        // The search opens tab 4 and passes SearchMainArea 100 along with the keyword.
        assertTab(search, 4, "SearchMainArea", 100);
        // The keyword is typed as " news " and arrives trimmed as "news".
        assertEquals("news", search.getStringExtra("SearchKeyword"));
        top.findViewById(R.id.tv_alarm).performClick();
        assertTab(click(top, R.id.open_alarm_keywords), 3, "alarm_selected", 0);
        // Both the alarm manager and the alarm preferences open tab 2; alarm_selected 1 and 2 tell
        // them apart, while the keyword entry uses tab 3 with 0.
        assertTab(click(top, R.id.open_alarm_manager), 2, "alarm_selected", 1);
        assertTab(click(top, R.id.open_alarm_preferences), 2, "alarm_selected", 2);
        assertTab(click(top, R.id.setting), 5, null, 0);
        assertEquals(KeywordManagerActivity.class.getName(), click(top, R.id.setting_keywords).getComponent().getClassName());
        assertEquals(FeedbackActivity.class.getName(), click(top, R.id.contact_us).getComponent().getClassName());
        assertEquals(HelpWebActivity.class.getName(), click(top, R.id.help).getComponent().getClassName());

        // The enabled keyword conditions refresh the automatic alarms at start.
        assertTrue(AppTestSupport.waitFor(() -> {
            // getAll can throw IOException, which the lambda turns into false so polling goes on
            // until the 10000 ms limit.
            try {
                return new TvAlarmStorage(top, "auto").getAll().length > 0;
            } catch (java.io.IOException e) {
                return false;
            }
        }, 10000));
        assertEquals("Thời sự", new TvAlarmStorage(top, "auto").getAll()[0].title);
        // The start-time search sends the stored condition's area id 1 as a.
        assertEquals("1", LocalServer.received("/search_new_post_start_app").get(0).get("a"));

        // Advances the main looper's clock by one second, so the delayed start of CheckerService
        // runs before the queue of started services is drained.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        boolean checker = false;
        // Each getNextStartedService call removes one intent, so the loop ends when the queue is
        // empty, and the |= keeps checker true once any intent targets CheckerService.
        for (Intent started; (started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
            checker |= CheckerService.class.getName().equals(started.getComponent().getClassName());
        }
        assertEquals("CheckerService started a second after opening", true, checker);
    }

    @Test
    public void helpShowsTheServersHelpPage() throws Exception {
        Activity help = Robolectric.buildActivity(HelpWebActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HelpWebActivity.class)).setup().get();
        WebView web = help.findViewById(R.id.webview);
        // The web view's last loaded URL must be exactly the help_url string resource.
        assertEquals(help.getString(R.string.help_url), Shadows.shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void feedbackIsSentToTheServer() throws Exception {
        AppTestSupport.startServer();
        LocalServer.reset();
        Activity feedback = Robolectric.buildActivity(FeedbackActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FeedbackActivity.class)).setup().get();
        ((TextView) feedback.findViewById(R.id.edt_add)).setText("an@example.vn");
        ((TextView) feedback.findViewById(R.id.edt_content)).setText("Thêm kênh VTV5 được không?");
        feedback.findViewById(R.id.btn_send).performClick();
        // The screen finishes itself after sending, which marks the end of the request; the wait
        // lasts up to 10000 ms.
        assertTrue(AppTestSupport.waitFor(feedback::isFinishing, 10000));
        Map<String, String> sent = LocalServer.received("/feedback").get(0);
        assertEquals("an@example.vn", sent.get("address"));
        assertEquals("Thêm kênh VTV5 được không?", sent.get("content"));
        // Along with the address and content fields, the screen sends version "1.0".
        assertEquals("1.0", sent.get("version"));
    }
}
