/*
 * Drives the preferences screen under Robolectric against the local test server: it changes two
 * display options, backs everything up, changes all of it locally, then reopens the screen and
 * restores. The server is started and reset before any condition is stored, so the backup request
 * recorded later is the only one. The helpers follow the dialog chain: pick confirms a choice in a
 * list dialog, and confirm waits for the server-driven selector, accepts it and the alert that
 * follows, then waits for the result toast.
 */
package tv.calleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import localserver.LocalServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import tv.belteren.AppTestSupport;
import tv.belteren.R;
import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.model.TvAlarmCondition;
import vn.dralevia.android.tv.model.TvAlarmConditionStorage;

@RunWith(RobolectricTestRunner.class)
public class PreferencesMainScreenTest {

    /**
     * Builds the screen from an explicit intent; setup runs it through create, start and resume,
     * so its views can be clicked right away.
     */
    private static Activity open(Application app) {
        return Robolectric.buildActivity(PreferencesMainScreen.class, new Intent(app, PreferencesMainScreen.class)).setup().get();
    }

    /** Picks a row of a display option's list. */
    private static void pick(Activity screen, int row, int index) {
        screen.findViewById(row).performClick();
        // The list dialog is read as the latest dialog, so this must run directly after the row
        // click that opened it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ListView) dialog.findViewById(R.id.lstItem)).setItemChecked(index, true);
        dialog.findViewById(R.id.btn_yes).performClick();
    }

    /** Waits for the selector (the server's answer), then confirms it and the dialog after it. */
    private static void confirm(Activity screen, String toast) throws Exception {
        // The selector appears only once the server answers, so this polls for a visible btn_yes
        // in the screen for up to 10000 ms instead of clicking at once.
        assertTrue(AppTestSupport.runUntil(() -> screen.findViewById(R.id.btn_yes) != null
                && screen.findViewById(R.id.btn_yes).isShown(), 10000));
        // The selector's yes opens an AlertDialog, whose positive button starts the backup or
        // restore; the toast is then polled for up to 10000 ms because the result also arrives
        // asynchronously.
        screen.findViewById(R.id.btn_yes).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppTestSupport.runUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    @Test
    public void displayOptionsThenBackUpAndRestore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppTestSupport.startServer();
        LocalServer.reset();
        TvAlarmCondition news = new TvAlarmCondition();
        news.word = "Thời sự";
        news.areaIds.add(1);
        new TvAlarmConditionStorage(app, "default").put(news);

        Activity screen = open(app);
        screen.findViewById(R.id.hide_description).performClick();
        assertTrue(AppPreferences.getHideProgramDescription(app));
        pick(screen, R.id.main_pref_current_time_line_width, 1);
        // Row 1 of the width list stores 1.5f; a delta of 0 makes this an exact float comparison.
        assertEquals(1.5f, AppPreferences.getCurrentTimeLineWidth(app), 0f);

        // Back up under a new account.
        screen.findViewById(R.id.btn_backup).performClick();
        // The backup button first opens a login dialog, which takes an email and a password for
        // the account.
        AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.edt_email)).setText("an@example.vn");
        ((EditText) login.findViewById(R.id.edt_password)).setText("matkhau");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        confirm(screen, app.getString(R.string.backup_success));
        // LocalServer records each request's parameters, so the first /api/back_up request must
        // carry the password typed into the dialog.
        assertEquals("matkhau", LocalServer.received("/api/back_up").get(0).get("password"));

        // Everything changes; reopened, the screen restores the backup.
        new TvAlarmConditionStorage(app, "default").saveString("");
        AppPreferences.setHideProgramDescription(app, false);
        AppPreferences.setCurrentTimeLineWidth(app, 4f);
        // Reopening gives a screen built from the changed local state before the restore runs.
        screen = open(app);
        screen.findViewById(R.id.btn_restore).performClick();
        confirm(screen, app.getString(R.string.restore_success));
        assertEquals("Thời sự", new TvAlarmConditionStorage(app, "default").getAll().get(0).word);
        assertTrue(AppPreferences.getHideProgramDescription(app));
        assertEquals(1.5f, AppPreferences.getCurrentTimeLineWidth(app), 0f);
    }
}
