/*
 * Drives the settings tab's remove-ads paths in Robolectric against the local server: a Facebook
 * share, a tweet, and a cancelled purchase. Each test gets its own android_id and starts from a
 * reset process state, so the share it reports can be picked out of the server's records by device
 * id. A share hides the ad layout and sends one "/share" report, whose social_type the tests
 * check. The Facebook test also restarts the activity to show the ads stay off, and both share
 * tests log the account out afterwards.
 */
package com.ixletec.fragmenttabstudy.tabA;

import static com.ixletec.fragmenttabstudy.tabA.MyAreasTest.dialog;
import static com.ixletec.fragmenttabstudy.tabA.MyAreasTest.run;
import static com.ixletec.fragmenttabstudy.tabA.MyAreasTest.shown;
import static com.ixletec.fragmenttabstudy.tabA.MyAreasTest.tab;
import static com.ixletec.fragmenttabstudy.tabA.MyAreasTest.tap;
import static com.ixletec.fragmenttabstudy.tabA.MyAreasTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.View;
import com.facebook.AccessToken;
import com.ixletec.fragmenttabstudy.base.AppMainTabActivity;
import com.twitter.sdk.android.core.TwitterCore;
import java.util.List;
import java.util.Map;
import localserver.LocalServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import tv.belteren.AppTestSupport;
import tv.belteren.R;

/** Removing the ads from the settings tab (tab 5): a share through Facebook or Twitter, or the purchase. */
@RunWith(RobolectricTestRunner.class)
public class RemoveAdsTest {
    /**
     * The android_id this test sets; shareReport keeps only the server's reports that carry it.
     */
    private String device;

    /** Each test is a device of its own, with the app started afresh. */
    @Before
    public void newDevice() {
        // nanoTime gives each test a distinct id, so shares reported by earlier tests never match.
        device = "ads-" + System.nanoTime();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "android_id", device);
        // Called here as well as after the test, so state left by any earlier test is cleared
        // before this one starts.
        freshProcess();
    }

    /** Ads on, signed out of both, as in a process just started (also for the tests that follow). */
    @After
    public void freshProcess() {
        // adsRemoved is static, so it is reset by hand together with both sign-ins, as a new
        // process would start.
        AppMainTabActivity.adsRemoved = false;
        AccessToken.setCurrentAccessToken(null);
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
    }

    @Test
    public void aFacebookShareHidesTheAdsForAMonthThenTheAccountLogsOut() throws Exception {
        Activity a = SettingsTest.start();
        View ads = a.findViewById(R.id.ad_layout_tab);
        assertEquals(View.VISIBLE, ads.getVisibility());
        share(a, R.id.layout_share_fb);
        // The share first asks for a Facebook login; pressing its button and letting the main
        // thread run a second brings up the share dialog.
        shown(a, FacebookLoginFragment.class).rootView.findViewById(R.id.login_button).performClick();
        run(1000);
        AlertDialog shareDialog = (AlertDialog) dialog();
        shareDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The ads go only after the share completes, so this polls rather than checking once.
        until(() -> ads.getVisibility() == View.GONE);
        assertEquals(View.GONE, ads.getVisibility());
        assertEquals("1", shareReport().get("social_type"));
        assertEquals(a.getString(R.string.request_sns_success), ShadowToast.getTextOfLatestToast());

        // Started again within the month, the server's app settings keep the ads off for this device.
        AppMainTabActivity.adsRemoved = false; // a new process
        // Only the static flag was reset, so the hidden ads here must come from the settings read
        // at start.
        Activity again = SettingsTest.start();
        assertEquals(View.GONE, again.findViewById(R.id.ad_layout_tab).getVisibility());

        tab(again, 5);
        tap(again, again.getString(R.string.label_logout_facebook));
        dialog().findViewById(R.id.btn_ok).performClick();
        // Logging out clears the SDK's current token, which is why the next share shows the login
        // screen again.
        assertNull(AccessToken.getCurrentAccessToken());
        share(again, R.id.layout_share_fb);
        assertNotNull("signed out: the login screen again", shown(again, FacebookLoginFragment.class));
    }

    @Test
    public void aTweetThroughTheTwitterLoginHidesTheAdsThenTheAccountLogsOut() throws Exception {
        Activity a = SettingsTest.start();
        View ads = a.findViewById(R.id.ad_layout_tab);
        share(a, R.id.layout_share_tw);
        // Without the Twitter app installed, the share stops at this toast and opens no login.
        assertEquals(a.getString(R.string.request_sns_tw_install), ShadowToast.getTextOfLatestToast());
        PackageInfo twitter = new PackageInfo(); // the Twitter app, on this device
        twitter.packageName = "com.twitter.android";
        // Registering a package of that name in the shadow package manager is enough for the app
        // to see Twitter as installed.
        Shadows.shadowOf(a.getPackageManager()).installPackage(twitter);

        share(a, R.id.layout_share_tw);
        shown(a, TwitterLoginFragment.class).rootView.findViewById(R.id.login_button).performClick();
        run(1000);
        // The login leads to a compose activity started from a; follow returns it so its Tweet
        // button can be tapped.
        Activity composer = AppTestSupport.follow(a);
        tap(composer, "Tweet");
        until(() -> ads.getVisibility() == View.GONE);
        assertEquals(View.GONE, ads.getVisibility());
        assertEquals("3", shareReport().get("social_type"));
        assertEquals(View.GONE, a.findViewById(R.id.txt_remove_ads).getVisibility());

        // Leaves and re-enters tab 5 before looking for the log-out entry by its text.
        tab(a, 0);
        tab(a, 5);
        tap(a, a.getString(R.string.label_logout_twitter));
        dialog().findViewById(R.id.btn_ok).performClick();
        assertEquals(a.getString(R.string.logout_ok), ShadowToast.getTextOfLatestToast());
        assertNull(TwitterCore.getInstance().getSessionManager().getActiveSession());
    }

    @Test
    public void anUnpaidPurchaseLeavesTheAds() throws Exception {
        Activity a = SettingsTest.start();
        tab(a, 5);
        // The store answers the remove-ads purchase (request 1988): not paid.
        Shadows.shadowOf(a).callOnActivityResult(1988, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        // Half a second of main-thread time lets any reaction to the cancelled result run before
        // the checks.
        run(500);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ad_layout_tab).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.txt_remove_ads).getVisibility());
        // No dialog may be left showing, so a cancelled purchase opens no confirmation.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing()));
    }

    /** Settings tab, Remove ads, then the given share button of its dialog. */
    private static void share(Activity a, int button) throws InterruptedException {
        tab(a, 5);
        tap(a, a.getString(R.string.label_remove_ads));
        // The remove-ads dialog holds both share buttons; the id picks which one is pressed.
        dialog().findViewById(button).performClick();
        run(500);
    }

    /** The share this device reported to the server. */
    private Map<String, String> shareReport() {
        List<Map<String, String>> reports = LocalServer.received("/share");
        // Drops every report from another device; exactly one must remain, so a repeated share
        // from this device also fails.
        reports.removeIf(r -> !device.equals(r.get("device_id")));
        assertEquals(1, reports.size());
        return reports.get(0);
    }
}
