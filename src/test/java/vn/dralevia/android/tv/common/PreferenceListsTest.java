package vn.dralevia.android.tv.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The comma-separated lists in AppPreferences that the alarm settings and the search filters keep. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceListsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void searchFiltersAreKept() {
        assertEquals(16, AppPreferences.getLastSelectedGenreIds(context).size());
        AppPreferences.setLastSelectedGenreIds(context, new ArrayList<>(Arrays.asList(6, 15)));
        assertEquals("[6, 15]", AppPreferences.getLastSelectedGenreIds(context).toString());
        assertEquals("[1, 2, 3]", AppPreferences.getLastSelectedConditionIds(context).toString());
        // 0 is the "exact words" switch: a condition's field list is sent without it
        ArrayList<Integer> fields = new ArrayList<>(Arrays.asList(0, 1, 3));
        assertEquals("1,3", AppPreferences.toCsvStringWithoutZero(fields));
        assertEquals("[1, 3]", AppPreferences.parseConditionIds("0,1,3").toString());
        assertEquals("[1, 2, 3]", AppPreferences.parseConditionIds("").toString());
        assertEquals("[1, 3]", AppPreferences.parseIdList("1,x,3").toString());
    }
}
