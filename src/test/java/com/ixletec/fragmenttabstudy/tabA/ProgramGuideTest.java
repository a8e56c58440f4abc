/*
 * Tests the program grid of tab 0 from the app's start against the local server, which is reset
 * before each test. The GuideDriver helpers launch the app, press, drag and hold at window points,
 * and read the last request the server recorded. The checks cover the request sent for the default
 * area, a picked area, a satellite wave and a custom area. They also cover the columns and
 * programs shown at given time offsets, zooming by buttons, bar and pinch, and the now-line. Other
 * tests change the day by buttons, the date dialog, pull and edge swipe, retry a failed download,
 * and count the receivers the grid leaves registered.
 */
package com.ixletec.fragmenttabstudy.tabA;

import static com.ixletec.fragmenttabstudy.tabA.GuideDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tv.belteren.AppTestSupport.findText;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import localserver.LocalServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import tv.belteren.AppTestSupport;
import tv.belteren.R;
import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.model.TvListStation;
import vn.dralevia.android.tv.widget.AreaList;
import vn.dralevia.android.tv.widget.AreaStorage;

/** The program grid of tab 0: from the app's start, on the local server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramGuideTest {

    @Before
    public void server() throws Exception {
        AppTestSupport.startServer();
        LocalServer.reset();
    }

    /**
     * Labels of the grid's displayed stations, left to right.
     */
    private static List<String> columns(Activity a) {
        List<String> labels = new ArrayList<>();
        for (TvListStation s : grid(a).displayedPrograms.getStations()) {
            labels.add(s.label);
        }
        return labels;
    }

    /** Drags the grid down until 05:00 is at the top. */
    private static void scrollToMorning(Activity a) throws InterruptedException {
        // Each drag moves a finger from near the top of the list to near the bottom, scrolling
        // towards earlier times. It stops once the scroll y reaches 0 or after 20 drags, with no
        // hold at the end.
        View list = a.findViewById(R.id.pg_list);
        for (int i = 0; i < 20 && grid(a).programListView.getScrollPosition().y > 0; i++) {
            drag(a, at(list, 150, 20), at(list, 150, list.getHeight() - 20), 0);
        }
    }

    @Test
    public void gridShowsTheDefaultAreaInTimeSlotsAndScrollsAndZooms() throws Exception {
        Activity a = start();
        // By default the grid requests the satellite area 100 for today's broadcast day.
        assertEquals(Map.of("area", "100", "date", yyyymmdd(broadcastDay(0))), lastRequest("/pglist_bscs"));
        assertEquals("BS/CS", text(a, R.id.area));
        assertEquals(List.of("BS Thể thao", "BS Phim", "CS Kids"), columns(a));

        scrollToMorning(a);
        assertEquals(0, grid(a).programListView.getScrollPosition().y);
        AppTestSupport.savePng(a, new File("target/guide-grid.png"));
        // BS Thể thao: 05:00 Yoga, 08:00 tennis; CS Kids: 05:00 cartoons, 08:00 quiz
        assertEquals("Yoga buổi sáng", programAt(a, 0, 170));
        assertEquals("Quần vợt: Giải mở rộng", programAt(a, 0, 190));
        assertEquals("Kids Quiz", programAt(a, 2, 190));

        // the zoom buttons, the bar and a pinch each rescale the grid
        float scale = AppPreferences.getProgramListScale(a);
        SeekBar bar = a.findViewById(R.id.zoom_bar);
        int progress = bar.getProgress();
        click(a, R.id.zoom_in);
        assertEquals(scale * 1.35f, AppPreferences.getProgramListScale(a), 0.01f);
        assertTrue(bar.getProgress() > progress);
        click(a, R.id.zoom_out);
        assertEquals(scale, AppPreferences.getProgramListScale(a), 0.01f);
        // Zoom out is pressed until it disables itself at the smallest scale.
        while (a.findViewById(R.id.zoom_out).isEnabled()) {
            click(a, R.id.zoom_out);
        }
        // The zoom bar is vertical: dragging from its bottom to its top pushes progress past 90.
        drag(a, at(bar, bar.getWidth() / 2, bar.getHeight() - 2), at(bar, bar.getWidth() / 2, 2), 0);
        assertTrue(bar.getProgress() > 90);
        assertTrue("- works again after the bar is dragged", a.findViewById(R.id.zoom_out).isEnabled());
        float top = AppPreferences.getProgramListScale(a);
        assertTrue(top > scale);
        // Pinching the fingers from 120 px apart to 40 px apart lowers the scale from the top
        // reached with the bar.
        pinch(a, 120, 40);
        assertTrue(AppPreferences.getProgramListScale(a) < top);

        // the corner cell scrolls to now, where the now-line is drawn
        click(a, R.id.stations_margin);
        run(() -> loaded(a));
        ProgramGuideFragment g = grid(a);
        // The now-line's y in the list's view is the content y for the current time minus the
        // current scroll.
        int lineY = g.programListView.getScrollYForTime(System.currentTimeMillis())
                - g.programListView.getScrollPosition().y;
        View list = a.findViewById(R.id.pg_list);
        Bitmap pixels = Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888);
        list.draw(new Canvas(pixels));
        // The now-line is checked at x = 10, inside the grid's first column.
        assertEquals(a.getColor(R.color.pglist_now_line), pixels.getPixel(10, lineY));
    }

    /** Two fingers moving from spread apart to span (pixels), across the middle of the grid. */
    private static void pinch(Activity a, int from, int span) throws InterruptedException {
        // The gesture is centred 120 px right of and 140 px below the list's top left corner, with
        // both fingers on one vertical line.
        Point c = at(a.findViewById(R.id.pg_list), 120, 140);
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        // For pinch(a, 120, 40) the spans are 120, 120, 80, 40 and 40. Pointer 0 sits span/2 above
        // the centre and pointer 1 span/2 below.
        int[] spans = {from, from, (from + span) / 2, span, span};
        // POINTER_DOWN and POINTER_UP carry pointer index 1 in their index bits, so the second
        // finger is the one that lands and lifts.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = c.x;
            at[0].y = c.y - spans[i] / 2f;
            at[1].x = c.x;
            at[1].y = c.y + spans[i] / 2f;
            // Events are 50 ms apart. The first, ACTION_DOWN, reports one pointer and the rest
            // report two.
            send(a, MotionEvent.obtain(t, t + i * 50, actions[i], i == 0 ? 1 : 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The last finger lifts 300 ms after the start, at pointer 0's final position.
        send(a, MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, c.x, c.y - span / 2f, 0));
        run(100);
    }

    @Test
    public void pickedAreaAndNextDayShowThatAreaOnThatDay() throws Exception {
        Activity a = start();
        click(a, R.id.area);
        pick("TP. Hồ Chí Minh (mặt đất)");
        // Waits both for the grid and for a /pglist request, since a terrestrial area is requested
        // there rather than on /pglist_bscs.
        run(() -> loaded(a) && !LocalServer.received("/pglist").isEmpty());
        assertEquals(Map.of("area", "2", "date", yyyymmdd(broadcastDay(0))), lastRequest("/pglist"));
        assertEquals("TP.HCM", text(a, R.id.area));
        assertEquals("TP.HCM", text(a, R.id.wave_text));
        assertEquals(List.of("QG1", "QG3", "SG7", "SG9"), columns(a));
        // Channel numbers come from the picked area, so the same station can have a different
        // number in another area.
        assertEquals("5", grid(a).displayedPrograms.getStations()[1].channelNumber); // QG3 is on 5 there

        click(a, R.id.img_next_date);
        run(() -> loaded(a));
        assertEquals(Map.of("area", "2", "date", yyyymmdd(broadcastDay(1))), lastRequest("/pglist"));
        scrollToMorning(a);
        // SG7 the next day: a quiz at 19:00, the night programme from 21:00
        assertEquals("Quiz Show: Hỏi nhanh đáp gọn", programAt(a, 2, 870));
        assertEquals("Chương trình đêm SG7", programAt(a, 2, 990));
        AppTestSupport.savePng(a, new File("target/guide-area-next-day.png"));

        // the picker marks the area shown; the wave dialog picks a satellite wave
        click(a, R.id.area);
        // The picker marks the shown area, which is row 1 here.
        assertEquals(1, ((android.widget.ListView) dialog().findViewById(R.id.lstItem)).getCheckedItemPosition());
        dialog().findViewById(R.id.btn_no).performClick();
        click(a, R.id.wave);
        pick("BS1");
        run(() -> loaded(a));
        // Picking a satellite wave switches to /pglist_bscs and keeps the day already chosen.
        assertEquals(Map.of("area", "101", "date", yyyymmdd(broadcastDay(1))), lastRequest("/pglist_bscs"));
        assertEquals(List.of("BS Thể thao", "BS Phim"), columns(a));
        assertEquals("BS1", text(a, R.id.wave_text));
    }

    @Test
    public void dayChangesByButtonsDialogPullAndEdgeSwipe() throws Exception {
        Activity a = start();
        // Today's date label is saved so the corner cell can be checked to come back to it.
        String today = text(a, R.id.date_text);
        click(a, R.id.img_back_date);
        run(() -> loaded(a));
        assertEquals(yyyymmdd(broadcastDay(-1)), lastRequest("/pglist_bscs").get("date"));
        click(a, R.id.date);
        // The date dialog lists days by formatDateLabel, so the label of broadcast day 3 picks
        // that day.
        pick(ProgramGuideFragment.formatDateLabel(a.getResources(), broadcastDay(3)));
        run(() -> loaded(a));
        assertEquals(yyyymmdd(broadcastDay(3)), lastRequest("/pglist_bscs").get("date"));
        click(a, R.id.img_next_date);
        run(() -> loaded(a));
        assertEquals(yyyymmdd(broadcastDay(4)), lastRequest("/pglist_bscs").get("date"));

        // pulling past the top and holding there goes to the day before, past the bottom to the next
        View list = a.findViewById(R.id.pg_list);
        scrollToMorning(a);
        // A drag with a 700 ms hold past the top goes back a day and lands on that day's last
        // page.
        drag(a, at(list, 150, 20), at(list, 150, list.getHeight() - 20), 700);
        run(() -> loaded(a));
        assertEquals(yyyymmdd(broadcastDay(3)), lastRequest("/pglist_bscs").get("date"));
        assertEquals(grid(a).programListView.getLastPageScrollY(), grid(a).programListView.getScrollPosition().y);
        // Past the bottom it goes forward a day and starts at the top.
        drag(a, at(list, 150, list.getHeight() - 20), at(list, 150, 20), 700);
        run(() -> loaded(a));
        assertEquals(yyyymmdd(broadcastDay(4)), lastRequest("/pglist_bscs").get("date"));
        assertEquals(0, grid(a).programListView.getScrollPosition().y);

        // a swipe in from the left edge goes back a day, from the right edge forward
        Point left = at(list, 0, 100);
        // Starting 2 px from the window's left edge makes the drag an edge swipe rather than a
        // horizontal scroll.
        drag(a, new Point(2, left.y), new Point(left.x + 200, left.y), 700);
        run(() -> loaded(a));
        assertEquals(yyyymmdd(broadcastDay(3)), lastRequest("/pglist_bscs").get("date"));
        int right = a.getWindow().getDecorView().getWidth() - 2;
        drag(a, new Point(right, left.y), new Point(right - 200, left.y), 700);
        run(() -> loaded(a));
        assertEquals(yyyymmdd(broadcastDay(4)), lastRequest("/pglist_bscs").get("date"));
        // a short pull changes nothing
        int requests = LocalServer.received("/pglist_bscs").size();
        // A swipe of only 40 px from the edge sends no request, so the request count is unchanged.
        drag(a, new Point(2, left.y), new Point(left.x + 40, left.y), 700);
        assertEquals(requests, LocalServer.received("/pglist_bscs").size());

        click(a, R.id.stations_margin); // the corner cell goes back to now
        run(() -> loaded(a));
        assertEquals(today, text(a, R.id.date_text));
        assertEquals(yyyymmdd(broadcastDay(0)), lastRequest("/pglist_bscs").get("date"));
    }

    @Test
    public void failedDownloadOffersRetryThatLoadsTheGrid() throws Exception {
        Activity a = start();
        // The server is stopped so the next-day download fails; finally restarts it even if an
        // assertion fails.
        LocalServer.stop();
        try {
            click(a, R.id.img_next_date);
            run(() -> dialog().isShowing() && findText(dialog().getWindow().getDecorView(), a.getString(R.string.retry)) != null);
            assertTrue(AppTestSupport.screenText(dialog().getWindow().getDecorView()).contains(a.getString(R.string.dl_error)));
        } finally {
            LocalServer.start();
        }
        // ok() answers the error dialog; the test expects this to retry the same day and load it.
        ok();
        run(() -> loaded(a));
        assertEquals(yyyymmdd(broadcastDay(1)), lastRequest("/pglist_bscs").get("date"));
        assertEquals(3, grid(a).displayedPrograms.getStationCount());
    }

    @Test
    public void tabOneLoadsTheCustomAreaPickedByItsIdNotItsRow() throws Exception {
        Activity a = start();
        // two custom areas kept from before, the second under id 5 (the ones between were deleted)
        AppPreferences.setFirstTimeUseMySchedule(a, false);
        AppPreferences.setListAreaId(a, "0,5");
        AreaList evening = new AreaList();
        evening.setName("Evening");
        evening.addEntry(new AreaList.AreaEntry(2, 6));
        evening.addEntry(new AreaList.AreaEntry(1, 3));
        new AreaStorage(a, 5).writeAreas(evening);
        tab(a, 1);
        ok(); // the tip
        click(a, R.id.area);
        pick("Evening");
        run(() -> loaded(a) && !LocalServer.received("/myarea").isEmpty());
        // The request lists the area's entries in their stored order as "a-b" pairs joined by
        // commas.
        assertEquals("2-6,1-3", lastRequest("/myarea").get("area"));
        assertEquals(List.of("SG9", "HN1"), columns(a));
        assertEquals("Evening", text(a, R.id.area));
        // The stored selection of tab 1 is 1006 for the area kept under id 5.
        assertEquals(1006, AppPreferences.getLastSelectedMyBangumiId(a));
    }

    @Test
    public void returningToTheGridKeepsOneAlarmReceiver() throws Exception {
        Activity a = start();
        // Leaving and re-entering the grid twice, then opening a week and going back, must not
        // stack receivers.
        tab(a, 2);
        tab(a, 0);
        tab(a, 2);
        tab(a, 0);
        View header = a.findViewById(R.id.stations); // a week, and Back
        hold(a, at(header, 10, header.getHeight() / 2), 100);
        run(() -> a.getFragmentManager().findFragmentById(R.id.realtabcontent) instanceof ChannelGuideFragment);
        a.onBackPressed();
        run(500);
        assertEquals(1, receivers(ProgramGuideFragment.class));
        assertEquals(0, receivers(ChannelGuideFragment.class));
    }

    /**
     * Counts the registered receivers whose class is nested in the owner, named owner$..., which
     * also covers anonymous classes.
     */
    private static int receivers(Class<?> owner) {
        int count = 0;
        for (org.robolectric.shadows.ShadowApplication.Wrapper w
                : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            count += w.broadcastReceiver.getClass().getName().startsWith(owner.getName() + "$") ? 1 : 0;
        }
        return count;
    }
}
