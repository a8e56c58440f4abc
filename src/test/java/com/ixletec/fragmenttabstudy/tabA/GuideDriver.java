package com.ixletec.fragmenttabstudy.tabA;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import java.util.Calendar;
import java.util.function.BooleanSupplier;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import tv.belteren.AppTestSupport;
import tv.belteren.R;
import tv.calleza.AppConstants;
import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.model.TvListStation;
import vn.dralevia.android.tv.widget.ProgramListView;

/** Drives the program guide as a user would: the app from its launcher, touches on the screen. */
final class GuideDriver {
    private GuideDriver() {
    }

    /** Launches the app as a new user (Start on the questionnaire, OK on the tip) up to tab 0's loaded grid. */
    static Activity start() throws Exception {
        Activity tabs = AppTestSupport.launchToTabs();
        run(() -> loaded(tabs));
        ok();
        return tabs;
    }

    /** Lets the app run (clock, threads, started services) until the condition holds. */
    static void run(BooleanSupplier condition) throws InterruptedException {
        if (!AppTestSupport.runUntil(condition, 15000)) {
            throw new AssertionError("timed out");
        }
    }

    static void run(long ms) throws InterruptedException {
        AppTestSupport.runUntil(() -> false, ms);
    }

    static ProgramGuideFragment grid(Activity a) {
        return (ProgramGuideFragment) a.getFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    /** True once the shown grid (or week) has its programs and the loading cover is gone. */
    static boolean loaded(Activity a) {
        View loading = a.findViewById(R.id.loading);
        return loading != null && loading.getVisibility() == View.GONE && a.findViewById(R.id.pg_list).isLaidOut();
    }

    static void click(Activity a, int id) throws InterruptedException {
        a.findViewById(id).performClick();
        run(300);
    }

    static void tab(Activity a, int index) throws InterruptedException {
        ((TabHost) a.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(index).performClick();
        run(1000);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Presses OK (or Yes, Retry) in the dialog on top. */
    static void ok() throws InterruptedException {
        dialog().findViewById(R.id.btn_ok).performClick();
        run(300);
    }

    /** Taps the row with the given text in the list dialog on top. */
    static void pick(String label) throws InterruptedException {
        ListView list = dialog().findViewById(R.id.lstItem);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (label.equals(item instanceof TvListStation ? ((TvListStation) item).label : String.valueOf(item))) {
                Shadows.shadowOf(list).performItemClick(i);
                run(300);
                return;
            }
        }
        throw new AssertionError("no " + label + " in the list");
    }

    /** The window point of a view's point (x, y in the view). */
    static Point at(View v, int x, int y) {
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        return new Point(loc[0] + x, loc[1] + y);
    }

    /** The window point of the shown grid's (or week's) cell of a column at minutes after 05:00. */
    static Point cell(Activity a, int column, int minutes) {
        ProgramListView list = a.findViewById(R.id.pg_list);
        Point scroll = list.getScrollPosition();
        int y = list.getScrollYForTime(broadcastDay(0).getTimeInMillis() + minutes * 60000L) - scroll.y;
        int width = columnWidth(a);
        return at(list, column * width + width / 2 - scroll.x, y);
    }

    static int columnWidth(Activity a) {
        return (int) (ProgramListView.getCellWidth(a, a.getResources()) * AppPreferences.getProgramListScale(a));
    }

    /** Drags the grid until the cell is near its top (or the grid ends), and returns where it is. */
    static Point showCell(Activity a, int column, int minutes) throws InterruptedException {
        ProgramListView list = a.findViewById(R.id.pg_list);
        int top = at(list, 0, 0).y;
        Point before = null;
        while (!list.getScrollPosition().equals(before) && Math.abs(cell(a, column, minutes).y - top - 40) > 20) {
            before = list.getScrollPosition();
            int dy = Math.max(-200, Math.min(200, cell(a, column, minutes).y - top - 40));
            drag(a, at(list, 150, 120), at(list, 150, 120 - dy), 0);
        }
        return cell(a, column, minutes);
    }

    /** The title in the details panel after holding a finger on a cell of the grid, then Back. */
    static String programAt(Activity a, int column, int minutes) throws InterruptedException {
        hold(a, showCell(a, column, minutes), 200);
        String title = text(a, R.id.details_title);
        a.onBackPressed(); // closes the panel
        run(100);
        return title;
    }

    /** A finger held down at the point for ms and lifted. */
    static void hold(Activity a, Point p, long ms) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        send(a, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        run(ms);
        send(a, MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p.x, p.y, 0));
        run(100);
    }

    /**
     * A finger moved from one point to another, rested there for restMs (at least a quarter second,
     * so it does not fling) and lifted.
     */
    static void drag(Activity a, Point from, Point to, long restMs) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        send(a, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from.x, from.y, 0));
        for (int i = 1; i <= 4; i++) {
            send(a, MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE,
                    from.x + (to.x - from.x) * i / 4f, from.y + (to.y - from.y) * i / 4f, 0));
        }
        run(restMs);
        send(a, MotionEvent.obtain(t, t + 450, MotionEvent.ACTION_MOVE, to.x, to.y, 0));
        send(a, MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, to.x, to.y, 0));
        run(100);
    }

    static void send(Activity a, MotionEvent e) {
        a.getWindow().getDecorView().dispatchTouchEvent(e);
    }

    /** The parameters of the last request the local server got at the path. */
    static java.util.Map<String, String> lastRequest(String path) {
        java.util.List<java.util.Map<String, String>> list = localserver.LocalServer.received(path);
        return list.get(list.size() - 1);
    }

    /** 05:00 of today's broadcast day, Vietnam time, moved by the given days. */
    static Calendar broadcastDay(int days) {
        Calendar c = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
        vn.dralevia.android.tv.model.ProgramList.normalizeDate(c);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c;
    }

    /** The yyyyMMdd form of the broadcast day the grid's download asks for. */
    static String yyyymmdd(Calendar c) {
        return String.format("%04d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }
}
