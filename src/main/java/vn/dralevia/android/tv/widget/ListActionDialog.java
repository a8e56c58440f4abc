/*
 * Shows a list of strings in a dialog and turns a tap on a row into two listener calls.
 * onItemToggled gets the tapped row and onItemClicked gets the row the list holds as checked. show
 * derives a scroll target from selectedIndex through AppConstants, marks selectedIndex as checked,
 * and wires the row and cancel handlers. In the row handler in effect, the dialog is dismissed
 * before either listener call runs.
 */
package vn.dralevia.android.tv.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import tv.calleza.AppConstants;
import tv.belteren.R;

public final class ListActionDialog {
    /**
     * Static: a new instance replaces the array for every instance shown later.
     */
    private static String[] items;
    private int selectedIndex = 0;
    private int position = 0;
    private String title = "";
    private final Context context;

    public ListActionDialog(Context context, int selectedIndex, String[] items, String title) {
        this.context = context;
        this.selectedIndex = selectedIndex;
        ListActionDialog.items = items;
        this.title = title;
    }

    private OnListActionListener listener;

    public final ListActionDialog setListener(ListActionDialog.OnListActionListener listener) {
        this.listener = listener;
        return this;
    }

    public final void show() throws IOException {
        // A list copy of the items; the adapter below is built from the array itself.
        ArrayList theListItems = new ArrayList(0 + ListActionDialog.items.length);
        String[] source = ListActionDialog.items;
        int count = source.length;

        for (int k = 0; k < count; ++k) {
            String item = source[k];
            theListItems.add(item);
        }

        // Zero maps straight to row 0, and other values go through decodeAreaId, with a -1 result
        // falling back to selectedIndex - 1. Example: selectedIndex 5 with -1 from decodeAreaId
        // gives i 4 and position 5.
        int i = this.selectedIndex == 0 ? 0 : AppConstants.decodeAreaId(this.selectedIndex);
        if (i == -1) {
            i = this.selectedIndex + 0 - 1;
        }

        // A negative i is handed to encodeAreaId; otherwise position is i + 1. The click handler
        // overwrites position before any listener sees it.
        this.position = i < 0 ? AppConstants.encodeAreaId(i) : i + 0 + 1;

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(1);
        dialog.setContentView(R.layout.custom_dialog);
        dialog.getWindow().setLayout(-2, -2);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparent)));
        ((TextView) dialog.findViewById(R.id.tvTitle)).setText(this.title);
        final ListView listView = (ListView) dialog.findViewById(R.id.lstItem);
        final ArrayAdapter adapter = new ArrayAdapter(context, R.layout.selector_item, ListActionDialog.items);

        listView.setAdapter(adapter);
        // Checks the raw selectedIndex while scrolling to the derived i, so the checked and
        // scrolled rows can differ.
        listView.setItemChecked(this.selectedIndex, true);
        listView.setSelection(i);
        dialog.findViewById(R.id.btn_yes);
        final ListActionDialog self = this;
        // Replaced by the item click listener set further below
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                dialog.dismiss();
                ListActionDialog.this.position = listView.getCheckedItemPosition();
                if (self.listener != null) {
                    try {
                        self.listener.onItemClicked(self.position);
                    } catch (Throwable e) {
                    }
                }

            }
        });

        // Cancel only closes the dialog and makes no listener call.
        Button btnNO = (Button) dialog.findViewById(R.id.btn_no);
        btnNO.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();

            }
        });

        // Reports the tapped row to onItemToggled first. It then reports the row the list holds as
        // checked to onItemClicked, which is -1 if none is checked. Each call has its own catch,
        // so an exception in the first is logged and does not skip the second.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Dismissing first means the dialog is closed even when a listener throws.
                dialog.dismiss();
                if (self.listener != null) {
                    try {
                        self.listener.onItemToggled(arg2);
                    } catch (Exception e) {
                        Log.e("ListActionDialog", "onItemToggled failed", e);
                    }
                }
                ListActionDialog.this.position = listView.getCheckedItemPosition();
                if (self.listener != null) {
                    try {
                        self.listener.onItemClicked(self.position);
                    } catch (Exception e) {
                        Log.e("ListActionDialog", "onItemClicked failed", e);
                    }
                }

            }
        });
        dialog.show();
    }

    public interface OnListActionListener {
        void onItemClicked(int arg0);

        void onItemToggled(int arg0);
    }

}
