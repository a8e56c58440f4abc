/*
 * Opens AlarmDetailsScreen with the extras a widget sends and checks where each tap leads. With a
 * station, a start time and key_to_detail, the screen shows the alarm stored under "auto", and its
 * buttons start calendar, share and search intents, the search going to tab 4 of
 * AppMainTabActivity. With only InitialDateTime, it forwards that time to AppMainTabActivity and
 * finishes.
 */
package tv.calleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.provider.CalendarContract;
import android.widget.TextView;
import com.ixletec.fragmenttabstudy.base.AppMainTabActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import tv.belteren.AppTestSupport;
import tv.belteren.R;
import vn.dralevia.android.tv.model.TvAlarmItem;
import vn.dralevia.android.tv.model.TvAlarmStorage;

/** The alarm details a home-screen widget opens. */
@RunWith(RobolectricTestRunner.class)
public class AlarmDetailsScreenTest {

    @Test
    public void widgetTapShowsTheAlarmWithCalendarShareAndSearch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TvAlarmItem alarm = new TvAlarmItem();
        alarm.stationId = 2;
        alarm.stationName = "QG3";
        alarm.title = "Phim truyện: Gió mùa";
        alarm.description = "Tập 3: Người khách lạ.";
        // Rounds down to a whole minute and adds one day. For example, now = 90,030,000 ms gives
        // 1500 whole minutes; (1500 + 1440) × 60000 = 176,400,000.
        alarm.start = (System.currentTimeMillis() / 60000 + 24 * 60) * 60000;
        alarm.end = alarm.start + 3600000;
        new TvAlarmStorage(app, "auto").put(alarm);

        // As the widget's list row fills in its click.
        Activity screen = Robolectric.buildActivity(AlarmDetailsScreen.class, new Intent(app, AlarmDetailsScreen.class)
                .putExtra("StationId", 2).putExtra("StartTime", alarm.start).putExtra("key_to_detail", true)).setup().get();
        TextView title = screen.findViewById(R.id.details_title);
        // Waits up to 5000 ms, since the title can be filled after setup returns.
        assertTrue(AppTestSupport.waitFor(() -> alarm.title.equals(title.getText().toString()), 5000));
        assertEquals(alarm.description, ((TextView) screen.findViewById(R.id.details_description)).getText().toString());

        screen.findViewById(R.id.details_calendar).performClick();
        // The calendar button starts an activity whose data is
        // CalendarContract.Events.CONTENT_URI.
        assertEquals(CalendarContract.Events.CONTENT_URI, Shadows.shadowOf(screen).getNextStartedActivity().getData());
        screen.findViewById(R.id.details_send).performClick();
        assertEquals(Intent.ACTION_SEND, Shadows.shadowOf(screen).getNextStartedActivity().getAction());
        screen.findViewById(R.id.details_title_search).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        AppTestSupport.idle(0);
        Intent search = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(AppMainTabActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(4, search.getIntExtra("tab_selected", -1));
        assertEquals(alarm.title, search.getStringExtra("SearchKeyword"));
    }

    @Test
    public void widgetHeaderTapOpensTheGuideAtItsTime() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity screen = Robolectric.buildActivity(AlarmDetailsScreen.class, new Intent(app, AlarmDetailsScreen.class)
                .putExtra("InitialDateTime", 1234L)).setup().get();
        Intent guide = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(AppMainTabActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals(1234L, guide.getLongExtra("InitialDateTime", 0));
        // The screen is already finishing after setup, having only forwarded the intent.
        assertTrue(screen.isFinishing());
    }
}
