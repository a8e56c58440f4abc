/*
 * Robolectric tests that drive the remote-config loaders and the report senders against a local
 * test server, then check what was stored on the device and what the server received. Request
 * checks go through Reply, which records every index an IndexedValueCallback is given, and await,
 * which polls until a success or failure index arrives. The genre test checks the colour list,
 * preferences and genre database after one fetch and after a second one. The settings test ties
 * the ad flags to whether the current android_id has reported a share. The last test sends a
 * questionnaire and a feedback message, and requests a path the server does not know.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import com.ixletec.fragmenttabstudy.base.AppMainTabActivity;
import com.ixletec.fragmenttabstudy.tabA.SearchFragment;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import localserver.LocalServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import tv.belteren.AppTestSupport;
import tv.belteren.R;
import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.common.GenreDatabase;
import vn.dralevia.android.tv.model.PgColorGene;

/** Genre colours and app settings (RemoteConfigLoader); questionnaire, feedback and share reports. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigAndReportsTest {
    /**
     * Every request URL in these tests is read from this context's string resources.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same default preferences that loadAppSettings clears and then polls for
     * prefKeyTimeShowAd.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
        // Clears the requests recorded by earlier tests, so the received(...).get(0) checks below
        // see this test's first request.
        LocalServer.reset();
    }

    /** Records what an IndexedValueCallback is told: 2 start, 0 success with the body, 1 failure. */
    static final class Reply implements IndexedValueCallback {
        /**
         * Indices in arrival order, so a whole sequence can be compared at once, e.g. "[2, 0]" for
         * start then success.
         */
        final List<Integer> codes = new ArrayList<>();
        /**
         * Overwritten on every call, so after a failure it holds what the failure call passed,
         * which is null in the missing-path check.
         */
        Object value;

        public <T> void onValue(int index, T v) {
            codes.add(index);
            value = v;
        }

        boolean ended() {
            // A start (2) alone is not an end, so await keeps polling until success (0) or failure
            // (1) has been recorded.
            return codes.contains(0) || codes.contains(1);
        }
    }

    private Reply await(Reply reply) throws Exception {
        // Fails the test if no ending index arrives within 20 seconds; returns the same Reply so a
        // send can be awaited inline.
        assertTrue(AppTestSupport.waitFor(reply::ended, 20000));
        return reply;
    }

    @Test
    public void genreColoursAreSavedAndSeedTheGenresOnce() throws Exception {
        List<List<PgColorGene>> lists = new ArrayList<>();
        // Each completed fetch hands its parsed list to lists::add, so the size of lists counts
        // finished fetches; the second fetch is awaited as size 2.
        RemoteConfigLoader.fetchColorGenes(context, context.getString(R.string.api_get_color_gene), lists::add);
        assertTrue(AppTestSupport.waitFor(() -> lists.size() == 1, 20000));
        List<PgColorGene> genes = lists.get(0);
        assertEquals(12, genes.size());
        assertEquals("Tin tức", genes.get(0).getGene());
        assertEquals("#cfe2f3", genes.get(0).getBgCode());
        // The fetch also writes preferences: a default genre colour and twelve selected genre ids,
        // where 15 follows 10.
        assertEquals("#000000", AppPreferences.getDefaultGenreColor(context));
        assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 15]", AppPreferences.getLastSelectedGenreIds(context).toString());
        GenreDatabase db = new GenreDatabase(context);
        assertEquals(12, db.loadGenres().size());

        // the user's colour stays: later fetches refresh the saved list but seed nothing again
        PgColorGene news = db.loadGenres().get(0);
        // A local colour edit made between the two fetches; the second fetch must not overwrite
        // it.
        news.colorCode = "#ff0000";
        db.updateGenre(news);
        RemoteConfigLoader.fetchColorGenes(context, context.getString(R.string.api_get_color_gene), lists::add);
        assertTrue(AppTestSupport.waitFor(() -> lists.size() == 2, 20000));
        assertEquals("#ff0000", db.loadGenres().get(0).getColorCode());
        // The refetch leaves the stored rows alone, but the new genre names still reach the
        // UpdateGenreList preference.
        assertTrue(AppPreferences.getUpdateGenreList(context).contains("Phim điện ảnh"));
    }

    private void loadAppSettings() throws Exception {
        // Removing the key first keeps the poll below from passing on a value left by an earlier
        // load; the key's return marks this load as finished.
        prefs.edit().remove("prefKeyTimeShowAd").commit();
        RemoteConfigLoader.fetchAdSettings(context, context.getString(R.string.api_load_app_setting), null);
        assertTrue(AppTestSupport.waitFor(() -> prefs.contains("prefKeyTimeShowAd"), 20000));
    }

    @Test
    public void appSettingsShowAdsUntilTheDeviceReportsAShare() throws Exception {
        // The settings request sends this android_id as device_id, which the next assertion reads
        // back from the server's record.
        Settings.Secure.putString(context.getContentResolver(), "android_id", "5a1e7b0c");
        // Preset to the opposite of the expected results, so the assertions show that the load
        // wrote these fields.
        AppMainTabActivity.adsRemoved = true;
        SearchFragment.numberItemShowAd = 0;
        loadAppSettings();
        assertEquals("5a1e7b0c", LocalServer.received("/api/app_setting").get(0).get("device_id"));
        assertFalse(AppMainTabActivity.adsRemoved);
        assertEquals(5, prefs.getInt("prefKeyTimeShowAd", 0));
        assertEquals(3, prefs.getInt("prefKeyTimeShowAdSearch", 0));
        assertEquals(10, SearchFragment.numberItemShowAd);
        assertEquals(LocalServer.baseUrl() + "/app/", AppMainTabActivity.shareUrl);

        // the share is reported as AppMainTabActivity does, then the same device has no ads
        Reply share = new Reply();
        // The share URL template gets the device id, empty post and user ids, and social type 1.
        ProgramRequests.requestData(context.getString(R.string.share_sns_url).replace("#deviceID#", "5a1e7b0c")
                .replace("#postID#", "").replace("#userID#", "").replace("#social_type#", "1"), share);
        await(share);
        // Only success (0) is recorded, with no start index, and the value is raw bytes, decoded
        // here as UTF-8.
        assertEquals("[0]", share.codes.toString());
        assertEquals("OK", new String((byte[]) share.value, "UTF-8"));
        loadAppSettings();
        assertTrue(AppMainTabActivity.adsRemoved);

        // another device still gets the ads
        Settings.Secure.putString(context.getContentResolver(), "android_id", "77c0ffee");
        loadAppSettings();
        assertFalse(AppMainTabActivity.adsRemoved);
    }

    @Test
    public void questionnaireAndFeedbackAreSent() throws Exception {
        RequestParams params = new RequestParams();
        params.put("a", "2");
        params.put("os", "35");
        // An empty value and a value starting with a newline are both checked to arrive unchanged.
        params.put("p", "");
        params.put("s", "1");
        params.put("product", "\n Model (and Product): robolectric (robolectric)");
        params.put("ver", "1");
        Reply enquete = await(sent(params));
        // HttpSender reports start (2) then success (0), and its value is a String, unlike the
        // byte array from requestData.
        assertEquals("[2, 0]", enquete.codes.toString());
        assertEquals("OK", enquete.value);
        Map<String, String> got = LocalServer.received("/enquete").get(0);
        assertEquals("2", got.get("a"));
        assertEquals("", got.get("p"));
        assertEquals("\n Model (and Product): robolectric (robolectric)", got.get("product"));

        Reply feedback = new Reply();
        // Address and content are already percent-encoded and arrive decoded as "@" and "Xin
        // chào"; the topic is passed unencoded.
        SimpleHttp.get(context.getString(R.string.feedback_url).replace("#deviceID#", "5a1e7b0c")
                .replace("#topicName#", "Góp ý").replace("#address#", "lan%40example.vn")
                .replace("#content#", "Xin+ch%C3%A0o").replace("#versionCode#", "1").replace("#product#", "robolectric"),
                feedback);
        await(feedback);
        assertEquals("OK", feedback.value);
        got = LocalServer.received("/feedback").get(0);
        assertEquals("Góp ý", got.get("topic"));
        assertEquals("lan@example.vn", got.get("address"));
        assertEquals("Xin chào", got.get("content"));

        Reply missing = new Reply();
        // An unknown path makes SimpleHttp report start then failure, with a null value.
        SimpleHttp.get(context.getString(R.string.enquete_url) + "_missing", missing);
        await(missing);
        assertEquals("[2, 1]", missing.codes.toString());
        assertNull(missing.value);
    }

    private Reply sent(RequestParams params) {
        Reply reply = new Reply();
        // Starts the send and returns at once; the caller awaits the Reply.
        HttpSender.send(context.getString(R.string.enquete_url), params, reply);
        return reply;
    }
}
