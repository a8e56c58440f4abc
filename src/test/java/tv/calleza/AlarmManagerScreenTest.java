/*
 * Drives AlarmManagerScreen in one long test. It stores a manual alarm three days ahead and a
 * "Thời sự" keyword condition, then checks, in order: the list, a pull-to-refresh that sends the
 * keyword to /search_new_post, unticking and reticking an alarm, deleting rows, an error reply,
 * and the settings menu. While an alarm is unticked, it is stored under "undef". Helpers find rows
 * by their text rather than by position, and pull() drags the swipe-refresh layout with raw touch
 * events.
 */
package tv.calleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.util.Xml;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import java.io.StringReader;
import localserver.LocalServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.xmlpull.v1.XmlPullParser;
import tv.belteren.AppTestSupport;
import tv.belteren.R;
import vn.dralevia.android.tv.model.TvAlarmCondition;
import vn.dralevia.android.tv.model.TvAlarmConditionStorage;
import vn.dralevia.android.tv.model.TvAlarmItem;
import vn.dralevia.android.tv.model.TvAlarmStorage;

@RunWith(RobolectricTestRunner.class)
public class AlarmManagerScreenTest {

    /**
     * Joins the text of every row, each built afresh from the adapter; a null adapter gives an
     * empty string instead of failing.
     */
    private static String listText(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            out.append(AppTestSupport.screenText(list.getAdapter().getView(i, null, list)));
        }
        return out.toString();
    }

    /**
     * Drags from 5 px below the layout's visible top to 300 px below it, at its horizontal centre,
     * over 100 ms, sending the events through the activity. With a visible top of 200, the touch
     * runs from y 205 to y 500.
     */
    private static void pull(Activity screen, View layout) {
        Rect r = new Rect();
        layout.getGlobalVisibleRect(r);
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.top + 5, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, r.centerX(), r.top + 50, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, r.centerX(), r.top + 300, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, r.centerX(), r.top + 300, 0));
    }

    /**
     * Clicks an item of the latest dialog. If button is not 0, it then presses that button on
     * whatever dialog is latest after the click, which can be a new confirmation dialog.
     */
    private static void choose(int item, int button) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        AppTestSupport.idle(0);
        if (button != 0) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            AppTestSupport.idle(0);
        }
    }

    @Test
    public void listsPullsTicksAndDeletesAlarms() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppTestSupport.startServer();
        LocalServer.reset();
        TvAlarmItem manual = new TvAlarmItem();
        manual.stationId = 2;
        manual.stationName = "QG3";
        manual.title = "Phim truyện: Gió mùa";
        // Three days ahead on a whole minute, so the alarm is still upcoming whenever the test
        // runs.
        manual.start = (System.currentTimeMillis() / 60000 + 3 * 24 * 60) * 60000;
        manual.end = manual.start + 3600000;
        new TvAlarmStorage(app, "manual").put(manual);
        TvAlarmCondition news = new TvAlarmCondition();
        news.word = "Thời sự";
        news.areaIds.add(1);
        new TvAlarmConditionStorage(app, "default").put(news);

        Activity screen = Robolectric.buildActivity(AlarmManagerScreen.class, new Intent(app, AlarmManagerScreen.class)).setup().get();
        ListView list = screen.findViewById(R.id.list);
        assertTrue(AppTestSupport.waitFor(() -> list.getAdapter() != null, 5000));
        assertEquals(2, list.getAdapter().getCount()); // its day, then the alarm
        assertTrue(listText(list).contains("Gió mùa"));

        // Pull to refresh: the keyword conditions bring the automatic alarms.
        pull(screen, screen.findViewById(R.id.activity_main_swipe_refresh_layout));
        assertTrue(AppTestSupport.waitFor(() -> listText(list).contains("Thời sự"), 10000));
        // The refresh sent the stored keyword as parameter w of the first request.
        assertEquals("Thời sự", LocalServer.received("/search_new_post").get(0).get("w"));

        // Untick an alarm for the widget, reload (the refresh is over: a second pull asks again), tick it again.
        CheckBox tick = tick(list, "Thời sự");
        tick.performClick();
        // storedUnticked counts the alarms stored under "undef", or returns -1 on a read error.
        assertTrue(AppTestSupport.waitFor(() -> storedUnticked(app) == 1, 5000));
        pull(screen, screen.findViewById(R.id.activity_main_swipe_refresh_layout));
        // A second request arriving shows the second pull was taken; idle(500) follows before the
        // row is read again.
        assertTrue(AppTestSupport.waitFor(() -> LocalServer.received("/search_new_post").size() == 2, 10000));
        AppTestSupport.idle(500);
        tick = tick(list, "Thời sự");
        // The untick survives the reload.
        assertFalse(tick.isChecked());
        tick.performClick();
        assertTrue(AppTestSupport.waitFor(() -> storedUnticked(app) == 0, 5000));
        assertTrue(tick(list, "Thời sự").isChecked());

        // Delete: an automatic alarm can't be, the manual one is.
        list.performItemClick(null, row(list, "Thời sự"), 0);
        // Item 1 of the row menu is delete. Button 0 presses nothing, because for an automatic
        // alarm the latest dialog is the refusal message read below.
        choose(1, 0);
        assertEquals(app.getString(R.string.alarm_delete_cannot_from_auto),
                Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        list.performItemClick(null, row(list, "Gió mùa"), 0);
        // For the manual alarm, item 1 and then the positive button empty the "manual" store.
        choose(1, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, new TvAlarmStorage(app, "manual").getAll().length);
        assertTrue(AppTestSupport.waitFor(() -> !listText(list).contains("Gió mùa"), 5000));
        assertTrue(listText(list).contains("Thời sự"));

        // A refresh answered with an error reply is reported in place of the list.
        XmlPullParser reply = Xml.newPullParser();
        reply.setInput(new StringReader("<ErrorResponse><Error message=\"Busy\"/></ErrorResponse>"));
        ((AlarmManagerScreen) screen).new AutoAlarmCallback().onResult(reply);
        TextView message = screen.findViewById(R.id.empty_msg);
        assertTrue(AppTestSupport.waitFor(() -> message.getVisibility() == View.VISIBLE
                && app.getString(R.string.alarm_update_error).equals(message.getText().toString()), 5000));

        // Its settings are the alarm tab's.
        screen.findViewById(R.id.menu).performClick();
        screen.findViewById(R.id.popup_pref).performClick();
        Activity prefs = AppTestSupport.follow(screen);
        assertTrue(prefs instanceof PreferencesAlarmScreen);
        // The preferences screen's text includes the notify-before section label.
        assertTrue(AppTestSupport.screenText(prefs.getWindow().getDecorView()).contains(app.getString(R.string.label_section_notify_before)));
    }

    private static CheckBox tick(ListView list, String text) {
        return list.getAdapter().getView(row(list, text), null, list).findViewById(R.id.check);
    }

    /**
     * Used inside waitFor lambdas, so IOException is caught; -1 never equals an awaited count, so
     * a read error keeps the wait going.
     */
    private static int storedUnticked(Application app) {
        try {
            return new TvAlarmStorage(app, "undef").getAll().length;
        } catch (java.io.IOException e) {
            return -1;
        }
    }

    /**
     * Returns the first row whose text contains text; if no row matches, it throws an
     * AssertionError naming the text.
     */
    private static int row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (AppTestSupport.screenText(list.getAdapter().getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        throw new AssertionError(text);
    }
}
