/*
 * Robolectric tests for the four alarm widget providers, run under WidgetHostShadow, which records
 * each widget's last RemoteViews and exposes the list factory and click intents. Alarms are
 * written through TvAlarmStorage into the "manual" and "auto" stores, widgets are created with
 * place(), and shownOn polls until a widget's views arrive. The tests check row text and order,
 * day header rows, what a tap on a row or the title opens, the empty view, refreshes after an
 * alarm change and at the scheduled wake-up, and the resize hint toast.
 */
package vn.dralevia.android.tv.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;
import com.ixletec.fragmenttabstudy.base.AppMainTabActivity;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;
import tv.belteren.AppController;
import tv.belteren.AppTestSupport;
import tv.belteren.R;
import tv.calleza.AlarmDetailsScreen;
import tv.calleza.AppConstants;
import tv.calleza.WidgetDefault22;
import tv.calleza.WidgetDefault24;
import tv.calleza.WidgetDefault42;
import tv.calleza.WidgetDefault44;
import tv.calleza.WidgetUpdaterService;
import vn.dralevia.android.tv.model.TvAlarmItem;
import vn.dralevia.android.tv.model.TvAlarmStorage;

/** The four home-screen widgets listing the upcoming alarms, placed and updated as on a home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHostShadow.class)
public class AlarmWidgetsTest {
    /**
     * Parallel to LAYOUTS: index i pairs a provider with its layout, and indices 0 and 1 are the
     * two narrow sizes whose titles are cut.
     */
    private static final List<Class<? extends AppWidgetProvider>> PROVIDERS =
            List.of(WidgetDefault22.class, WidgetDefault24.class, WidgetDefault42.class, WidgetDefault44.class);
    private static final int[] LAYOUTS = {R.layout.widget_layout_22, R.layout.widget_layout_24,
            R.layout.widget_layout_42, R.layout.widget_layout_44};

    private AppController app;
    private ShadowAppWidgetManager host;

    @Before
    public void setUp() {
        app = (AppController) RuntimeEnvironment.getApplication();
        // The shadow of the widget manager, used to create widgets and to inflate a widget's
        // current views.
        host = Shadows.shadowOf(AppWidgetManager.getInstance(app));
        // shown is static and shared by every test, so it is emptied before each one.
        WidgetHostShadow.shown.clear();
        // A fresh process: nothing cached by an earlier update.
        WidgetUpdaterService.cachedAlarms = null;
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("TVLastAutoAlarmUpdateTime", System.currentTimeMillis()).commit();
    }

    private TvAlarmItem storeAlarm(String store, String title, int station, int minutes) throws Exception {
        TvAlarmItem item = new TvAlarmItem();
        item.stationId = station;
        item.stationName = "VTV" + station;
        item.title = title;
        // The current time is cut down to whole minutes, then shifted: at 10:07:42, minutes 90
        // gives a start of 11:37:00 and an end of 12:07:00.
        item.start = (System.currentTimeMillis() / 60000 + minutes) * 60000;
        item.end = item.start + 30 * 60000;
        new TvAlarmStorage(app, store).put(item);
        return item;
    }

    /** Places one widget of each size on the home screen (the host sends each its first update). */
    private int[] place() {
        int[] ids = new int[PROVIDERS.size()];
        for (int i = 0; i < ids.length; i++) {
            // Each created widget gets its first update, which WidgetHostShadow records in shown.
            ids[i] = host.createWidget(PROVIDERS.get(i), LAYOUTS[i]);
        }
        return ids;
    }

    private RemoteViews shownOn(int id) throws Exception {
        // Fails the test unless an update for this id arrives within 10 seconds.
        assertTrue(AppTestSupport.runUntil(() -> WidgetHostShadow.shown.containsKey(id), 10000));
        return WidgetHostShadow.shown.get(id);
    }

    private static String time(TvAlarmItem item) {
        Calendar cal = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
        cal.setTimeInMillis(item.start);
        // Hour without padding and minute with two digits, in Vietnam time (e.g. "9:05"), matching
        // the row text asserted below.
        return cal.get(Calendar.HOUR_OF_DAY) + ":" + String.format("%02d", cal.get(Calendar.MINUTE));
    }

    /** The list's alarm rows (day headers have no time) as "time title", with their row views. */
    private List<RemoteViews> alarmRows(RemoteViewsService.RemoteViewsFactory factory, List<String> texts) {
        List<RemoteViews> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews row = factory.getViewAt(i);
            // Each row is applied into a throwaway FrameLayout so its text can be read; only rows
            // with a visible time are alarm rows.
            View view = row.apply(app, new FrameLayout(app));
            TextView time = view.findViewById(R.id.time);
            if (time.getVisibility() == View.VISIBLE) {
                rows.add(row);
                texts.add(time.getText() + " " + ((TextView) view.findViewById(R.id.title)).getText());
            }
        }
        return rows;
    }

    @Test
    public void eachWidgetListsTheAlarmsInTimeOrderAndARowOpensTheAlarmsDetails() throws Exception {
        // Saved into two different stores and out of time order, yet sooner is expected first, so
        // the list merges both stores and sorts by start.
        TvAlarmItem later = storeAlarm("manual", "Morning Show", 7, 150);
        TvAlarmItem sooner = storeAlarm("auto", "Evening News at Nine", 8, 90);
        // the same day of the month, a month later, gets a header of its own
        Calendar month = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
        month.setTimeInMillis(later.start);
        month.add(Calendar.MONTH, 1);
        // The minute count adds the exact distance from later to a month after it on top of the
        // same 150, so nextMonth starts exactly one calendar month after later.
        TvAlarmItem nextMonth = storeAlarm("manual", "Next Month", 9, (int) ((month.getTimeInMillis() - later.start) / 60000) + 150);
        // Counts the distinct Vietnam calendar days of the three alarms; sooner and later may or
        // may not share a day depending on when the test runs.
        java.util.Set<String> dates = new java.util.HashSet<>();
        for (TvAlarmItem item : List.of(sooner, later, nextMonth)) {
            month.setTimeInMillis(item.start);
            dates.add(month.get(Calendar.YEAR) + "-" + month.get(Calendar.DAY_OF_YEAR));
        }
        int[] ids = place();

        for (int i = 0; i < ids.length; i++) {
            RemoteViews views = shownOn(ids[i]);
            List<String> texts = new ArrayList<>();
            RemoteViewsService.RemoteViewsFactory factory = WidgetHostShadow.factory(views, R.id.listViewWidget);
            List<RemoteViews> rows = alarmRows(factory, texts);
            // 2x2 and 2x4 cut long titles to 13 characters; 4x2 and 4x4 show them whole.
            String soonerTitle = i < 2 ? "Evening News \u2026" : "Evening News at Nine";
            assertEquals(List.of(time(sooner) + " " + soonerTitle + "\n(VTV8)", time(later) + " Morning Show\n(VTV7)",
                    time(nextMonth) + " Next Month\n(VTV9)"), texts);
            // One header per distinct day, so the rows that are not alarms equal the number of
            // dates.
            assertEquals(dates.size(), factory.getCount() - rows.size());

            // A tap on the first row opens its details; the header opens the alarm tab.
            PendingIntent template = WidgetHostShadow.action(views, "SetPendingIntentTemplate", R.id.listViewWidget, "mPendingIntentTemplate");
            // The first alarm row is sooner, so the details screen shows its whole title even on
            // the sizes that cut it.
            template.send(app, 0, WidgetHostShadow.fillInIntent(rows.get(0), R.id.layout_root));
            Intent details = Shadows.shadowOf(app).getNextStartedActivity();
            assertEquals(AlarmDetailsScreen.class.getName(), details.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(AlarmDetailsScreen.class, details).setup().get();
            TextView title = screen.findViewById(R.id.details_title);
            // The title is filled in after setup, so it is polled for up to 5 seconds.
            assertTrue(AppTestSupport.waitFor(() -> "Evening News at Nine".contentEquals(title.getText()), 5000));
            assertTrue(screen.findViewById(R.id.details_title_search).isClickable());

            // The day's header row goes through the details screen to the guide at 05:00 of that day.
            template.send(app, 0, WidgetHostShadow.fillInIntent(factory.getViewAt(0), R.id.layout_root));
            // The details screen started from the header forwards to the main tab activity, read
            // next.
            Robolectric.buildActivity(AlarmDetailsScreen.class, Shadows.shadowOf(app).getNextStartedActivity()).setup();
            Intent guide = Shadows.shadowOf(app).getNextStartedActivity();
            assertEquals(AppMainTabActivity.class.getName(), guide.getComponent().getClassName());
            Calendar day = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
            day.setTimeInMillis(guide.getLongExtra("InitialDateTime", 0));
            assertEquals(5, day.get(Calendar.HOUR_OF_DAY));
            Calendar first = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
            first.setTimeInMillis(sooner.start);
            // Row 0 is the header of the earliest day, the day of sooner.
            assertEquals(first.get(Calendar.DAY_OF_YEAR), day.get(Calendar.DAY_OF_YEAR));

            // A tap on the title view opens the main activity on tab 2.
            WidgetHostShadow.clickIntent(views, R.id.title).send();
            Intent tab = Shadows.shadowOf(app).getNextStartedActivity();
            assertEquals(AppMainTabActivity.class.getName(), tab.getComponent().getClassName());
            assertEquals(2, tab.getIntExtra("tab_selected", 0));
        }
    }

    @Test
    public void withNoAlarmsTheListIsEmptyAndTheEmptyViewShows() throws Exception {
        // Only the first (2x2) widget is checked: the factory has no rows, and the empty view is
        // set and inflated with the empty label.
        int id = place()[0];
        RemoteViews views = shownOn(id);
        assertEquals(0, WidgetHostShadow.factory(views, R.id.listViewWidget).getCount());
        assertEquals(Integer.valueOf(R.id.empty_view), WidgetHostShadow.action(views, "SetEmptyView", R.id.listViewWidget, "mEmptyViewId"));
        ListView list = host.getViewFor(id).findViewById(R.id.listViewWidget);
        assertEquals(app.getString(R.string.label_widget_empty), ((TextView) list.getEmptyView()).getText().toString());
    }

    @Test
    public void anAlarmChangeAndTheNextWakeUpRefreshAllFourWidgets() throws Exception {
        int[] ids = place();
        for (int id : ids) {
            shownOn(id);
        }
        // Cleared after the first updates, so the shownOn calls below wait for updates caused by
        // the refresh.
        WidgetHostShadow.shown.clear();

        TvAlarmItem item = storeAlarm("manual", "Evening News", 7, 90);
        app.refreshAlarms(true);
        for (int id : ids) {
            List<String> texts = new ArrayList<>();
            alarmRows(WidgetHostShadow.factory(shownOn(id), R.id.listViewWidget), texts);
            // Each of the four widgets now lists only the new alarm.
            assertEquals(List.of(time(item) + " Evening News\n(VTV7)"), texts);
        }

        // Its own wake-up: 20 s after the next of start - 60 min, start - 30 min, start and end.
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Picks, among all scheduled alarms, the one whose PendingIntent targets
        // WidgetUpdaterService.
        ShadowAlarmManager.ScheduledAlarm wakeUp = alarms.getScheduledAlarms().stream()
                .filter(a -> WidgetUpdaterService.class.getName().equals(
                        Shadows.shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
                .findFirst().orElse(null);
        assertNotNull(wakeUp);
        // Starting 90 minutes ahead, start - 60 min is 30 minutes from now, the earliest of the
        // four points still ahead, plus 20 seconds.
        assertEquals(item.start - 60 * 60000 + 20000, wakeUp.triggerAtTime);
        WidgetHostShadow.shown.clear();
        // Firing the wake-up must send fresh views to all four widgets again.
        alarms.fireAlarm(wakeUp);
        for (int id : ids) {
            shownOn(id);
        }
    }

    @Test
    public void eachSizeShowsTheResizeHintOnceWhenFirstPlaced() throws Exception {
        place();
        // Eight widgets are placed but only four toasts are expected, one for each provider.
        place();
        AppTestSupport.idle(500);
        assertEquals(4, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.tut_widget_resizealbe), ShadowToast.getTextOfLatestToast());
    }
}
