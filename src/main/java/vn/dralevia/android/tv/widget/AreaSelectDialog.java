/*
 * Shows a single-choice list dialog of the names in a caller-supplied MyAreaEntity list and
 * reports the chosen row number to an AreaSelectListener. Unlike AreaListDialog, it does no code
 * conversion: the starting index is used as the row, and the listener gets the row position as is.
 * Construct it, optionally call setListener, then call show.
 */
package vn.dralevia.android.tv.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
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

import tv.belteren.R;

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.model.MyAreaEntity;

public final class AreaSelectDialog
{
    /**
     * Receives a row position within the supplied list, or -1 when Yes is pressed with nothing
     * checked.
     */
    public static interface AreaSelectListener
    {
        void onSelected(int which);
    }

    /**
     * CLASS variables
     */
    private int initialIndex = 0;
    private int selectedIndex = 0;
    private String title = "";
    private AreaSelectListener listener;
    /**
     * Shared by all instances and reset by each constructor to the number of comma-separated ids
     * in AppPreferences.
     */
    public static int areaCount = 3;

    /**
     * CLASS objects
     */
    private final Context context;
    private ArrayList<MyAreaEntity> areas = new ArrayList<MyAreaEntity>();

    public AreaSelectDialog(Context context, int initialIndex, ArrayList<MyAreaEntity> areas, String title)
    {
        this.context = context;
        this.initialIndex = initialIndex;
        this.title = title;
        areaCount = AppPreferences.getListAreaId(context).split(",").length;
        this.areas = areas;
    }

    public AreaSelectDialog setListener(AreaSelectListener listener)
    {
        this.listener = listener;
        return this;
    }

    public void show() throws IOException
    {

        int maxMyProgram = AppPreferences.getMaxMyProgram(context);
        // The stored program maximum only adds to the list's starting capacity; the rows are just
        // the area names, in list order.
        final ArrayList<String> items = new ArrayList<String>(maxMyProgram + areas.size());
        for(MyAreaEntity area : areas) {
                items.add(area.getAreaName());
        }

        // The starting index is used directly as the row to check and scroll to, and as the
        // initial selectedIndex.
        final int selectedId = initialIndex;
        selectedIndex = initialIndex;

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog);
        dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparent)));

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(this.title);

        final ListView listView = (ListView) dialog.findViewById(R.id.lstItem);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.selector_item, items);
        listView.setAdapter(adapter);


        listView.setItemChecked(selectedId, true);
        listView.setSelection(selectedId);

        Button btnYes = (Button) dialog.findViewById(R.id.btn_yes);
        Button btnNo = (Button) dialog.findViewById(R.id.btn_no);

        final AreaSelectDialog owner = this;
        // Tapping a row confirms it immediately with its row position.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog is dismissed first. Anything the listener throws is caught and
                // logged.
                dialog.dismiss();
                AreaSelectDialog.this.selectedIndex = position;


                if (owner.listener != null)
                {
                    try
                    {
                        owner.listener.onSelected(owner.selectedIndex);
                    }
                    catch (Throwable ex)
                    {
                        Log.e("AreaSelectDialog", "Area selection failed", ex);
                    }
                }
            }
        });

        // Yes reports the checked row. getCheckedItemPosition gives -1 (INVALID_POSITION) when no
        // row is checked, and that -1 is passed to the listener unchanged.
        btnYes.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                int position = listView.getCheckedItemPosition();
                AreaSelectDialog.this.selectedIndex = position;

                if (owner.listener != null)
                {
                    try
                    {
                        owner.listener.onSelected(owner.selectedIndex);
                    }
                    catch (Throwable ex)
                    {
                        Log.e("AreaSelectDialog", "Area selection failed", ex);
                    }
                }
            }
        });

        // No only closes the dialog, and cancelling runs an empty listener, so neither reaches the
        // AreaSelectListener.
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
