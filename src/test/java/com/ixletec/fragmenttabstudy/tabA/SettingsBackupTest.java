/*
 * Drives backup and restore from the settings tab against the local server, starting each test
 * from SettingsTest.start. The first test records a keyword, an area, a no-alarm slot and the font
 * size, backs them up, changes each, and restores, checking every one and the refreshed automatic
 * alarms. The second walks the sign-in dialog's field checks, the remembered account, logging out
 * and the server's refusals. Helpers here and in MyAreasTest drive each screen, wait with until
 * and run, and read results from toasts, dialogs and stored automatic alarms.
 */
package com.ixletec.fragmenttabstudy.tabA;

import static com.ixletec.fragmenttabstudy.tabA.MyAreasTest.dialog;
import static com.ixletec.fragmenttabstudy.tabA.MyAreasTest.pick;
import static com.ixletec.fragmenttabstudy.tabA.MyAreasTest.run;
import static com.ixletec.fragmenttabstudy.tabA.MyAreasTest.screen;
import static com.ixletec.fragmenttabstudy.tabA.MyAreasTest.shown;
import static com.ixletec.fragmenttabstudy.tabA.MyAreasTest.tab;
import static com.ixletec.fragmenttabstudy.tabA.MyAreasTest.tap;
import static com.ixletec.fragmenttabstudy.tabA.MyAreasTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import localserver.LocalServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import tv.belteren.AppTestSupport;
import tv.belteren.R;
import vn.dralevia.android.tv.model.TvAlarmItem;
import vn.dralevia.android.tv.model.TvAlarmStorage;

/** Backup to and restore from the server in the settings tab (tab 5), from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsBackupTest {

    @Test
    public void restoreBringsBackTheAreasKeywordsRangesAndOptionsOfTheBackup() throws Exception {
        Activity a = SettingsTest.start();
        addKeyword(a, "Quiz");
        addArea(a, "Nhà");
        noAlarmAllDay(a, true);
        tab(a, 5);
        tap(a, a.getString(R.string.btn_backup));
        // The first backup asks for an account; it is then remembered, so the later restore needs
        // no sign-in dialog.
        signIn(a, "lan.backup@example.vn", "hoa-sen");
        confirm(a);
        toast(a, R.string.backup_success);
        // Changes made after the backup, each of which the restore must undo.
        addKeyword(a, "Cartoon");
        assertTrue(autoAlarmTitles(a).contains("Cartoon"));
        addArea(a, "Quán");
        noAlarmAllDay(a, false);
        tab(a, 5);
        tap(a, a.getString(R.string.main_pref_font_size));
        pick(dialog(), "Smallest");
        // Counted now so the wait below needs a refresh sent by the restore.
        int refreshes = LocalServer.received("/search_new_post").size();
        tap(a, a.getString(R.string.btn_restore)); // the saved account, no questions
        String preview = confirm(a);
        // The preview must hold the backed-up area and keyword and not the area added later.
        assertTrue(preview, preview.contains("Nhà\n") && preview.contains("Quiz\n") && !preview.contains("Quán"));
        // the automatic alarms are refreshed from the restored keywords
        until(() -> LocalServer.received("/search_new_post").size() > refreshes && !autoAlarmTitles(a).contains("Cartoon"));
        assertEquals(a.getString(R.string.restore_success), ShadowToast.getTextOfLatestToast());
        assertTrue(autoAlarmTitles(a).contains("Quiz"));
        assertFalse(autoAlarmTitles(a).contains("Cartoon"));

        tap(a, a.getString(R.string.main_pref_font_size));
        // The font-size picker has position 2 checked again, the choice in force at backup time
        // rather than Smallest.
        assertEquals(2, ((ListView) dialog().findViewById(R.id.lstItem)).getCheckedItemPosition());
        dialog().findViewById(R.id.btn_no).performClick();
        tab(a, 3);
        assertTrue(screen(a).contains("Quiz\n"));
        assertFalse(screen(a).contains("Cartoon"));
        tab(a, 1);
        // The tab 1 area picker lists the restored custom area and not the later one.
        String areas = MyAreasTest.tabOnePicker(a);
        assertTrue(areas, areas.contains("Nhà") && !areas.contains("Quán"));
        noAlarmSlots(a);
        // The first no-alarm slot is back to all day.
        assertEquals(a.getString(R.string.all_day), ((TextView) a.findViewById(R.id.tv_time_1)).getText().toString());
    }

    @Test
    public void theAccountIsCheckedForgottenAndAWrongOneRefused() throws Exception {
        Activity a = SettingsTest.start();
        addArea(a, "Nhà");
        tab(a, 5);
        tap(a, a.getString(R.string.btn_backup));
        Dialog auth = dialog();
        TextView email = auth.findViewById(R.id.edt_email);
        TextView password = auth.findViewById(R.id.edt_password);
        // OK with both fields empty flags the e-mail as required.
        auth.findViewById(R.id.btn_ok).performClick();
        assertEquals(a.getString(R.string.field_required), String.valueOf(email.getError()));
        signIn(a, "minh.backup", "sen-hong");
        // An address without a domain is refused before any request.
        assertEquals(a.getString(R.string.email_invalid), String.valueOf(email.getError()));
        signIn(a, "minh.backup@example.vn", "sen");
        // A short password is refused by its length check.
        assertEquals(a.getString(R.string.max_length_password), String.valueOf(password.getError()));
        assertTrue("nothing asked of the server yet", auth.isShowing());
        // Only the valid pair reaches the server and makes the backup.
        signIn(a, "minh.backup@example.vn", "sen-hong");
        confirm(a);
        toast(a, R.string.backup_success);

        // Restore with the saved account shows the backup; Log out there forgets the account.
        tap(a, a.getString(R.string.btn_restore));
        View panel = shown(a, SettingsFragment.class).rootView;
        // Restore with the remembered account opens the backup panel, which carries a Log out
        // button.
        until(() -> panel.findViewById(R.id.btn_log_out) != null && panel.findViewById(R.id.btn_log_out).isShown());
        panel.findViewById(R.id.btn_log_out).performClick();
        run(500);
        tap(a, a.getString(R.string.btn_restore));
        Dialog again = dialog();
        // After logging out, restore asks for the account again, with the e-mail field empty.
        assertEquals("", ((TextView) again.findViewById(R.id.edt_email)).getText().toString());
        signIn(a, "minh.backup@example.vn", "sen-vang");
        // A known address with the wrong password, then an unknown address, each get the server's
        // refusal toast.
        toast(a, R.string.invalid_user);
        tap(a, a.getString(R.string.btn_restore));
        signIn(a, "nobody.backup@example.vn", "sen-hong");
        toast(a, R.string.email_not_exist);
    }

    // ---- driving the app

    /** Waits for the toast with the text. */
    private static void toast(Activity a, int text) throws InterruptedException {
        // Checked again after waiting, so a different toast shows up in the failure.
        until(() -> a.getString(text).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(a.getString(text), ShadowToast.getTextOfLatestToast());
    }

    private static String autoAlarmTitles(Activity a) {
        StringBuilder titles = new StringBuilder();
        try {
            // Titles of the stored automatic alarms, one per line; any exception fails the test as
            // an AssertionError.
            for (TvAlarmItem item : new TvAlarmStorage(a, "auto").getAll()) titles.append(item.title).append('\n');
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return titles.toString();
    }

    /** Fills the e-mail and password dialog on top and presses OK. */
    private static void signIn(Activity a, String email, String password) throws InterruptedException {
        Dialog auth = dialog();
        ((TextView) auth.findViewById(R.id.edt_email)).setText(email);
        ((TextView) auth.findViewById(R.id.edt_password)).setText(password);
        auth.findViewById(R.id.btn_ok).performClick();
        // Gives the validation or the server call time to finish before the caller checks the
        // outcome.
        run(300);
    }

    /** Waits for the backup's preview, presses its Back up (or Restore), then Yes; returns the preview's rows. */
    private static String confirm(Activity a) throws InterruptedException {
        View root = shown(a, SettingsFragment.class).rootView;
        // The preview is ready when its Yes button shows in the settings panel.
        until(() -> root.findViewById(R.id.btn_yes) != null && root.findViewById(R.id.btn_yes).isShown());
        ListView rows = root.findViewById(R.id.stations);
        StringBuilder preview = new StringBuilder();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter and its text appended, giving the preview
            // as lines of text.
            preview.append(AppTestSupport.screenText(rows.getAdapter().getView(i, null, rows)));
        }
        root.findViewById(R.id.btn_yes).performClick();
        run(300);
        // Yes is followed by a dialog whose OK ends the backup or restore.
        dialog().findViewById(R.id.btn_ok).performClick();
        run(300);
        return preview.toString();
    }

    /** Saves a keyword as an automatic-alarm condition from the search tab. */
    private static void addKeyword(Activity a, String word) throws InterruptedException {
        tab(a, 4);
        SearchFragment search = shown(a, SearchFragment.class);
        ((TextView) search.rootView.findViewById(R.id.word)).setText(word);
        int searches = LocalServer.received("/search").size();
        search.rootView.findViewById(R.id.search).performClick();
        // Waits for this search's own reply before saving it as a condition.
        until(() -> LocalServer.received("/search").size() > searches
                && search.rootView.findViewById(R.id.loading).getVisibility() == View.GONE);
        search.rootView.findViewById(R.id.add_alarm).performClick();
        run(300);
        int posts = LocalServer.received("/search_new_post").size();
        dialog().findViewById(R.id.btn_ok).performClick();
        // The condition counts as saved once the app posts it; a dialog then reports it added.
        until(() -> LocalServer.received("/search_new_post").size() > posts);
        dialog().findViewById(R.id.btn_ok).performClick(); // "keyword added", read
    }

    /** Adds a custom area in the list of custom areas that the settings tab opens. */
    private static void addArea(Activity a, String name) throws InterruptedException {
        tab(a, 5);
        a.findViewById(R.id.btn_my_bangumi_list).performClick();
        run(500);
        MyAreasTest.addArea(a, name);
        // Back leaves the custom-area list for the settings tab.
        a.onBackPressed();
        run(500);
    }

    /** Opens the no-alarm day and time slots from the settings tab. */
    private static void noAlarmSlots(Activity a) throws InterruptedException {
        tab(a, 5);
        a.findViewById(R.id.btn_alarm_setting).performClick();
        run(1000);
        a.findViewById(R.id.txt_day_time_range_not_alarm).performClick();
        run(1000);
    }

    /** Sets the first no-alarm slot to all day, or resets it. */
    private static void noAlarmAllDay(Activity a, boolean allDay) throws InterruptedException {
        noAlarmSlots(a);
        a.findViewById(R.id.layout_time_1).performClick();
        run(500);
        Dialog picker = dialog();
        if (allDay) {
            ((Switch) picker.findViewById(R.id.allDaySwitch)).setChecked(true);
            // The switch makes the slot all day before it is set; Reset clears it instead.
            picker.findViewById(R.id.bSetTimeRange).performClick();
        } else {
            picker.findViewById(R.id.bReset).performClick();
        }
        run(500);
        a.onBackPressed();
        run(500);
        // Two backs leave the slot screen and then the alarm settings.
        a.onBackPressed();
        run(500);
    }
}
