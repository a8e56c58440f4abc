/*
 * Robolectric tests that drive AppMainTabActivity through launch extras, tab clicks and
 * onBackPressed. They check which fragment sits in R.id.realtabcontent, which tab is current, and
 * which dialogs are showing. Every check first idles through AppTestSupport so committed fragment
 * transactions and posted work have run.
 */
package com.ixletec.fragmenttabstudy.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TabHost;
import android.widget.TextView;
import com.ixletec.fragmenttabstudy.tabA.AlarmFragment;
import com.ixletec.fragmenttabstudy.tabA.AlarmPrefFragment;
import com.ixletec.fragmenttabstudy.tabA.AutoAlarmFragment;
import com.ixletec.fragmenttabstudy.tabA.SearchHistoryFragment;
import com.ixletec.fragmenttabstudy.tabA.SettingsFragment;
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

/** The tab host: start tab, per-tab back stacks, the tab history on Back, the exit dialog, the rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class TabHostTest {

    /**
     * Runs before each test, so every activity built below finds the test server already started.
     */
    @Before
    public void server() throws Exception {
        AppTestSupport.startServer();
    }

    /** Opens the tabs as EnqueteScreen does, with the given extras (or none). */
    private static AppMainTabActivity open(Intent extras) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppMainTabActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // setup() takes the activity through create, start and resume. The idle that follows lets
        // the first tab's fragment be attached before callers look at it.
        AppMainTabActivity tabs = Robolectric.buildActivity(AppMainTabActivity.class, intent).setup().get();
        AppTestSupport.idle(300);
        return tabs;
    }

    /**
     * Idles before the lookup so a tab switch or push that was just requested has been committed.
     */
    private static Fragment shown(AppMainTabActivity tabs) throws InterruptedException {
        AppTestSupport.idle(300);
        return tabs.getFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    private static void tap(AppMainTabActivity tabs, int tab) {
        // Clicks the tab's own view, as a user would, so the activity's tab-change handling runs.
        TabHost host = tabs.findViewById(android.R.id.tabhost);
        host.getTabWidget().getChildTabViewAt(tab).performClick();
    }

    private static int currentTab(AppMainTabActivity tabs) {
        return ((TabHost) tabs.findViewById(android.R.id.tabhost)).getCurrentTab();
    }

    @Test
    public void startsOnTheTabAndScreenTheLaunchAsksFor() throws Exception {
        // With the stored start tab set to 3, a plain launch opens tab 3 showing
        // AutoAlarmFragment.
        AppPreferences.setStartApp(RuntimeEnvironment.getApplication(), 3);
        AppMainTabActivity tabs = open(null);
        assertEquals(3, currentTab(tabs));
        assertEquals(AutoAlarmFragment.class, shown(tabs).getClass());

        // Extras choose both the tab and a screen inside it, and they win over the stored start
        // tab of 3.
        Intent alarmSettings = new Intent().putExtra("tab_selected", 2).putExtra("alarm_selected", 2);
        assertEquals(AlarmPrefFragment.class, shown(open(alarmSettings)).getClass());
        Intent history = new Intent().putExtra("tab_selected", 4).putExtra("search_selected", 1);
        assertEquals(SearchHistoryFragment.class, shown(open(history)).getClass());
    }

    @Test
    public void eachTabKeepsItsBackStackAndBackWalksTheTabHistory() throws Exception {
        AppMainTabActivity tabs = open(null);
        tap(tabs, 2);
        Fragment alarms = shown(tabs);
        // The menu's preference item pushes AlarmPrefFragment onto tab 2's own stack.
        tabs.findViewById(R.id.menu).performClick();
        tabs.findViewById(R.id.popup_pref).performClick();
        Fragment pushed = shown(tabs);
        assertEquals(AlarmPrefFragment.class, pushed.getClass());

        tap(tabs, 5);
        assertEquals(SettingsFragment.class, shown(tabs).getClass());
        tap(tabs, 2);
        // assertSame proves that switching back returns the same instance, so tab 2's stack
        // survived the visit to tab 5.
        assertSame(pushed, shown(tabs));
        assertTrue(pushed.isVisible());

        // The first Back pops within the current tab, back to the tab's root fragment.
        tabs.onBackPressed();
        assertSame(alarms, shown(tabs));
        assertTrue(alarms.isVisible());
        // at the root: back to the tab opened before, then to the start tab
        tabs.onBackPressed();
        assertEquals(5, currentTab(tabs));
        tabs.onBackPressed();
        assertEquals(0, currentTab(tabs));
        // Walking the tab history to the start tab does not close the activity.
        assertFalse(tabs.isFinishing());
    }

    @Test
    public void backAtTheRootOfAGuideTabAsksBeforeLeaving() throws Exception {
        AppMainTabActivity tabs = open(null);
        // Tab 1 is a guide tab, where Back at the root asks before leaving instead of going back
        // through the tabs.
        tap(tabs, 1);
        shown(tabs);
        tabs.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertEquals(tabs.getString(R.string.confirm_exist_app),
                ((TextView) exit.findViewById(R.id.details_description)).getText().toString());
        exit.findViewById(R.id.btn_cancel).performClick();
        assertFalse(exit.isShowing());
        assertFalse(tabs.isFinishing());

        // The same dialog instance is shown again on the next Back, so the test keeps using the
        // exit reference.
        tabs.onBackPressed();
        assertTrue(exit.isShowing());
        exit.findViewById(R.id.btn_ok).performClick();
        assertTrue(tabs.isFinishing());
        // Confirming finishes the activity with an is_finish result for the screen that launched
        // it.
        assertTrue(Shadows.shadowOf(tabs).getResultIntent().getBooleanExtra("is_finish", false));
    }

    @Test
    public void ratePromptShowsOnEvery30thLaunchUntilDeclined() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Starting the count at 28 means the next launch raises it to 29 with no prompt, and the
        // launch after that reaches 30 and prompts.
        prefs.edit().putInt("prefKeyNumOpenApp", 28).commit();
        open(null);
        assertNull(ratePrompt());
        assertEquals(29, prefs.getInt("prefKeyNumOpenApp", 0));

        open(null);
        AlertDialog rate = ratePrompt();
        assertNotNull(rate);
        // Declining stores prefKeyNeedShowRatePopup as false.
        rate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idle(100);
        assertFalse(prefs.getBoolean("prefKeyNeedShowRatePopup", true));

        // 59 makes the next launch the 60th, another multiple of 30, yet no prompt shows after the
        // decline.
        prefs.edit().putInt("prefKeyNumOpenApp", 59).commit();
        open(null);
        assertNull(ratePrompt());
    }

    /** The showing dialog that asks for a rating, or null. */
    private static AlertDialog ratePrompt() {
        String message = RuntimeEnvironment.getApplication().getString(R.string.message_rate_app);
        AlertDialog found = null;
        // The loop matches by message text across every dialog shown so far and keeps the last
        // match, so the newest showing prompt is returned.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && text != null && message.contentEquals(text.getText())) {
                found = (AlertDialog) dialog;
            }
        }
        return found;
    }
}
