/*
 * Robolectric tests that drive the app through its screens as a user would: they launch to the tab
 * host, open the custom-area list from tab 1, and add, fill, rename, reorder and delete areas.
 * They then check tab 1's area picker and grid, the stored preferences and the area storage. Every
 * helper that acts on the UI ends with run(), which advances the main looper so posted and delayed
 * work finishes before the next assertion. until() repeats that until a condition holds. Dialogs
 * are reached through dialog(), the latest one shown, so a helper must open its dialog before
 * reading it. Fragments are looked up by type among the visible ones.
 */
package com.ixletec.fragmenttabstudy.tabA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static tv.belteren.AppTestSupport.findText;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import tv.belteren.AppTestSupport;
import tv.belteren.R;
import tv.calleza.MyScheduleScreen;
import vn.dralevia.android.tv.model.TvListStation;
import vn.dralevia.android.tv.widget.AreaList;
import vn.dralevia.android.tv.widget.AreaStorage;

/** My areas: the list of custom areas, the custom-area editor and tab 1. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyAreasTest {

    /** Starts the app from its launcher as a new user (Start on the questionnaire) up to the tabs. */
    static Activity startTabs() throws Exception {
        Activity activity = AppTestSupport.launchToTabs();
        // Three seconds of looper time after the launch let the start-up posts settle before any
        // test taps.
        run(3000);
        return activity;
    }

    /** Lets the app run for ms on the main looper's clock (delayed posts run); its threads get a quarter. */
    static void run(long ms) throws InterruptedException {
        // Each step advances the looper clock by 100 ms and sleeps 25 ms of real time. The loop
        // rounds up: run(500) makes five steps, while run(250) makes three (t = 0, 100, 200), so
        // 300 ms of looper time.
        for (long t = 0; t < ms; t += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
    }

    /** Lets the app run until the condition holds (at most 15 s), then half a second more. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each step. Up to 600 steps of run(100) advance the
        // looper by as much as 60 s. Reaching the cap raises nothing, so the caller's next
        // assertion is what reports a condition that never held.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            run(100);
        }
        // The extra half second runs even when the condition already held on entry, so every call
        // advances the looper by at least 500 ms.
        run(500);
    }

    /**
     * A null fragment counts as not loaded, so until(() -> loaded(shown(...))) can poll before the
     * fragment is visible. Loaded means its R.id.loading view is GONE.
     */
    static boolean loaded(android.app.Fragment fragment) {
        return fragment != null && fragment.getView().findViewById(R.id.loading).getVisibility() == View.GONE;
    }

    /** Taps a text on screen as a finger would: the first clickable view under it, or its list row. */
    static void tap(Activity a, String text) throws InterruptedException {
        // Climbs from the view that shows the text towards the root until it reaches a clickable
        // view. If a list is met first, the row is clicked through the list instead.
        View v = findText(a.getWindow().getDecorView(), text);
        assertNotNull("on screen: " + text, v);
        while (!v.isClickable()) {
            // The parent is checked before climbing, so the view handed to performItemClick is the
            // row directly inside the list. That makes the list's item listener fire with the
            // row's position and id, as a real tap would.
            if (v.getParent() instanceof AbsListView) {
                AbsListView list = (AbsListView) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                run(500);
                return;
            }
            v = (View) v.getParent();
        }
        v.performClick();
        run(500);
    }

    /**
     * Depth-first search in child order: the first EditText found wins, and null means there is
     * none under the view.
     */
    static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Returns the first visible fragment of the type in the fragment manager's order, or null.
     * loaded() takes null as not yet loaded.
     */
    static <T> T shown(Activity a, Class<T> type) {
        for (android.app.Fragment f : a.getFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isVisible()) return type.cast(f);
        }
        return null;
    }

    /**
     * Clicks the tab indicator at the index, then allows 1.5 s for that tab's fragment to appear
     * and load.
     */
    static void tab(Activity a, int index) throws InterruptedException {
        ((TabHost) a.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(index).performClick();
        run(1500);
    }

    static Dialog dialog() {
        // This is the most recently shown dialog, which may already be dismissed. Callers read it
        // right after the click that opens the one they want.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Matches items by the exact text of String.valueOf(item). The click goes through the shadow
     * so the list's item listener runs. When the label is missing, the AssertionError quotes the
     * dialog's whole text.
     */
    static void pick(Dialog dialog, String label) throws InterruptedException {
        ListView list = dialog.findViewById(R.id.lstItem);
        for (int i = 0; i < list.getCount(); i++) {
            if (label.contentEquals(String.valueOf(list.getItemAtPosition(i)))) {
                Shadows.shadowOf(list).performItemClick(i);
                run(500);
                return;
            }
        }
        throw new AssertionError("no " + label + " in " + AppTestSupport.screenText(dialog.getWindow().getDecorView()));
    }

    static String screen(Activity a) {
        return AppTestSupport.screenText(a.getWindow().getDecorView());
    }

    /** The names of tab 1's area picker. */
    static String tabOnePicker(Activity a) throws InterruptedException {
        // Needs a visible ProgramGuideFragment. The picker is read and then closed with btn_no, so
        // the area shown on tab 1 does not change.
        shown(a, ProgramGuideFragment.class).getView().findViewById(R.id.area).performClick();
        run(300);
        Dialog d = dialog();
        String names = AppTestSupport.screenText(d.findViewById(R.id.lstItem));
        d.findViewById(R.id.btn_no).performClick();
        run(300);
        return names;
    }

    /** Adds an area by name in the list of custom areas. */
    static void addArea(Activity a, String name) throws InterruptedException {
        // Expects the custom-area list to be on screen, since the add button is found by its
        // label.
        tap(a, a.getString(R.string.my_area_list_add));
        Dialog d = dialog();
        ((TextView) d.findViewById(R.id.text1)).setText(name);
        d.findViewById(R.id.btn_ok).performClick();
        run(1000);
    }

    /** In the editor: ticks stations of a terrestrial area in the selector. */
    static void addStations(Activity a, MyAreaEditorFragment editor, String area, String... stations)
            throws InterruptedException {
        // Opens the station selector, then its area list, where the terrestrial area is picked.
        // Each station is then ticked by tapping its text.
        editor.rootView.findViewById(R.id.btn_add_station).performClick();
        run(500);
        // The tap happens inside the condition, so each poll taps again until the latest dialog
        // has an item list.
        until(() -> {
            try { // the area list may still be on its way: tap again until it opens
                tap(a, a.getString(R.string.default_area));
            } catch (InterruptedException e) {
                // BooleanSupplier cannot throw a checked exception, so the interrupt is wrapped.
                throw new IllegalStateException(e);
            }
            return dialog().findViewById(R.id.lstItem) != null;
        });
        pick(dialog(), area);
        for (String station : stations) tap(a, station);
    }

    /**
     * Reads only the rows currently laid out, top to bottom; rows scrolled out of view are not
     * included.
     */
    static List<String> rowStations(MyAreaEditorFragment editor) {
        List<String> names = new ArrayList<>();
        ListView list = editor.rootView.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.station)).getText().toString());
        }
        return names;
    }

    @Test
    public void newAreaWithThreeStationsRenamedAndReorderedShowsOnTabOne() throws Exception {
        Activity a = startTabs();
        tab(a, 1);
        tap(a, a.getString(R.string.label_edit_areas));
        addArea(a, "Sports");
        // Back leaves the list for the grid, and tab 1's picker then lists the new area.
        assertTrue(tabOnePickerAfterBack(a).contains("Sports"));

        tap(a, a.getString(R.string.label_edit_areas));
        tap(a, "Sports");
        // The editor loads its stations asynchronously; nothing is tapped until its loading view
        // is gone.
        until(() -> loaded(shown(a, MyAreaEditorFragment.class)));
        MyAreaEditorFragment editor = shown(a, MyAreaEditorFragment.class);
        addStations(a, editor, "Hà Nội", "QG1", "QG3");
        tap(a, a.getString(R.string.default_bcs)); // and one of a satellite wave
        pick(dialog(), "BS1");
        tap(a, "BS Phim");
        // Two terrestrial stations and one satellite station make three, counted against the limit
        // of 50.
        assertNotNull(findText(a.getWindow().getDecorView(), "3 / 50 stations"));
        // Execute moves the ticked stations into the editor's list of rows.
        editor.rootView.findViewById(R.id.execute).performClick();
        run(1000);

        editor.rootView.findViewById(R.id.btn_edit_name).performClick();
        run(300);
        Dialog rename = dialog();
        TextView name = rename.findViewById(R.id.text1);
        assertEquals("Sports", name.getText().toString());
        name.setText("Sports 2"); // the name filter takes letters and digits only
        // setText passes through the field's input filter, so a name with a space comes out empty
        // rather than trimmed.
        assertEquals("", name.getText().toString());
        name.setText("Sports2");
        rename.findViewById(R.id.btn_ok).performClick();
        // Waiting on the rows covers both the rename and the three stations appearing in the order
        // they were added.
        until(() -> rowStations(editor).equals(List.of("QG1", "QG3", "BS Phim")));
        ((ListView) editor.rootView.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.down).performClick();
        until(() -> rowStations(editor).equals(List.of("QG3", "QG1", "BS Phim")));
        assertEquals(List.of("QG3", "QG1", "BS Phim"), rowStations(editor));

        editor.rootView.findViewById(R.id.btn_goto_program_list).performClick();
        // The grid is ready only when it is shown, its programs have arrived and it has one column
        // per station of the area.
        until(() -> shown(a, ProgramGuideFragment.class) != null && shown(a, ProgramGuideFragment.class).programs != null
                && shown(a, ProgramGuideFragment.class).programs.getStations().length == 3);
        ProgramGuideFragment grid = shown(a, ProgramGuideFragment.class);
        assertNotNull(findText(grid.getView(), "Sports2"));
        List<String> columns = new ArrayList<>();
        for (TvListStation s : grid.programs.getStations()) columns.add(s.label);
        // The grid's columns follow the order set in the editor, not the order the stations were
        // added in.
        assertEquals(List.of("QG3", "QG1", "BS Phim"), columns);
        AppTestSupport.savePng(a, new File("target/myareas-tab1.png"));
        // The picker now lists the area under its new name.
        assertTrue(tabOnePicker(a).contains("Sports2"));
    }

    /** Opens tab 1's picker from the list (Back to the grid first). */
    private static String tabOnePickerAfterBack(Activity a) throws InterruptedException {
        // Back returns from the area list to the grid, and one second lets it reload before its
        // picker is opened.
        a.onBackPressed();
        run(1000);
        return tabOnePicker(a);
    }

    @Test
    public void deletedAreaLeavesTabOnePicker() throws Exception {
        Activity a = startTabs();
        tab(a, 1);
        tap(a, a.getString(R.string.label_edit_areas));
        addArea(a, "News");
        ((View) findText(a.getWindow().getDecorView(), "News").getParent()).findViewById(R.id.area_check).performClick();
        tap(a, a.getString(R.string.my_area_list_delete));
        dialog().findViewById(R.id.btn_ok).performClick();
        run(500);
        assertFalse(screen(a).contains("News"));
        // After one area is added and then deleted, the stored maximum is 3 again.
        assertEquals(3, vn.dralevia.android.tv.common.AppPreferences.getMaxMyProgram(a));
        String picker = tabOnePickerAfterBack(a);
        assertFalse(picker.contains("News"));
        // Only the deleted area leaves the picker; the default areas remain.
        assertTrue(picker.contains("My area 3"));
    }

    @Test
    public void fiftyFirstStationIsRefused() throws Exception {
        Activity a = startTabs();
        AreaList full = new AreaList(); // 50 stations kept from before (say, restored from a backup)
        // Fifty entries go into storage 1 before tab 1 opens, so the editor of "My area 2" loads a
        // full list.
        for (int i = 0; i < 50; i++) full.addEntry(new AreaList.AreaEntry(22, 100 + i));
        new AreaStorage(a, 1).writeAreas(full);
        tab(a, 1);
        tap(a, a.getString(R.string.label_edit_areas));
        tap(a, "My area 2");
        until(() -> loaded(shown(a, MyAreaEditorFragment.class)));
        MyAreaEditorFragment editor = shown(a, MyAreaEditorFragment.class);
        addStations(a, editor, "Hà Nội", "QG1");
        // Ticking a 51st station opens the count warning instead of adding it.
        assertEquals(a.getString(R.string.myarea_station_count_warn_title),
                ((TextView) dialog().findViewById(R.id.popup_title)).getText().toString());
        // The static selection still holds exactly the 50 stored stations.
        assertEquals(50, MyAreaEditorFragment.selection.size());
        // The refused station's row stays unticked.
        assertFalse(((ListView) editor.rootView.findViewById(R.id.stations)).isItemChecked(0));
    }

    @Test
    public void stationsDeletedAndAreaSwitched() throws Exception {
        Activity a = startTabs();
        tab(a, 1);
        tap(a, a.getString(R.string.label_edit_areas));
        tap(a, "My area 2");
        until(() -> loaded(shown(a, MyAreaEditorFragment.class)));
        MyAreaEditorFragment editor = shown(a, MyAreaEditorFragment.class);
        addStations(a, editor, "TP.HCM", "QG1", "QG3", "SG7", "SG9");
        editor.rootView.findViewById(R.id.execute).performClick();
        run(1000);
        ListView rows = editor.rootView.findViewById(R.id.list);
        // Deleting row 1 (QG3) asks for confirmation, and the row goes only after OK.
        rows.getChildAt(1).findViewById(R.id.delete).performClick();
        run(300);
        dialog().findViewById(R.id.btn_ok).performClick();
        run(300);
        assertEquals(List.of("QG1", "SG7", "SG9"), rowStations(editor));
        // Ticking rows 0 and 2 (QG1 and SG9) and deleting all the ticked rows leaves SG7.
        rows.getChildAt(0).findViewById(R.id.select_station).performClick();
        rows.getChildAt(2).findViewById(R.id.select_station).performClick();
        editor.rootView.findViewById(R.id.delete_all).performClick();
        run(300);
        dialog().findViewById(R.id.btn_ok).performClick();
        run(500);
        assertEquals(List.of("SG7"), rowStations(editor));

        // Switching to another area and back reloads each area from its own storage. My area 1
        // shows no rows and My area 2 still has SG7, so the deletions were saved.
        editor.myAreaNameView.performClick(); // switch to another area and back
        run(300);
        pick(dialog(), "My area 1");
        // Two and a half seconds let the editor reload the picked area.
        run(2500);
        assertEquals(List.of(), rowStations(editor));
        editor.myAreaNameView.performClick();
        run(300);
        pick(dialog(), "My area 2");
        run(2500);
        assertEquals(List.of("SG7"), rowStations(editor));

        tap(a, a.getString(R.string.label_back_to_my_areas));
        assertNotNull(shown(a, AreaEditorFragment.class));
        tab(a, 2); // the alarm settings still open after the editor sent the user back to the list
        AlarmFragment alarms = shown(a, AlarmFragment.class);
        // The menu opens a popup whose preferences item must open the alarm settings.
        alarms.getView().findViewById(R.id.menu).performClick();
        alarms.getView().findViewById(R.id.popup_pref).performClick();
        run(1000);
        assertNotNull(shown(a, AlarmPrefFragment.class));
    }

    @Test
    public void scheduleScreenAddsAndDeletesAreas() throws Exception {
        // The schedule screen needs the local server up before it is built.
        AppTestSupport.startServer();
        // The schedule screen is started directly rather than from the launcher, so it begins
        // without the questionnaire.
        Activity a = Robolectric.buildActivity(MyScheduleScreen.class).setup().get();
        a.findViewById(R.id.btn_add_area).performClick();
        run(300);
        android.app.AlertDialog add = (android.app.AlertDialog) dialog();
        // The add dialog is a platform AlertDialog, so its name field is found by searching its
        // views for an EditText.
        editText(add.getWindow().getDecorView()).setText("Films");
        add.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        run(1000);
        assertTrue(screen(a).contains("Films"));
        // The new area is stored under index 3, after the three existing ones.
        assertEquals("Films", AreaStorage.loadAreaName(a, 3));
        ((View) findText(a.getWindow().getDecorView(), "Films").getParent()).findViewById(R.id.area_check).performClick();
        a.findViewById(R.id.btn_delete_area).performClick();
        run(300);
        ((android.app.AlertDialog) dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        run(500);
        assertFalse(screen(a).contains("Films"));
        // After the delete, the id list and the maximum match the three default areas again.
        assertEquals("0,1,2", vn.dralevia.android.tv.common.AppPreferences.getListAreaId(a));
        assertEquals(3, vn.dralevia.android.tv.common.AppPreferences.getMaxMyProgram(a));
    }
}
