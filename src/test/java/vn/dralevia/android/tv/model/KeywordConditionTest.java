/*
 * Checks keyword conditions and their use for automatic alarms. Conditions put into
 * TvAlarmConditionStorage are de-duplicated, switched with putEdit, replaced by list position and
 * removed. SearchUrlBuilder.getKeywordConditions turns the enabled ones into a form of
 * tab-separated columns, one per condition, plus a device id and a push token. The last test posts
 * that form through PostLoaderThread and imports the XML reply as alarms of kind "auto".
 * storedConditions() prepares the state those two tests share: a saved my-area, an excluded
 * station, a push token and three conditions, one of them switched off.
 */
package vn.dralevia.android.tv.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.ixletec.fragmenttabstudy.tabA.ProgramGuideFragment;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.apache.http.NameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import tv.belteren.AppTestSupport;
import tv.belteren.R;
import tv.calleza.AppConstants;
import tv.calleza.MyFirebaseInstanceIDService;
import unnamed.PostLoaderThread;
import vn.dralevia.android.tv.widget.AreaList;
import vn.dralevia.android.tv.widget.AreaStorage;
import vn.dralevia.android.tv.widget.ExcludeStorage;

/** Keyword conditions of the automatic alarms: stored, edited, sent as the search form, found. */
@RunWith(RobolectricTestRunner.class)
public class KeywordConditionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private TvAlarmConditionStorage storage;

    @Before
    public void setUp() {
        storage = new TvAlarmConditionStorage(context, "default");
    }

    /**
     * Fixes exactly to "0" and conditions to "1", and leaves enable at its default, which words()
     * below is expected to show as on.
     */
    static TvAlarmCondition cond(String word, String genre, String excludeSt, String excludeDay, int... areas) {
        TvAlarmCondition c = new TvAlarmCondition();
        c.word = word;
        for (int a : areas) {
            c.areaIds.add(a);
        }
        c.genreId = genre;
        c.exactly = "0";
        c.conditions = "1";
        c.excludeSt = excludeSt;
        c.excludeDay = excludeDay;
        return c;
    }

    /**
     * Reads the arguments as major/minor pairs, so areas(1, 7) is one entry 1-7; an odd count
     * would index past the end of the array.
     */
    static AreaList areas(int... majorMinor) {
        AreaList list = new AreaList();
        for (int i = 0; i < majorMinor.length; i += 2) {
            list.addEntry(new AreaList.AreaEntry(majorMinor[i], majorMinor[i + 1]));
        }
        return list;
    }

    private static String words(List<TvAlarmCondition> list) {
        StringBuilder out = new StringBuilder();
        for (TvAlarmCondition c : list) {
            out.append(c.word).append(c.enable == 1 ? "" : "(off)").append(';');
        }
        return out.toString();
    }

    @Test
    public void conditionsAreStoredEditedAndSwitched() throws Exception {
        storage.put(cond("Thời sự", "", "", "", 10));
        storage.put(cond("Phim\t%09", "6", "22-6", "1,2", 22, 10));
        storage.put(cond("Thời sự", "", "", "", 10)); // the same condition is kept once
        assertEquals("Phim\t%09;Thời sự;", words(storage.getAll()));
        TvAlarmCondition read = storage.getAll().get(0);
        // Areas given as 22, 10 come back in ascending order.
        assertEquals("[10, 22]", read.areaIds.toString());
        assertEquals("22-6", read.excludeSt);
        assertEquals("1,2", read.excludeDay);
        assertTrue(storage.getLastEditTime() > 0);

        // switched off: kept, listed after the ones on
        storage.putEdit(storage.getAll().get(0));
        assertEquals("Thời sự;Phim\t%09(off);", words(storage.getAll()));

        // edited in place: the entry at the list position is replaced and keeps its switch
        storage.editCondition(1, cond("Hoạt hình", "7", "", "", 104));
        assertEquals("Thời sự;Hoạt hình(off);", words(storage.getAll()));

        storage.remove(storage.getAll().get(0));
        assertEquals("Hoạt hình(off);", words(storage.getAll()));

        // the same word in areas {1, 2, 3} and {1, 23} stays two conditions
        storage.put(cond("Tin", "", "", "", 1, 2, 3));
        storage.put(cond("Tin", "", "", "", 1, 23));
        // Both Tin conditions are on, so they come before the switched-off Hoạt hình.
        assertEquals("Tin;Tin;Hoạt hình(off);", words(storage.getAll()));
    }

    /** The form of the enabled conditions, one tab-separated column each, with device id and token. */
    static Map<String, String> form(List<NameValuePair> params) {
        // A LinkedHashMap keeps the parameter order of the form; a repeated name would keep only
        // its last value.
        Map<String, String> map = new LinkedHashMap<>();
        for (NameValuePair p : params) {
            map.put(p.getName(), p.getValue());
        }
        return map;
    }

    /**
     * Weekday of the next day in Vietnam time, with hours before 05:00 counted as the previous
     * day, 0 for Sunday to 6 for Saturday. At 03:00 on a Tuesday, the shift gives Monday, the
     * added day gives Tuesday, and the result is 2.
     */
    private int tomorrowWeekday() {
        Calendar day = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
        day.add(Calendar.HOUR_OF_DAY, -5);
        day.add(Calendar.DATE, 1);
        return day.get(Calendar.DAY_OF_WEEK) - 1;
    }

    private TvAlarmCondition[] storedConditions() throws Exception {
        // my area 1 (id 1001) holds BS Thể thao; stations excluded in the alarm settings: QG3 in TP.HCM
        AreaList mine = areas(1, 7);
        mine.setName("Thể thao");
        new AreaStorage(context, 0).writeAreas(mine);
        new ExcludeStorage(context, 0).writeAreas(areas(2, 2));
        Intent token = new Intent(context, MyFirebaseInstanceIDService.class).putExtra(FirebaseInstanceIdService.EXTRA_TOKEN, "push-token-1");
        // The token delivered here is expected back as the form's t value.
        Robolectric.buildService(MyFirebaseInstanceIDService.class, token).create().startCommand(0, 1);
        storage.put(cond("Thời sự", "", "", "", 1, 1001));
        // Excludes tomorrow's weekday, which the posted search must then leave out.
        storage.put(cond("Phim", "6", "2-6", String.valueOf(tomorrowWeekday()), 2));
        TvAlarmCondition off = cond("Bóng", "", "", "", 1);
        off.enable = 0;
        storage.put(off);
        return storage.getAll().toArray(new TvAlarmCondition[0]);
    }

    @Test
    public void enabledConditionsBecomeTheSearchForm() throws Exception {
        Settings.Secure.putString(context.getContentResolver(), "android_id", "5a1e7b0c");
        Map<String, String> form = form(SearchUrlBuilder.getKeywordConditions(context, storedConditions()));
        // Columns follow the order of getAll(), Phim before Thời sự; area id 1001 is replaced by
        // my area's entry 1-7, so the areas of Thời sự read 1,1-7.
        assertEquals("2\t1,1-7", form.get("a"));
        assertEquals("Phim\tThời sự", form.get("w"));
        assertEquals("6\t", form.get("g"));
        TvAlarmCondition[] genres = { cond("A", "6", "", "", 1), cond("B", null, "", "", 1), cond("C", "7,8,", "", "", 1) };
        // A null genre gives an empty column, and the trailing comma of "7,8," is dropped.
        assertEquals("6\t\t7,8", form(SearchUrlBuilder.getKeywordConditions(context, genres)).get("g"));
        assertEquals("0\t0", form.get("s"));
        assertEquals("1\t1", form.get("o"));
        // The station 2-2 excluded through ExcludeStorage is appended to each condition's own
        // exclusions, including the empty one of Thời sự.
        assertEquals("2-6,2-2\t2-2", form.get("excludeSt"));
        // An empty day exclusion is sent as a single space.
        assertEquals(tomorrowWeekday() + "\t ", form.get("excludeDay"));
        assertEquals("5a1e7b0c", form.get("d"));
        assertEquals("push-token-1", form.get("t"));

        TvAlarmCondition off = cond("Bóng", "", "", "", 1);
        off.enable = 0;
        assertNull(SearchUrlBuilder.getKeywordConditions(context, new TvAlarmCondition[] { off }));
    }

    @Test
    public void postedFormFindsTheProgramsAsAutomaticAlarms() throws Exception {
        AppTestSupport.startServer();
        List<NameValuePair> form = SearchUrlBuilder.getKeywordConditions(context, storedConditions());
        // done[0] is set by onComplete and done[1] by onError; it is an array because the
        // anonymous callback can only capture effectively final locals.
        boolean[] done = new boolean[2];
        PostLoaderThread thread = new PostLoaderThread(context.getString(R.string.search_url_new_post), form, false);
        thread.setCallback(new PostLoaderThread.PostCallback() {
            public void onComplete() {
                done[0] = true;
            }

            public <T> void onResult(T result) {
                ProgramGuideFragment.importAutoAlarms((org.xmlpull.v1.XmlPullParser) result, context);
            }

            public void onError() {
                done[1] = true;
            }
        });
        thread.start();
        // Waits at most 20 seconds; if the post has not completed by then, done[0] is still false
        // and the test fails.
        thread.join(20000);
        assertTrue(done[0]);
        assertFalse(done[1]);

        Calendar tomorrow = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
        ProgramList.normalizeDate(tomorrow);
        tomorrow.add(Calendar.DATE, 1);
        int news = 0;
        int films = 0;
        for (TvAlarmItem item : new TvAlarmStorage(context, "auto").getAll()) {
            if ("Thời sự".equals(item.keyword)) {
                assertEquals("Thời sự", item.title);
                assertEquals("QG1", item.stationName);
                news++;
            } else {
                assertEquals("Phim", item.keyword);
                assertTrue(item.title, item.title.startsWith("Phim điện ảnh") && item.stationId == 1 && item.genre == 6);
                // No film may start within the 24 hours from the normalized tomorrow, the weekday
                // that Phim excludes.
                assertTrue(item.start < tomorrow.getTimeInMillis() || item.start >= tomorrow.getTimeInMillis() + 86400000L);
                films++;
            }
        }
        assertTrue(news >= 1 && films >= 1);
    }
}
