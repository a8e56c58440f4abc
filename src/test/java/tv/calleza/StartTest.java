/*
 * Walks the start chain under Robolectric against the local test server, from the manifest's
 * launcher through the questionnaire to the tab activity. The @Before method starts the server and
 * resets its recorded requests, so each test counts only the requests it caused. launchSplash and
 * follow step from one activity to the next, and shown reads the fragment in the tab content area
 * after a short idle. The tests check the services and tabs a new user reaches, that the
 * questionnaire answers are sent exactly once, and that the splash screen refreshes or clears the
 * automatic alarms from the stored conditions.
 */
package tv.calleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import com.ixletec.fragmenttabstudy.base.AppMainTabActivity;
import com.ixletec.fragmenttabstudy.tabA.AlarmFragment;
import com.ixletec.fragmenttabstudy.tabA.AutoAlarmFragment;
import com.ixletec.fragmenttabstudy.tabA.ProgramGuideFragment;
import com.ixletec.fragmenttabstudy.tabA.SearchFragment;
import com.ixletec.fragmenttabstudy.tabA.SettingsFragment;
import com.mellator.android.uc.CheckerService;
import com.mellator.android.uc.NotificationActivity;
import java.util.List;
import java.util.Map;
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
import vn.dralevia.android.tv.model.TvAlarmItem;
import vn.dralevia.android.tv.model.TvAlarmStorage;

/** The start chain: SplashScreen -> EnqueteScreen -> AppMainTabActivity, as a new user meets it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void server() throws Exception {
        AppTestSupport.startServer();
        LocalServer.reset();
    }

    /** Launches the manifest's launcher and waits until it opens the next screen. */
    private static Activity launchSplash() throws Exception {
        // The launch intent comes from the package manager, so this also checks that the
        // manifest's launcher is SplashScreen.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SplashScreen.class.getName(), launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        // peekNextStartedActivity leaves the intent in place, so the caller can still read or
        // follow it; the wait lasts up to 15000 ms.
        assertTrue(AppTestSupport.waitFor(() -> Shadows.shadowOf(splash).peekNextStartedActivity() != null, 15000));
        return splash;
    }

    /** Follows the screen's next activity, which must be of the given class. */
    private static Activity follow(Activity from, Class<?> expected) {
        // Fails unless the next activity exists and has exactly the expected class; subclasses do
        // not count.
        Activity next = AppTestSupport.follow(from);
        assertNotNull(next);
        assertEquals(expected, next.getClass());
        return next;
    }

    /**
     * Idles for 300 before reading, so a tab click's fragment transaction has run, then returns
     * the fragment in the realtabcontent container.
     */
    private static Fragment shown(Activity tabs) throws InterruptedException {
        AppTestSupport.idle(300);
        return tabs.getFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    @Test
    public void splashReachesTheTabsAndEachTabOpensItsRootScreen() throws Exception {
        Activity splash = launchSplash();
        // containsAll only requires these four services among those started, and the message
        // prints the full list if one is missing.
        List<String> services = AppTestSupport.runStartedServices();
        assertTrue(services.toString(), services.containsAll(List.of(UpdateListAreaService.class.getName(),
                LoadAppSettingService.class.getName(), UpdateListColorGenreService.class.getName(),
                CheckerService.class.getName())));
        // The update feed advertises a newer version, so the splash screen opens
        // NotificationActivity first; the wait lasts up to 10000 ms.
        assertTrue("the update feed's newer version opens its notice", AppTestSupport.waitFor(() -> NotificationActivity.class
                .getName().equals(Shadows.shadowOf(splash).peekNextStartedActivity().getComponent().getClassName()), 10000));
        // Consuming the notice intent means the follow below reaches the questionnaire that the
        // splash screen started after it.
        Shadows.shadowOf(splash).getNextStartedActivity();
        assertTrue(splash.isFinishing());
        Activity enquete = follow(splash, EnqueteScreen.class);
        ((EnqueteScreen) enquete).onComplete(null);
        Activity tabs = follow(enquete, AppMainTabActivity.class);
        // the area-list service stored the waves of the server
        assertTrue(AppTestSupport.waitFor(() -> !PreferenceManager.getDefaultSharedPreferences(tabs)
                .getBoolean("prefKeyFirstTimeUseApp", true), 10000));

        // Entries are indexed by tab, and tabs 0 and 1 share ProgramGuideFragment; only the
        // current_tab_program argument tells them apart.
        Class<?>[] roots = {ProgramGuideFragment.class, ProgramGuideFragment.class, AlarmFragment.class,
                AutoAlarmFragment.class, SearchFragment.class, SettingsFragment.class};
        TabHost host = tabs.findViewById(android.R.id.tabhost);
        assertEquals(6, host.getTabWidget().getTabCount());
        // Tabs are clicked from the last one down to the first, so the loop ends on tab 0.
        for (int i = roots.length - 1; i >= 0; i--) {
            host.getTabWidget().getChildTabViewAt(i).performClick();
            Fragment root = shown(tabs);
            assertEquals(i, host.getCurrentTab());
            assertEquals(roots[i], root.getClass());
            assertTrue(root.isVisible());
            // Tab 1 must carry 1; every other tab must carry 0, and a fragment with no arguments
            // also counts as 0. For example, at i = 1 the argument must be 1, and at i = 0 it may
            // be missing.
            assertEquals(i == 1 ? 1 : 0, root.getArguments() == null ? 0 : root.getArguments().getInt("current_tab_program"));
        }
    }

    @Test
    public void questionnaireIsSentOnceAndSkippedOnTheNextLaunch() throws Exception {
        Activity enquete = follow(launchSplash(), EnqueteScreen.class);
        // Opening the area list and clicking position 1 chooses the area row whose index is sent
        // later as p.
        enquete.findViewById(R.id.enquete_area).performClick();
        ListView areas = ShadowDialog.getLatestDialog().findViewById(R.id.lstItem);
        areas.performItemClick(null, 1, 1);
        // the age answer leaves the area as it was chosen
        enquete.findViewById(R.id.enquete_age).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lstItem)).performItemClick(null, 3, 3);
        // The area-list service is run directly, and the test waits until the five short wave
        // names are stored, so the tab screen can name the area.
        Robolectric.buildService(UpdateListAreaService.class).create().startCommand(0, 1);
        assertTrue(AppTestSupport.waitFor(() -> AppPreferences.getListWaveShort(enquete).length == 5, 10000));
        ((EnqueteScreen) enquete).onComplete(null);
        Activity tabs = follow(enquete, AppMainTabActivity.class);
        assertEquals("tab 0 names the chosen area", "Hà Nội", ((TextView) shown(tabs).getView().findViewById(R.id.area)).getText().toString());
        assertTrue(AppTestSupport.waitFor(() -> LocalServer.received("/enquete").size() == 1, 10000));
        Map<String, String> sent = LocalServer.received("/enquete").get(0);
        // The sent values are the positions clicked: area row 1 becomes p "1", and age row 3
        // becomes a "3".
        assertEquals("1", sent.get("p"));
        assertEquals("3", sent.get("a"));
        assertEquals(String.valueOf(android.os.Build.VERSION.SDK_INT), sent.get("os"));

        // On the second launch the questionnaire finishes itself at once and forwards to the tabs.
        Activity again = follow(launchSplash(), EnqueteScreen.class);
        assertTrue(again.isFinishing());
        follow(again, AppMainTabActivity.class);
        // Idling 500 gives a second send time to happen; the count must still be 1.
        AppTestSupport.idle(500);
        assertEquals(1, LocalServer.received("/enquete").size());
    }

    @Test
    public void splashRefreshesTheAutomaticAlarmsFromTheStoredConditions() throws Exception {
        // The condition is parsed from a tab-separated line whose first field is the keyword word.
        TvAlarmCondition cond = TvAlarmCondition.parse("Thời sự\t10");
        new TvAlarmConditionStorage(RuntimeEnvironment.getApplication(), "default").put(cond);
        TvAlarmStorage auto = new TvAlarmStorage(RuntimeEnvironment.getApplication(), "auto");
        launchSplash();
        // The splash screen's refresh searches the server with the condition's word.
        assertEquals("Thời sự", LocalServer.received("/search_new_post").get(0).get("w"));
        TvAlarmItem[] alarms = auto.getAll();
        assertTrue(alarms.length > 0);
        for (TvAlarmItem alarm : alarms) {
            assertEquals("Thời sự", alarm.title);
            // Every automatic alarm has the condition's title and must end after the current time.
            assertTrue(alarm.end > System.currentTimeMillis());
        }

        // without conditions the automatic alarms are cleared
        new TvAlarmConditionStorage(RuntimeEnvironment.getApplication(), "default").remove(cond);
        launchSplash();
        assertEquals(0, auto.getAll().length);
        // Requests are only reset in @Before, so at most one /search_new_post across both launches
        // means the second launch, with no conditions, sent none.
        assertFalse(LocalServer.received("/search_new_post").size() > 1);
    }
}
