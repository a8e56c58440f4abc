/*
 * Checks SearchHistoryStorage: terms are read back newest first, putting a term again moves it to
 * the front instead of adding a copy, and storages under different names stay apart. Removals,
 * including one of a term never stored, show in a fresh instance.
 */
package vn.dralevia.android.tv.model;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The search history: newest first, a repeated search moves to the front, entries removed. */
@RunWith(RobolectricTestRunner.class)
public class SearchHistoryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void newestSearchComesFirstAndEntriesAreRemoved() throws Exception {
        SearchHistoryStorage history = new SearchHistoryStorage(context, "");
        history.put("Thời sự");
        history.put("Phim");
        history.put("Bóng đá");
        history.put("Thời sự");
        assertEquals("[Thời sự, Bóng đá, Phim]", Arrays.toString(history.getAll()));
        assertEquals(0, new SearchHistoryStorage(context, "other").getAll().length);

        history.remove("Bóng đá");
        // Không có was never stored and is expected to be ignored.
        history.removeAll(new ArrayList<>(Arrays.asList("Phim", "Không có")));
        assertEquals("[Thời sự]", Arrays.toString(new SearchHistoryStorage(context, "").getAll()));
    }
}
