/*
 * Checks AreaStorage and AreaList. A named list of major-minor entries is written under an area
 * index and read back with its name and order. An index never written gives an empty list and a
 * default name. A hand-written file with a malformed entry still loads its other entries.
 */
package vn.dralevia.android.tv.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** My areas: a named list of "area-station" entries per area number (AreaStorage, AreaList). */
@RunWith(RobolectricTestRunner.class)
public class MyAreaStorageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    static AreaList.AreaEntry entry(int major, int minor) {
        return new AreaList.AreaEntry(major, minor);
    }

    private static String entries(AreaList list) {
        StringBuilder out = new StringBuilder();
        for (AreaList.AreaEntry e : list) {
            out.append(out.length() > 0 ? "," : "").append(e.major).append('-').append(e.minor);
        }
        return out.toString();
    }

    @Test
    public void areaIsWrittenAndReadBackInItsOrder() throws Exception {
        AreaList list = new AreaList();
        list.setName("Thể thao");
        list.addEntry(entry(10, 1));
        list.addEntry(entry(1, 7));
        list.addEntry(entry(22, 6));
        list.addEntry(entry(10, 1)); // added again: moves to the end, kept once
        list.add(0, entry(22, 6)); // inserted again: moves to the front
        // Trace: 10-1, 1-7, 22-6; adding 10-1 again gives 1-7, 22-6, 10-1; inserting 22-6 at 0
        // gives 22-6, 1-7, 10-1.
        assertEquals("22-6,1-7,10-1", entries(list));
        new AreaStorage(context, 2).writeAreas(list);

        AreaList read = new AreaStorage(context, 2).readAreaList();
        assertEquals("Thể thao", read.getName());
        assertEquals("22-6,1-7,10-1", entries(read));
        assertEquals("Thể thao", AreaStorage.loadAreaName(context, 2));
        // an area never written is empty and named after its number (counted from 1)
        assertEquals("My area 4", AreaStorage.loadAreaList(context, 3));
        assertEquals(0, new AreaStorage(context, 3).readAreas().size());
    }

    @Test
    public void unreadableEntryIsSkipped() throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "myarea_0.dat"))) {
            // The first line is the name, then one entry per line as major, tab, minor; the dash
            // form 10-4 is not read.
            out.write("Nhà\n10\t3\n10-4\n22\t6\n".getBytes("UTF-8"));
        }
        AreaList read = new AreaStorage(context, 0).readAreaList();
        assertEquals("Nhà", read.getName());
        assertEquals("10-3,22-6", entries(read));
    }
}
