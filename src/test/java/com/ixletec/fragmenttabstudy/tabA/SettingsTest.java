/*
 * Drives the settings tab as a user would and checks that each change reaches the program grid on
 * tab 0, after the app restarts or a reset. Each test begins with start(), which goes through the
 * launcher screens to the tab host, waits for the genre colours and the loaded grid, and closes
 * the tips. The grid is judged by what it draws. drawn renders it into a bitmap, ink counts its
 * dark pixels, and pixel reads one point, while programAt hit-tests a point. Each of these scrolls
 * the grid to position (0, 0) first, so coordinates count from the day's start. The third test
 * checks the help and terms pages, then watches the local server receive the feedback message.
 */
package com.ixletec.fragmenttabstudy.tabA;

import static com.ixletec.fragmenttabstudy.tabA.MyAreasTest.dialog;
import static com.ixletec.fragmenttabstudy.tabA.MyAreasTest.pick;
import static com.ixletec.fragmenttabstudy.tabA.MyAreasTest.run;
import static com.ixletec.fragmenttabstudy.tabA.MyAreasTest.shown;
import static com.ixletec.fragmenttabstudy.tabA.MyAreasTest.tab;
import static com.ixletec.fragmenttabstudy.tabA.MyAreasTest.tap;
import static com.ixletec.fragmenttabstudy.tabA.MyAreasTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import com.ixletec.fragmenttabstudy.base.AppMainTabActivity;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import localserver.LocalServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import tv.belteren.AppController;
import tv.belteren.AppTestSupport;
import tv.belteren.R;
import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.model.PgColorGene;
import vn.dralevia.android.tv.model.ProgramItem;
import vn.dralevia.android.tv.widget.ProgramListView;

/** The settings tab (tab 5) from the app's start, as a new user drives it: display options, genre colours, pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    @Test
    public void displayOptionsAreKeptShownAgainAndReadByTheGrid() throws Exception {
        Activity a = start();
        ProgramGuideFragment grid = grid(a);
        // The grid's dark-pixel count under the default options is the baseline for the "Largest"
        // text check below.
        int ink = ink(grid);
        // a finger a fifth of a column into the second column
        float x = ProgramListView.getCellWidth(a, a.getResources()) * AppPreferences.getProgramListScale(a) * 1.2f;
        // At the default width, x is 1.2 columns from the left, so it lands in station index 1.
        assertEquals(1, programAt(grid, x, 1).id.stationIndex);

        tab(a, 5);
        tap(a, a.getString(R.string.main_pref_font_size));
        pick(dialog(), "Largest");
        tab(a, 0);
        // Integer arithmetic: a baseline of 8000 dark pixels needs more than 10000 after
        // "Largest".
        assertTrue("bigger text in the grid", ink(grid) > ink * 5 / 4);

        tab(a, 5);
        tap(a, a.getString(R.string.main_pref_column_width_title));
        pick(dialog(), "Widest");
        tap(a, a.getString(R.string.main_pref_start_app_title));
        pick(dialog(), "Settings");
        tap(a, a.getString(R.string.label_hide_description));
        tab(a, 0);
        // x still comes from the old width, so it now falls in the first column. That only holds
        // when a "Widest" column is more than 1.2 old columns wide.
        assertEquals("wider columns", 0, programAt(grid, x, 1).id.stationIndex);
        AppTestSupport.savePng(a, new File("target/settings-display.png"));

        // The app started again opens on the chosen tab, whose screen shows the stored options.
        Activity again = Robolectric.buildActivity(AppMainTabActivity.class).setup().get();
        run(1500);
        // Tab 5 is the "Settings" start choice picked above.
        assertEquals(5, ((TabHost) again.findViewById(android.R.id.tabhost)).getCurrentTab());
        assertTrue(((CheckBox) again.findViewById(R.id.hide_description_check)).isChecked());
        tap(again, again.getString(R.string.main_pref_font_size));
        // "Largest" is the fifth entry of the font size list, so its checked position is 4.
        assertEquals(4, ((ListView) dialog().findViewById(R.id.lstItem)).getCheckedItemPosition());
    }

    @Test
    public void aGenreColourPickedInTheDialogColoursTheGridUntilReset() throws Exception {
        Activity a = start();
        ProgramGuideFragment grid = grid(a);
        ProgramItem first = programAt(grid, 3, 3); // the day's first program, left of its text
        // The baseline colour at the point, restored by the reset at the end.
        int before = pixel(grid, 3, 3);
        PgColorGene genre = null;
        // If several genes share the id, the last one wins. If none matches, genre stays null and
        // genre.getGene() below throws.
        for (PgColorGene g : AppController.getInstance().getColorGenes()) {
            if (g.getId() == first.genre) genre = g;
        }

        tab(a, 5);
        tap(a, a.getString(R.string.pg_gene_bg_color_setting));
        Dialog genres = dialog();
        // Checks that the dialog lists a genre name the local server supplies, so the list is not
        // a built-in default.
        assertTrue("the server's genres", AppTestSupport.screenText(genres.getWindow().getDecorView()).contains("Thể thao"));
        View row = genreRow(genres, genre.getGene());
        row.findViewById(R.id.color_demo).performClick();
        run(300);
        AlertDialog picker = (AlertDialog) dialog();
        List<SeekBar> bars = new ArrayList<>(); // red, green, blue
        // views walks the tree depth-first, parent before children. The red, green, blue order
        // relies on the bars' layout order.
        views(picker.getWindow().getDecorView(), SeekBar.class, bars);
        bars.get(0).setProgress(255);
        bars.get(1).setProgress(0);
        bars.get(2).setProgress(0);
        // With the bars at 255, 0, 0 and opaque alpha, the confirmed colour is Color.RED, as
        // asserted below.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(300);
        AppTestSupport.savePng(a, new File("target/settings-genre-colours.png"));
        // The genre list is still open after the picker closes, so it is dismissed before the grid
        // is shown again.
        genres.dismiss();
        tab(a, 0);
        assertEquals("the genre's cells are red", Color.RED, pixel(grid, 3, 3));

        tab(a, 5);
        tap(a, a.getString(R.string.pg_gene_bg_color_setting));
        // Reset, then OK to keep the reset.
        dialog().findViewById(R.id.btn_reset).performClick();
        run(300);
        dialog().findViewById(R.id.btn_ok).performClick();
        run(300);
        // Any dialogs still shown are closed so they do not cover the tabs.
        ShadowDialog.getShownDialogs().forEach(Dialog::dismiss);
        tab(a, 0);
        assertEquals(before, pixel(grid, 3, 3));
    }

    @Test
    public void helpAndTermsOpenTheirPagesAndFeedbackIsSent() throws Exception {
        Activity a = start();
        tab(a, 5);
        tap(a, a.getString(R.string.label_help));
        assertEquals(a.getString(R.string.help_url), ((WebView) shown(a, HelpWebFragment.class).rootView.findViewById(R.id.webview)).getUrl());
        a.onBackPressed();
        run(500);
        tap(a, a.getString(R.string.label_terms_of_use));
        assertEquals(a.getString(R.string.term_of_use_url), ((WebView) shown(a, TermOfUseFragment.class).rootView.findViewById(R.id.webview)).getUrl());
        a.onBackPressed();
        run(500);

        tap(a, a.getString(R.string.label_contact_us));
        FeedbackFragment feedback = shown(a, FeedbackFragment.class);
        TextView content = feedback.rootView.findViewById(R.id.edt_content);
        // The feedback requests recorded before this test sends anything. The next request lands
        // at this index.
        int sends = LocalServer.received("/feedback").size();
        feedback.rootView.findViewById(R.id.btn_send).performClick();
        run(500);
        // Sending with empty content sets an error on the field and posts nothing, as the
        // unchanged count shows.
        assertNotNull("an empty message is refused", content.getError());
        assertEquals(sends, LocalServer.received("/feedback").size());
        ((TextView) feedback.rootView.findViewById(R.id.edt_add)).setText("lan@example.vn");
        content.setText("Thêm kênh VTV9, xin cảm ơn");
        feedback.rootView.findViewById(R.id.btn_send).performClick();
        // The post is answered asynchronously, so the test waits until a new request is recorded.
        until(() -> LocalServer.received("/feedback").size() > sends);
        Map<String, String> sent = LocalServer.received("/feedback").get(sends);
        assertEquals("Thêm kênh VTV9, xin cảm ơn", sent.get("content"));
        assertEquals("lan@example.vn", sent.get("address"));
        // On success a toast shows, and the content field is emptied for the next message.
        assertEquals(a.getString(R.string.request_success), ShadowToast.getTextOfLatestToast());
        assertEquals("", content.getText().toString());
    }

    // ---- driving the app

    /**
     * Starts the app from its launcher as a new user (Start on the questionnaire), the services it
     * starts running meanwhile; waits for the grid of tab 0 and the genre colours, and closes the tips.
     */
    static Activity start() throws Exception {
        // launchToTabs marks the update feed as checked now, so no update notice opens over the
        // tabs.
        Activity tabs = AppTestSupport.launchToTabs();
        // runUntil gives up after 15 s and returns false, which fails the test here.
        assertTrue(AppTestSupport.runUntil(() -> !AppController.getInstance().getColorGenes().isEmpty()
                && grid(tabs).getView().findViewById(R.id.loading).getVisibility() == View.GONE, 15000));
        ShadowDialog.getShownDialogs().forEach(Dialog::dismiss);
        return tabs;
    }

    static ProgramGuideFragment grid(Activity a) {
        return shown(a, ProgramGuideFragment.class);
    }

    /** The program at the point (from the grid's left and top), the grid scrolled to the day's start. */
    private static ProgramItem programAt(ProgramGuideFragment grid, float x, float y) {
        // Without the scroll, earlier tests' scrolling would shift which program sits under the
        // point.
        grid.programListView.scrollToPosition(0, 0);
        return grid.programListView.findProgramAt(new PointF(x, y));
    }

    /** The grid as drawn, scrolled to the day's start, where the programs show their titles. */
    private static Bitmap drawn(ProgramGuideFragment grid) {
        View view = grid.programListView;
        grid.programListView.scrollToPosition(0, 0);
        // The bitmap matches the view's laid-out size. A zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int pixel(ProgramGuideFragment grid, int x, int y) {
        // The grid is redrawn for each call, so the colour reflects the current options.
        return drawn(grid).getPixel(x, y);
    }

    /** The dark pixels of the grid as drawn: its text. */
    private static int ink(ProgramGuideFragment grid) {
        Bitmap bitmap = drawn(grid);
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int c = bitmap.getPixel(x, y);
                // Counts pixels whose channel sum is under 384, an average below 128. Black (sum
                // 0) counts, but grey 0x808080 (sum 384) does not.
                if (Color.red(c) + Color.green(c) + Color.blue(c) < 3 * 0x80) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Adds v itself when it matches, then recurses into every child of a ViewGroup, in pre-order.
     */
    static <T> void views(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            views(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    private static View genreRow(Dialog genres, String name) {
        ListView list = genres.findViewById(R.id.lstItem);
        // Only rows the ListView has created as children are searched, so a genre scrolled out of
        // view is not found and the AssertionError is thrown.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.keyword);
            if (name.contentEquals(label.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }
}
