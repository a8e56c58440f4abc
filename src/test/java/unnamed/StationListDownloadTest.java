/*
 * Robolectric tests for the two list loader threads, run against the local test server. load runs
 * a TvListLoaderThread on one URL, joins it and returns the Lists callback, which turns each
 * callback into a string so a whole result can be compared through toString. The tests cover
 * parsing the terrestrial and satellite lists, reusing a recent list without a new /init request,
 * a failing reply that is not kept for reuse, and WaveLoaderThread with a good URL and a missing
 * one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;
import localserver.LocalServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import tv.belteren.AppTestSupport;
import tv.belteren.R;
import vn.dralevia.android.tv.model.TvListArea;
import vn.dralevia.android.tv.model.TvListAreaStationRelation;
import vn.dralevia.android.tv.model.TvListStation;
import vn.dralevia.android.tv.model.TvListWave;

/** The area/station/relation list (TvListLoaderThread, with its 12-minute copy) and the waves. */
@RunWith(RobolectricTestRunner.class)
public class StationListDownloadTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The server's recorded requests are not reset here, so /init counts carry over between
        // tests; each test compares counts before and after instead of absolute values.
        AppTestSupport.startServer();
    }

    static final class Lists implements TvListLoaderThread.TvListCallback {
        /**
         * Count callbacks in arrival order, so the order of the count phases is checked as well as
         * the values.
         */
        final List<String> counts = new ArrayList<>();
        final List<String> areas = new ArrayList<>();
        final List<String> stations = new ArrayList<>();
        final List<String> relations = new ArrayList<>();
        /**
         * complete and failed are written on the loader thread and read on the test thread.
         */
        volatile boolean complete;
        volatile boolean failed;

        public void onInitialDataCount(int count) {
            // In the terrestrial list this total is 16, the sum of 2 areas, 6 stations and 8
            // relations.
            counts.add("all " + count);
        }

        public void onAreaCount(int count) {
            counts.add("areas " + count);
        }

        public void onStationCount(int count) {
            counts.add("stations " + count);
        }

        public void onRelationCount(int count) {
            counts.add("relations " + count);
        }

        public void onArea(TvListArea area) {
            areas.add(area.id + " " + area.label);
        }

        public void onStation(TvListStation station) {
            stations.add(station.id + " " + station.channelNumber + " " + station.label);
        }

        public void onRelation(TvListAreaStationRelation r) {
            // Formatted as area-station:channel, so "2-2:5" means area 2, station 2, channel 5.
            relations.add(r.areaId + "-" + r.stationId + ":" + r.channelNumber);
        }

        public void onFailure() {
            failed = true;
        }

        public void onComplete() {
            complete = true;
        }
    }

    private Lists load(String url) throws Exception {
        Lists lists = new Lists();
        TvListLoaderThread thread = new TvListLoaderThread(url, context);
        thread.setCallback(lists);
        thread.start();
        // Waits at most 20 seconds; if the thread is still running, the partial Lists is returned
        // and the complete assertion fails.
        thread.join(20000);
        return lists;
    }

    @Test
    public void terrestrialAndSatelliteListsAreParsed() throws Exception {
        Lists land = load(context.getString(R.string.init_url));
        assertTrue(land.complete);
        assertEquals("[all 16, areas 2, stations 6, relations 8]", land.counts.toString());
        assertEquals("[1 Hà Nội, 2 TP.HCM]", land.areas.toString());
        assertEquals("1 1 QG1", land.stations.get(0));
        assertTrue(land.relations.contains("2-2:5"));

        Lists sat = load(context.getString(R.string.init_bscs_url));
        assertTrue(sat.complete);
        assertEquals("[101 BS1, 104 CS]", sat.areas.toString());
        // Each relation keeps its own channel number, so one satellite area maps two stations to
        // channels 101 and 103.
        assertEquals("[101-7:101, 101-8:103, 104-9:201]", sat.relations.toString());
    }

    @Test
    public void listIsReusedForTwelveMinutes() throws Exception {
        String url = context.getString(R.string.init_url);
        load(url);
        // Counted after the first load, so whether that load fetched or reused, the second load
        // must add no /init request.
        int fetched = LocalServer.received("/init").size();
        Lists again = load(url);
        assertTrue(again.complete);
        assertEquals("[1 Hà Nội, 2 TP.HCM]", again.areas.toString());
        assertEquals(fetched, LocalServer.received("/init").size());
    }

    @Test
    public void errorReplyFailsAndIsNotReused() throws Exception {
        Lists missing = load(context.getString(R.string.init_url) + "_missing");
        // An unknown path fails the load.
        assertTrue(missing.failed);
        // a reply that is an ErrorResponse (an unknown area) stands where the list is kept
        Lists failed = load(context.getString(R.string.pglist_url).replace("#area#", "77").replace("#date#", "20240101"));
        assertTrue(failed.failed);
        assertFalse(failed.complete);
        // The next /init load makes exactly one new request and yields both areas, so the stored
        // error reply was not reused as the list.
        int fetched = LocalServer.received("/init").size();
        Lists next = load(context.getString(R.string.init_url));
        assertTrue(next.complete);
        assertEquals(fetched + 1, LocalServer.received("/init").size());
        assertEquals(2, next.areas.size());
    }

    @Test
    public void wavesAreParsed() throws Exception {
        List<String> waves = new ArrayList<>();
        // A one-element array, because the anonymous callback cannot assign a captured local
        // variable.
        boolean[] complete = new boolean[1];
        WaveLoaderThread thread = new WaveLoaderThread(context.getString(R.string.init_wave), context);
        thread.setCallback(new WaveLoaderThread.WaveCallback() {
            public void onComplete() {
                complete[0] = true;
            }

            public void onWave(TvListWave wave) {
                waves.add(wave.id + " " + wave.label + " / " + wave.full_label);
            }
        });
        thread.start();
        thread.join(20000);
        assertTrue(complete[0]);
        // Five waves; the first and last are checked with both label and full_label.
        assertEquals(5, waves.size());
        assertEquals("1 Hà Nội / Hà Nội (mặt đất)", waves.get(0));
        assertEquals("104 CS / Truyền hình cáp CS", waves.get(4));

        // an error reply is swallowed: no wave and no onComplete
        complete[0] = false;
        waves.clear();
        // Only the path segment changes, so the request goes to a path the server does not know.
        thread = new WaveLoaderThread(context.getString(R.string.init_wave).replace("init_wave", "missing"), context);
        thread.setCallback(new WaveLoaderThread.WaveCallback() {
            public void onComplete() {
                complete[0] = true;
            }

            public void onWave(TvListWave wave) {
                waves.add(wave.label);
            }
        });
        thread.start();
        thread.join(20000);
        assertFalse(complete[0]);
        assertTrue(waves.isEmpty());
    }
}
