/*
 * Walks the custom-area editor from opening on area 0 to handing back its result. The test adds
 * two stations through the station selector, moves one down, deletes one and renames the area,
 * then presses back. After each edit the test polls the stored area until its text matches, so
 * every step is checked against what is saved, not only what is shown.
 */
package tv.calleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import localserver.LocalServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import tv.belteren.AppTestSupport;
import tv.belteren.R;
import vn.dralevia.android.tv.widget.AreaList;
import vn.dralevia.android.tv.widget.AreaStorage;

@RunWith(RobolectricTestRunner.class)
public class MyAreaEditorScreenTest {

    /**
     * Reads area 0 back and renders its name, a space, then the list's own text, as in "My area 1
     * [1\t2, 1\t3]"; null when nothing is stored.
     */
    private static String saved(Application app) throws Exception {
        AreaList list = new AreaStorage(app, 0).readAreas();
        return list == null ? null : list.getName() + " " + list;
    }

    /**
     * A read can fail while a save is in progress, so an exception counts as no match and polling
     * goes on.
     */
    private static boolean savedIs(Application app, String expected) {
        try {
            return expected.equals(saved(app));
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void addsReordersDeletesAndRenamesStations() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppTestSupport.startServer();
        LocalServer.reset();
        // As MainScreen opens it for the first custom area.
        Activity screen = Robolectric.buildActivity(MyAreaEditorScreen.class, new Intent(app, MyAreaEditorScreen.class)
                .putExtra("MyAreaEditor.AreaID", 0).putExtra("MyAreaEditor.AreaPos", 0)).setup().get();
        // The editor is ready once its loading view is no longer visible.
        assertTrue(AppTestSupport.waitFor(() -> screen.findViewById(R.id.loading).getVisibility() != View.VISIBLE, 10000));

        // Add Hà Nội's QG3 and HN1 from the station selector.
        screen.findViewById(R.id.btn_add_station).performClick();
        screen.findViewById(R.id.area).performClick();
        Dialog areas = ShadowDialog.getLatestDialog();
        ListView areaList = areas.findViewById(R.id.lstItem);
        // Row 0 of the area dialog must be Hà Nội before it is chosen.
        assertEquals("Hà Nội", areaList.getAdapter().getItem(0));
        areaList.setItemChecked(0, true);
        areas.findViewById(R.id.btn_yes).performClick();
        ListView stations = screen.findViewById(R.id.stations);
        // Station rows 1 and 2 are clicked, and execute then adds both to the area in that order.
        stations.performItemClick(null, 1, 1);
        stations.performItemClick(null, 2, 2);
        screen.findViewById(R.id.execute).performClick();
        assertTrue(AppTestSupport.waitFor(() -> savedIs(app, "My area 1 [1\t2, 1\t3]"), 5000));

        // The first one goes down, then the (new) first one is deleted, then the area is renamed.
        ListView list = screen.findViewById(R.id.list);
        // A fresh view for row 0 is built from the adapter and its down button pressed, swapping
        // the two entries.
        list.getAdapter().getView(0, null, list).findViewById(R.id.down).performClick();
        assertTrue(AppTestSupport.waitFor(() -> savedIs(app, "My area 1 [1\t3, 1\t2]"), 5000));
        list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
        // Delete asks for confirmation, and OK in the latest dialog carries it out.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(AppTestSupport.waitFor(() -> savedIs(app, "My area 1 [1\t2]"), 5000));
        screen.findViewById(R.id.btn_edit_name).performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.text1)).setText("Buoi toi");
        rename.findViewById(R.id.btn_ok).performClick();
        assertTrue(AppTestSupport.waitFor(() -> savedIs(app, "Buoi toi [1\t2]"), 5000));
        // With everything but digits, slashes and spaces stripped, the counter must read one
        // station out of 50.
        assertEquals("1 / 50", ((android.widget.TextView) screen.findViewById(R.id.myarea_station_count)).getText().toString().replaceAll("[^0-9/ ]", "").trim());

        // Back hands the edited area's position to the screen that opened it.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back must finish with RESULT_OK and area id 0 under MyAreaEditor.AreaID, the key
        // MainScreenTest hands to onActivityResult.
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
        assertEquals(0, Shadows.shadowOf(screen).getResultIntent().getIntExtra("MyAreaEditor.AreaID", -1));
    }
}
