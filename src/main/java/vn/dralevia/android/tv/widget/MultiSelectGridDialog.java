/*
 * Shows a grid dialog of text items with checkboxes and passes each check change on to a
 * GridItemCheckListener. CheckGridAdapter fills the grid and receives the item texts, the caller's
 * checked ids and this class's handler. The handler reads "position" and "check_item" from each
 * message and calls the listener. Yes and No both just close the dialog, so results arrive only
 * through those per-item callbacks.
 */
package vn.dralevia.android.tv.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import tv.calleza.AppConstants;
import tv.belteren.R;

public final class MultiSelectGridDialog
{
    public static interface GridItemCheckListener
    {
        /**
         * Called once per check change, with the item position and its new checked state.
         */
        void onItemChecked(int which, Boolean isChecked);
    }

    /**
     * CLASS variables
     */
    private int initialPosition = 0;
    private int selectedPosition = 0;
    private String title = "";
    private GridItemCheckListener listener;

    /**
     * CLASS objects
     */
    private final Context context;
    /**
     * Static, so each constructor replaces the items for every instance.
     */
    private static String[] items;
    private ArrayList<Integer> checkedIds = new ArrayList<Integer>();

    public MultiSelectGridDialog(Context context, String[] items, ArrayList<Integer> checkedIds, String title)
    {
        this.context = context;
        this.initialPosition = 0;
        this.items = items;
        this.checkedIds = checkedIds;
        this.title = title;
    }

    public MultiSelectGridDialog setListener(GridItemCheckListener listener)
    {
        this.listener = listener;
        return this;
    }

    public void show() throws IOException
    {

        int position;
        // initialPosition is 0 after construction, so the grid starts at position 0 and
        // selectedPosition at 1. The decode branch runs only for a non-zero value, falling back to
        // initialPosition - 1 when decoding gives -1.
        if (initialPosition == 0)
        {
            position = 0;
        }
        else
        {
            position = AppConstants.decodeAreaId(initialPosition);
            if (position == -1)
            {
                position = initialPosition + 0 - 1;
            }
        }

        selectedPosition = position < 0 ? AppConstants.encodeAreaId(position) : position + 0 + 1;

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_grid_view);

        final GridView gridView;

        dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparent)));

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(this.title);

        gridView = (GridView) dialog.findViewById(R.id.lstItem);
        // The array is copied into a list for the adapter, keeping item order.
        ArrayList<String> itemSets = new ArrayList<String>();
        for (int i = 0; i < items.length; i++)
        {
            itemSets.add(items[i]);
        }
        CheckGridAdapter adapter = new CheckGridAdapter(context, itemSets, handler, checkedIds);
        gridView.setAdapter(adapter);
        gridView.setSelection(position);

        Button btnYes = (Button) dialog.findViewById(R.id.btn_yes);

        // Selection changes are ignored; only the handler below reports state.
        gridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        btnYes.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button btnNo = (Button) dialog.findViewById(R.id.btn_no);

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Created along with the dialog object, so its messages run on the Looper of the constructing
     * thread. Each message overwrites selectedPosition with the reported position before the
     * listener is called.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg)
        {
            Bundle bundle = msg.getData();
            selectedPosition = bundle.getInt("position");
            Boolean isChecked = bundle.getBoolean("check_item");

            if (listener != null)
            {
                try
                {
                    // Anything the listener throws is caught and logged.
                    listener.onItemChecked(selectedPosition, isChecked);
                }
                catch (Throwable ex)
                {
                    Log.e("MultiSelectGridDialog", "onItemChecked failed for position " + selectedPosition, ex);
                }
            }
        }
    };
}
