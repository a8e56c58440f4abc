/*
 * Builds and shows a single-choice list dialog. Its rows are the user's stored areas followed by
 * wave entries read from TvListDatabase, and it reports the picked row to an AreaListListener as a
 * code rather than as a row number. positionToIndex turns a row into that code, and codeToPosition
 * turns the starting code back into a row. Both read the comma-separated id list in AppPreferences
 * and the static mode, areaCount and tvWaves, which each constructor resets. Construct it,
 * optionally call setListener, then call show, which builds the rows and wires up the buttons.
 */
package vn.dralevia.android.tv.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import tv.calleza.AppConstants;
import tv.belteren.R;

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.common.TvListDatabase;
import vn.dralevia.android.tv.model.TvListWave;

public final class AreaListDialog
{
    /**
     * Receives the code that positionToIndex gives for the chosen row, or -1 when Yes is pressed
     * with no row checked.
     */
    public static interface AreaListListener
    {
        void onSelected(int which);
    }

    /**
     * CLASS variables
     */
    private int initialId = 0;
    /**
     * Holds the code last reported, not a row number; show sets it from the starting code before
     * any click happens.
     */
    private int selectedIndex = 0;
    private String title = "";
    private AreaListListener listener;
    /**
     * Shared by every instance and recomputed by each constructor as the number of comma-separated
     * stored ids, so "0,2,5" gives 3. An empty stored string still splits into one element and
     * gives 1. Rows below this count are areas, and rows from it onward are waves.
     */
    public static int areaCount = 3;
    /**
     * Picks the row layout used by show and by both converters: 0 is waves only, 1 is stored areas
     * only, and 4 is areas followed by waves. Each constructor sets it to 4 for all instances.
     */
    public static int mode = 0;
    /**
     * Reloaded by every constructor, with a "search all" entry appended last whose id is
     * AppConstants.ALL_AREAS_ID.
     */
    static ArrayList<TvListWave> tvWaves = new ArrayList<TvListWave>();

    /**
     * CLASS objects
     */
    private final Context context;

    public AreaListDialog(Context context, int initialId, String title)
    {
        this.context = context;
        this.initialId = initialId;
        this.title = title;
        areaCount = AppPreferences.getListAreaId(context).split(",").length;

        mode = 4;
        TvListDatabase tvListStore = new TvListDatabase(this.context);
        // The shared list is reassigned to what loadAll returns before the search-all entry is
        // appended, which makes that entry the last wave row.
        tvWaves = tvListStore.loadAll();
        TvListWave allSearch = new TvListWave();
        allSearch.setId(AppConstants.ALL_AREAS_ID);
        allSearch.setLabel(context.getString(R.string.search_all));
        allSearch.setFull_label(context.getString(R.string.search_all));
        tvWaves.add(allSearch);
    }

    public AreaListDialog setListener(AreaListListener listener)
    {
        this.listener = listener;
        return this;
    }

    /**
     * Converts a row to the code passed to the listener. Mode 0 gives row + 1, and mode 1 gives
     * the stored id at that row plus 1001. In other modes an area row goes through
     * AppConstants.encodeAreaId and a wave row gives that wave's id. In mode 4 with stored "0,2"
     * (areaCount 2), row 1 gives encodeAreaId(2) and row 3 gives the id of tvWaves.get(1). Returns
     * -1 when no branch produces a code.
     */
    private int positionToIndex(int position)
    {
        if (mode == 0)
        {
            return position + 1;
        }
        else if (mode == 1)
        {
            String areaIdList = AppPreferences.getListAreaId(context);
            String[] ids = areaIdList.split(",");
            if (ids != null)
            {
                // A non-numeric stored id throws NumberFormatException here, and a row past the
                // stored ids throws ArrayIndexOutOfBoundsException; this method catches neither.
                return Integer.parseInt(ids[position]) + 1001;
            }
        }
        else if (position < areaCount)
        {
            String areaIdList = AppPreferences.getListAreaId(context);
            String[] ids = areaIdList.split(",");
            if (ids != null)
            {
                return AppConstants.encodeAreaId(Integer.parseInt(ids[position]));
            }
        }
        else
        {
            if (tvWaves != null)
            {
                // Rows of 100 or more are returned unchanged instead of being looked up in
                // tvWaves.
                if (position < 100)
                {
                    return tvWaves.get(position - areaCount).getId();
                }
                return position;
            }
        }
        return -1;
    }

    /**
     * Converts a code back to a list position, returning -1 when nothing matches. 0 maps to row 0.
     * A code from 1001 up is looked up as code - 1001 in the stored ids, so 1003 with "0,2"
     * gives 1.
     */
    private static int codeToPosition(int code, Context context)
    {
        if (code == 0)
        {
            return 0;
        }
        else
        {
            if (code >= 1001)
            {
                String areaIdList = AppPreferences.getListAreaId(context);
                String[] ids = areaIdList.split(",");
                if (ids != null)
                {
                    for (int i = 0; i < ids.length; i++)
                    {
                        if (code - 1001 == Integer.parseInt(ids[i]))
                        {
                            return i;
                        }
                    }
                }
            }

            // A decoded value from 0 to 99 is returned directly as the position. In mode 4 a plain
            // code below 1001 is a wave id (land areas are below 100) and is looked up below.
            int i = AppConstants.decodeAreaId(code);
            if (i != -1 && i < 100 && (code >= 1001 || mode != 4))
            {
                return i;
            }
            else
            {
                int j;
                // In mode 4, a code is matched against wave ids and placed after the areas. Other
                // modes map any remaining code to code - 1.
                if (mode == 4)
                {
                    // Negative codes are not searched and fall through to -1.
                    if (code >= 0)
                    {
                        for (j = 0; j < tvWaves.size(); j++)
                        {
                            if (code == tvWaves.get(j).getId())
                            {
                                // A match at wave index j becomes row areaCount + j, which inverts
                                // the wave branch of positionToIndex; with areaCount 3, the wave
                                // at index 0 is row 3.
                                return areaCount + j;
                            }
                        }
                    }
                }
                else
                {
                    return code - 1;
                }
            }
        }
        // Reached only in mode 4, when the code is negative or matches no wave id.
        return -1;
    }

    /**
     * Returns the label saved through AreaStorage for the area id, or
     * AppConstants.getAreaDefaultName when none is stored.
     */
    private static String loadLabel(Context context, int area_id) throws IOException
    {
        String area_label = AreaStorage.loadAreaName(context, area_id);
        if (area_label == null)
        {
            area_label = AppConstants.getAreaDefaultName(context, area_id);
        }

        return area_label;
    }

    /**
     * Builds the row texts in the order the converters assume: stored areas first in modes 1 and
     * 4, then wave labels in modes 0 and 4.
     */
    public void show() throws IOException
    {
        ArrayList<String> items = new ArrayList<String>();

        if (mode == 4 || mode == 1)
        {
            // On first use it stores a default list of three areas ("0,1,2"), caps the program
            // count at 3 and clears the flag. It then labels area ids 0 up to areaCount - 1, where
            // areaCount is the value the constructor computed before this write.
            if (AppPreferences.getFirstTimeUseMySchedule(context))
            {
                AppPreferences.setMaxMyProgram(context, 3);
                AppPreferences.setListAreaId(context, "0,1,2");
                AppPreferences.setFirstTimeUseMySchedule(context, false);
                for (int i = 0; i < areaCount; i++)
                {
                    String area_label = loadLabel(context, i);
                    // Empty labels are skipped, so a row appears only for an area that has a name.
                    if (area_label != null && area_label.length() > 0)
                    {
                        items.add(area_label);
                    }
                }
            }
            else
            {
                // Any failure while parsing stored ids or loading a label is printed, and the rows
                // added before it are kept.
                try
                {
                    String areaIdList = AppPreferences.getListAreaId(context);
                    String[] ids = areaIdList.split(",");
                    if (ids != null)
                    {
                        for (int i = 0; i < ids.length; i++)
                        {
                            String label = loadLabel(context, Integer.parseInt(ids[i]));
                            if (label != null && label.length() > 0)
                            {
                                items.add(label);
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        if (mode == 4 || mode == 0)
        {
            if (tvWaves != null)
            {
                for (TvListWave wave : tvWaves)
                {
                    // Waves show their full label, including the appended search-all entry.
                    items.add(wave.getFull_label());
                }
            }
        }

        // The starting code becomes a row, and selectedIndex is then rebuilt from that row so it
        // holds the normalized code; -1 means no row matched.
        int selectedId = codeToPosition(initialId, context);

        this.selectedIndex = selectedId >= 0 ? positionToIndex(selectedId) : -1;

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog);
        // The window is sized to its content and given a transparent background, so only the
        // layout's own drawing shows.
        dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparent)));

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(this.title);

        final ListView listView = (ListView) dialog.findViewById(R.id.lstItem);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.selector_item, items);
        listView.setAdapter(adapter);


        // The matched row is both checked and scrolled into view; the Yes button later reads this
        // checked state.
        listView.setItemChecked(selectedId, true);
        listView.setSelection(selectedId);

        Button btnYes = (Button) dialog.findViewById(R.id.btn_yes);
        Button btnNo = (Button) dialog.findViewById(R.id.btn_no);

        final AreaListDialog owner = this;
        // Tapping a row confirms it at once: the dialog closes and the row's code goes to the
        // listener, with any exception printed rather than thrown.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                AreaListDialog.this.selectedIndex = positionToIndex(position);
                if (owner.listener != null)
                {
                    try
                    {
                        owner.listener.onSelected(owner.selectedIndex);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
        });

        // Yes reports whichever row is checked, which may still be the preselected one.
        btnYes.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // An unchecked list gives INVALID_POSITION (-1), which is reported as is.
                int checked = listView.getCheckedItemPosition();
                owner.selectedIndex = checked >= 0 ? positionToIndex(checked) : -1;
                if (owner.listener != null)
                {
                    try
                    {
                        owner.listener.onSelected(owner.selectedIndex);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
        });

        // No and cancelling only close the dialog; the listener is not called.
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });

        dialog.show();
    }
}
