/*
 * Tests what a long press on a grid cell shows and what its buttons do, starting each test from
 * the app's start against the local test server. An alarm set from the details is written to the
 * "manual" alarm storage, marked in the grid and listed on tab 2, and pressing the same button
 * again removes it. The calendar, share and web-search buttons are checked through the intents
 * they start, and in-app search through tab 4. A long press on a station header opens that
 * channel's week, which has its own details, alarms and station switch. Back then returns to the
 * three-column grid.
 */
package com.ixletec.fragmenttabstudy.tabA;

import static com.ixletec.fragmenttabstudy.tabA.GuideDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static tv.belteren.AppTestSupport.findText;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.TabHost;
import java.io.File;
import java.util.Map;
import localserver.LocalServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import tv.belteren.AppTestSupport;
import tv.belteren.R;
import vn.dralevia.android.tv.model.TvAlarmItem;
import vn.dralevia.android.tv.model.TvAlarmStorage;

/** A program's details, their actions and a channel's week, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramDetailsTest {

    @Before
    public void server() throws Exception {
        // Runs before every test, so the server is up and reset before start() launches the app.
        AppTestSupport.startServer();
        LocalServer.reset();
    }

    /**
     * Reads every alarm in the storage named "manual", where the details screen is expected to
     * write.
     */
    private static TvAlarmItem[] alarms(Activity a) throws java.io.IOException {
        return new TvAlarmStorage(a, "manual").getAll();
    }

    /** The colour of the grid's pixel at a window point. */
    private static int pixel(Activity a, Point p) {
        // Draws the grid into a bitmap the size of pg_list. The window point is turned into the
        // list's own coordinates by subtracting the list's window origin: with the list at (0,
        // 200), the window point (150, 260) reads the bitmap's pixel (150, 60).
        View list = a.findViewById(R.id.pg_list);
        Bitmap pixels = Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888);
        list.draw(new Canvas(pixels));
        Point origin = at(list, 0, 0);
        return pixels.getPixel(p.x - origin.x, p.y - origin.y);
    }

    @Test
    public void detailsShowCreditsAndAnAlarmIsSetListedMarkedAndRemoved() throws Exception {
        Activity a = start();
        click(a, R.id.img_next_date);
        run(() -> loaded(a));
        // BS Phim tomorrow: 05:00 to 10:00
        Point cell = showCell(a, 1, 10);
        // A 200 ms hold is a long press, which opens the details of the cell under it.
        hold(a, cell, 200);
        assertEquals("Movie Morning: Biển xanh", text(a, R.id.details_title));
        assertEquals("Cast:Khổng Văn,Lò My\nStaff:BS Phim", text(a, R.id.details_credits));
        // Setting the alarm goes through a confirmation dialog, which ok() answers.
        click(a, R.id.details_alarm);
        ok(); // Yes in "Set an alarm for ...?"
        assertEquals(1, alarms(a).length);
        assertEquals("Movie Morning: Biển xanh", alarms(a)[0].title);
        assertEquals(a.getString(R.string.registed_alarm), text(a, R.id.txt_detail_alarm));

        a.onBackPressed();
        run(300);
        // the cell's top right corner carries the alarm mark
        Point corner = cell(a, 1, 0);
        AppTestSupport.savePng(a, new File("target/guide-alarm-mark.png"));
        // Samples a pixel 4 px left of the cell's horizontal centre and 3 px below its top. For a
        // column 200 px wide with its corner at (100, 300), that is (196, 303).
        assertEquals(a.getColor(R.color.pglist_alarm_mark), pixel(a, new Point(corner.x + columnWidth(a) / 2 - 4, corner.y + 3)));

        tab(a, 2);
        // Tab 2 lists the program once its alarm exists.
        assertNotNull(findText(a.findViewById(R.id.realtabcontent), "Movie Morning: Biển xanh"));
        tab(a, 0);
        hold(a, cell(a, 1, 10), 200);
        assertEquals(a.getString(R.string.registed_alarm), text(a, R.id.txt_detail_alarm));
        // The same button now deletes the alarm, again after a confirmation, and its label
        // switches back.
        click(a, R.id.details_alarm);
        ok(); // Yes in "Delete the alarm?"
        assertEquals(0, alarms(a).length);
        assertEquals(a.getString(R.string.details_alarm), text(a, R.id.txt_detail_alarm));
        a.onBackPressed();
        tab(a, 2);
        // Once the alarm is deleted, the program is no longer listed on tab 2.
        assertEquals(null, findText(a.findViewById(R.id.realtabcontent), "Movie Morning: Biển xanh"));
    }

    @Test
    public void detailsAddToCalendarShareAndSearchInTheAppAndOnTheWeb() throws Exception {
        Activity a = start();
        hold(a, showCell(a, 2, 10), 200); // CS Kids today: 05:00 Cartoon Time
        assertEquals("Cartoon Time", text(a, R.id.details_title));
        click(a, R.id.details_calendar);
        // getNextStartedActivity takes intents off a queue, so each check reads the intent started
        // by the click just before it.
        Intent calendar = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals("Cartoon Time", calendar.getStringExtra(CalendarContract.Events.TITLE));
        click(a, R.id.details_send);
        Intent share = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Cartoon Time"));

        click(a, R.id.details_title_search);
        // In the search dialog, item 1 searches the web and item 0 searches in the app.
        Shadows.shadowOf((AlertDialog) dialog()).clickOnItem(1); // Search the web
        Intent web = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, web.getAction());
        assertEquals("Cartoon Time", web.getStringExtra(SearchManager.QUERY));
        click(a, R.id.details_title_search);
        Shadows.shadowOf((AlertDialog) dialog()).clickOnItem(0); // Search in this app
        run(1000);
        // Searching in the app switches to tab 4, whose SearchFragment receives the title as its
        // keyword.
        assertEquals(4, ((TabHost) a.findViewById(android.R.id.tabhost)).getCurrentTab());
        assertTrue(a.getFragmentManager().findFragmentById(R.id.realtabcontent) instanceof SearchFragment);
        run(() -> findText(a.findViewById(R.id.realtabcontent), "Cartoon Time") != null); // the search's keyword
    }

    @Test
    public void stationHeaderOpensItsWeekWithDetailsAlarmsAndStationSwitch() throws Exception {
        Activity a = start();
        View header = a.findViewById(R.id.stations);
        // The header is pressed at column 1's x, converted from window coordinates to header-local
        // ones by subtracting the header's origin.
        hold(a, at(header, cell(a, 1, 0).x - at(header, 0, 0).x, header.getHeight() / 2), 100); // BS Phim
        run(() -> a.getFragmentManager().findFragmentById(R.id.realtabcontent) instanceof ChannelGuideFragment && loaded(a));
        ok(); // the week's tip
        // The week request uses a dashed %tF date (yyyy-MM-dd), unlike the grid requests, which
        // use yyyymmdd.
        String day = String.format("%tF", broadcastDay(0));
        assertEquals(Map.of("channel", "8", "bscl", "1", "date", day), lastRequest("/pglist_channel"));
        assertEquals("BS Phim", text(a, R.id.text_channel_label));
        ChannelGuideFragment week = (ChannelGuideFragment) a.getFragmentManager().findFragmentById(R.id.realtabcontent);
        // The week view reuses the grid with one column per day, so seven columns.
        assertEquals(7, week.channelProgramList.getStationCount()); // a column per day

        // tomorrow's column: 15:00 the making-of programme, with its credits; an alarm for it
        hold(a, showCell(a, 1, 610), 200);
        assertEquals("Hậu trường điện ảnh", text(a, R.id.details_title));
        assertEquals("Cast:Người dẫn Lục Minh\nStaff:BS Phim", text(a, R.id.details_credits));
        AppTestSupport.savePng(a, new File("target/guide-week.png"));
        click(a, R.id.details_alarm);
        ok();
        assertEquals(1, alarms(a).length);
        assertEquals("Hậu trường điện ảnh", alarms(a)[0].title);
        // The alarm keeps the channel number of the week's station.
        assertEquals("103", alarms(a)[0].channelNumber);
        a.onBackPressed();
        run(300);

        click(a, R.id.text_channel_label);
        // Picking another station in the week view requests that channel for the same week.
        pick("CS Kids");
        run(() -> loaded(a));
        assertEquals("9", lastRequest("/pglist_channel").get("channel"));
        assertEquals("CS Kids", text(a, R.id.text_channel_label));
        assertEquals("Phim hoạt hình: Thỏ con", programAt(a, 1, 190)); // tomorrow 08:00

        a.onBackPressed();
        run(1000);
        assertTrue(a.getFragmentManager().findFragmentById(R.id.realtabcontent) instanceof ProgramGuideFragment);
        // Back from the week restores the grid of the default area with its three stations.
        assertEquals(3, grid(a).displayedPrograms.getStationCount());
    }
}
