/*
 * Runs CheckerService against the local server's update feed and follows the activity it opens.
 * check() creates the service and sends one start command. It then runs the main looper until the
 * service stops itself, or 10 s pass, and returns the next activity the application started. The
 * first test sees a newer version open NotificationActivity, with its buttons and Back held back
 * for a delay. It then backdates the feed file and repeats the check, expecting nothing to open
 * and the stored load time to stay put. The second test stops the server and expects no notice and
 * no stored time. The default zone is set before each test and restored after.
 */
package com.mellator.android.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import java.io.File;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import localserver.LocalServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import tv.belteren.AppTestSupport;

/** The update checker as TopScreen starts it: CheckerService against the local server's feed, then NotificationActivity. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    private Application app;

    /**
     * Captured when the instance is built, before setUp changes it, so restoreZone puts back the
     * runner's own zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Before
    public void setUp() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Ho_Chi_Minh")); // the devices' zone
        AppTestSupport.startServer();
        LocalServer.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /** Starts the service as TopScreen does and returns the activity it opened, or null once its check is over. */
    private Intent check() throws Exception {
        ServiceController<CheckerService> service = Robolectric.buildService(CheckerService.class).create();
        service.startCommand(0, 1);
        // The waitFor result is ignored, so a service that never stops just ends the wait after 10
        // s.
        AppTestSupport.waitFor(() -> Shadows.shadowOf(service.get()).isStoppedBySelf(), 10000);
        AppTestSupport.idle(100);
        // getNextStartedActivity consumes the intent, so a second check() sees only the activities
        // that call started.
        return Shadows.shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void newerVersionIsShownAndUnchangedFeedOpensNothing() throws Exception {
        Intent opened = check();
        assertNotNull("a newer version opens the notice", opened);
        assertEquals(NotificationActivity.class.getName(), opened.getComponent().getClassName());
        // The stored time must be positive after a successful load. The failed-check test expects
        // 0.
        long serverDate = UpdateStore.getLastLoadedTime(app);
        assertTrue("the server's Date is kept", serverDate > 0);

        Activity notice = Robolectric.buildActivity(NotificationActivity.class, opened).setup().get();
        ListView details = notice.findViewById(R.id.details);
        // The feed yields one detail row, whose text is the date, the version and its notes, one
        // per line.
        assertEquals(1, details.getCount());
        String row = AppTestSupport.screenText(details.getAdapter().getView(0, null, details));
        assertTrue(row, row.startsWith("1/6/2024 1.1\nSửa lỗi"));
        // Yes (store page) and No work only after the delay; Back is held until then too.
        assertFalse(notice.findViewById(R.id.yes).isEnabled());
        assertFalse(notice.findViewById(R.id.no).isEnabled());
        notice.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(notice.isFinishing());
        // Moves the main looper's clock past the delay so the posted enabling runs.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        assertTrue(notice.findViewById(R.id.yes).isEnabled());
        notice.findViewById(R.id.yes).performClick();
        Intent store = Shadows.shadowOf(notice).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        // The store page opens without closing the notice. Only No finishes it.
        assertFalse(notice.isFinishing());
        notice.findViewById(R.id.no).performClick();
        assertTrue(notice.isFinishing());

        // Three hours later the feed, unchanged for a day, is asked again with the kept date and answers 304.
        new File("stubs/localserver/data/update_feed.xml").setLastModified(serverDate - TimeUnit.DAYS.toMillis(1));
        UpdateStore.setLastLoadedTime(app, serverDate - TimeUnit.HOURS.toMillis(4));
        // A 304 answer opens nothing, and the stored time below is not overwritten.
        assertNull(check());
        assertEquals("the second check asked the feed", 2, LocalServer.received("/update/feed.xml").size());
        assertEquals(serverDate - TimeUnit.HOURS.toMillis(4), UpdateStore.getLastLoadedTime(app));
    }

    @Test
    public void failedCheckShowsNothing() throws Exception {
        // The server does not answer.
        LocalServer.stop();
        try {
            assertNull(check());
        } finally {
            AppTestSupport.startServer();
        }
        // A failed load stores no time, leaving 0.
        assertEquals(0, UpdateStore.getLastLoadedTime(app));
    }
}
