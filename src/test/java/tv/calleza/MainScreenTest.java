/*
 * Exercises MainScreen against the local server. The first test loads the grid for a wave and a
 * day and lets ads fill a free hour. It then switches wave and date through list dialogs and, from
 * a program's details, sets an alarm, adds it to the calendar and shares it. The second test shows
 * a custom area that is written to storage and reloaded when the area editor returns. Reloads are
 * detected by nulling programList and waiting for the screen to assign a new one, and each request
 * is checked through the last query LocalServer recorded for its path.
 */
package tv.calleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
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
import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.model.ProgramItem;
import vn.dralevia.android.tv.model.ProgramItemAdInfo;
import vn.dralevia.android.tv.model.TvAlarmItem;
import vn.dralevia.android.tv.model.TvAlarmStorage;
import vn.dralevia.android.tv.model.TvListStation;
import vn.dralevia.android.tv.widget.AreaList;
import vn.dralevia.android.tv.widget.AreaStorage;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Station labels in grid order separated by spaces, as in "QG1 QG3 HN1 HN2".
     */
    private static String stations(MainScreen screen) {
        StringBuilder out = new StringBuilder();
        for (TvListStation s : screen.programList.getStations()) {
            out.append(s.label).append(' ');
        }
        return out.toString().trim();
    }

    private static Map<String, String> lastRequest(String path) {
        List<Map<String, String>> all = LocalServer.received(path);
        // Only the most recent request counts; with none recorded for the path, get throws.
        return all.get(all.size() - 1);
    }

    /**
     * Broadcast day in Vietnam time, where a day runs from 05:00. Going back five hours first
     * makes 03:00 on the 8th read as the 7th. days then moves forward, and yyyyMMdd matches the
     * server's date parameter.
     */
    private static String broadcastDay(int days) {
        Calendar c = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
        c.add(Calendar.HOUR_OF_DAY, -5);
        c.add(Calendar.DAY_OF_MONTH, days);
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.US);
        f.setTimeZone(AppConstants.VIETNAM_TIME_ZONE);
        return f.format(c.getTime());
    }

    /** Waits for the next list the screen loads. */
    private static void reload(MainScreen screen, Runnable action) throws Exception {
        // Clearing first makes the wait see the list the action produces, not the one already
        // shown; an action that loads nothing fails after 10 s.
        screen.programList = null;
        action.run();
        assertTrue(AppTestSupport.waitFor(() -> screen.programList != null, 10000));
    }

    private static void pickRow(int row) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.lstItem);
        // The row is checked rather than clicked, and the yes button then takes the checked
        // position.
        list.setItemChecked(row, true);
        dialog.findViewById(R.id.btn_yes).performClick();
    }

    /** Touches the first column of the grid. */
    private static void touch(MainScreen screen, View view) {
        Rect r = new Rect();
        view.getGlobalVisibleRect(r);
        long t = SystemClock.uptimeMillis();
        // 20 px in from the left edge at mid-height lands in the first column, and the up 50 ms
        // later makes a tap.
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.left + 20, r.centerY(), 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.left + 20, r.centerY(), 0));
    }

    @Test
    public void gridByWaveAndDayWithDetailsAlarmCalendarShareAndAds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppTestSupport.startServer();
        LocalServer.reset();
        // The waves as the app's start stores them, and Hà Nội (wave 1) as the guide tab leaves it.
        Robolectric.buildService(UpdateListAreaService.class).create().startCommand(0, 1);
        AppTestSupport.waitFor(() -> AppPreferences.getListWaveShort(app).length == 5, 10000);
        AppPreferences.setLastSelectedBroadcastClass(app, 1);
        // The touch wait time is set to zero before the screen is built and reads it.
        AppPreferences.setTouchWaitTime(app, 0);

        MainScreen screen = Robolectric.buildActivity(MainScreen.class, new Intent(app, MainScreen.class)).setup().get();
        assertTrue(AppTestSupport.waitFor(() -> screen.programList != null, 10000));
        // Wave 1 is requested from /pglist as area 1 for today's broadcast day.
        assertEquals("1", lastRequest("/pglist").get("area"));
        assertEquals(broadcastDay(0), lastRequest("/pglist").get("date"));
        assertEquals("QG1 QG3 HN1 HN2", stations(screen));

        // Once the ads feeds are in, Now (the stations margin) reloads today and they fill HN2's free hour at noon.
        java.lang.reflect.Field adInfo = MainScreen.class.getDeclaredField("adInfo");
        adInfo.setAccessible(true);
        assertTrue(AppTestSupport.waitFor(() -> {
            try {
                return ((ProgramItemAdInfo) adInfo.get(screen)).adComplete();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }, 10000));
        reload(screen, () -> screen.findViewById(R.id.stations_margin).performClick());
        ProgramItem ad = null;
        // Among the items returned for these grid arguments, genre 0xFFFF marks an ad cell, and
        // the loop keeps the last one found.
        for (ProgramItem item : screen.programList.get(0, 23, 3, 3)) {
            if (item.genre == 0xFFFF) {
                ad = item;
            }
        }
        assertNotNull("an ad cell in the free hour", ad);
        // The ad fills the whole free hour, 3600000 ms.
        assertEquals(3600000L, ad.end - ad.start);
        assertNotNull(ad.imgBmp);
        assertTrue(ad.description, ad.description.contains("/ads/link?tag="));

        // Wave BS1 (row 3 of the waves), then tomorrow (row 8 of the two weeks from a week ago).
        reload(screen, () -> {
            // Row 3 is BS1 in the wave list Hà Nội, TP.HCM, BS/CS, BS1, CS.
            screen.findViewById(R.id.wave_text).performClick();
            pickRow(3);
        });
        // BS1 is requested from /pglist_bscs with area 101 rather than from /pglist.
        assertEquals("101", lastRequest("/pglist_bscs").get("area"));
        assertEquals("BS Thể thao BS Phim", stations(screen));
        reload(screen, () -> {
            screen.findViewById(R.id.date).performClick();
            // The date list starts a week ago, so row 7 is today and row 8 tomorrow.
            pickRow(8);
        });
        assertEquals(broadcastDay(1), lastRequest("/pglist_bscs").get("date"));
        // Tomorrow's program: its details, then an alarm for it, the calendar and share.
        touch(screen, screen.programListView);
        // The tap leaves the touched program in selectedProgram, and the details panel must show
        // its title.
        ProgramItem shown = screen.selectedProgram;
        assertNotNull(shown);
        String text = AppTestSupport.screenText(screen.findViewById(R.id.details));
        assertTrue(text, text.contains(shown.title));
        screen.findViewById(R.id.details_alarm).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the confirm lets the alarm save finish before storage is read.
        AppTestSupport.idle(0);
        TvAlarmItem[] manual = new TvAlarmStorage(app, "manual").getAll();
        // The first manual alarm must carry the shown program's title and start.
        assertEquals(shown.title, manual[0].title);
        assertEquals(shown.start, manual[0].start);
        screen.findViewById(R.id.details_calendar).performClick();
        Intent calendar = Shadows.shadowOf(screen).getNextStartedActivity();
        // Calendar and share each start one activity, and getNextStartedActivity takes them in
        // order.
        assertEquals(CalendarContract.Events.CONTENT_URI, calendar.getData());
        screen.findViewById(R.id.details_send).performClick();
        Intent share = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(shown.title));
        screen.findViewById(R.id.details).performClick();

    }

    @Test
    public void customAreaEditedInTheEditorIsShown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppTestSupport.startServer();
        LocalServer.reset();
        // A custom area with two entries, written as area 0 before the screen opens.
        AreaList area = new AreaList();
        area.setName("Buoi toi va sang");
        area.addEntry(new AreaList.AreaEntry(10, 2));
        area.addEntry(new AreaList.AreaEntry(101, 7));
        new AreaStorage(app, 0).writeAreas(area);
        AppPreferences.setLastSelectedBroadcastClass(app, 0);
        AppPreferences.setLastSelectedAreaId(app, 1);
        MainScreen screen = Robolectric.buildActivity(MainScreen.class, new Intent(app, MainScreen.class)).setup().get();
        assertTrue(AppTestSupport.waitFor(() -> screen.programList != null, 10000));
        // Prefecture 1 is requested from /pglist as area 10.
        assertEquals("10", lastRequest("/pglist").get("area")); // prefecture 1

        // Back from MyAreaEditorScreen with the first custom area edited.
        reload(screen, () -> screen.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("MyAreaEditor.AreaID", 0)));
        // Returning with area id 0 loads the custom area from /myarea, with its entries sent in
        // this form.
        assertEquals("10-2,1-7", lastRequest("/myarea").get("area"));
        assertEquals("QG3 BS Thể thao", stations(screen));
        // The area label wraps after ten characters.
        assertEquals("Buoi toi v\na sang", ((TextView) screen.findViewById(R.id.area)).getText().toString());
    }
}
