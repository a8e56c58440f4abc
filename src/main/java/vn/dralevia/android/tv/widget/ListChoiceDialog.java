/*
 * Shows a list of strings in a dialog and reports one chosen index to an OnListItemListener.
 * Tapping a row reports that row at once. Pressing OK reports the row the list holds as checked,
 * which starts as selectedIndex. Both paths dismiss the dialog first and log listener exceptions
 * instead of throwing them, and cancel closes without a report.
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

public final class ListChoiceDialog {
    /**
     * Static, so the most recent constructor call decides the array every instance shows.
     */
    private static String[] items;
    private int selectedIndex = 0;
    private int position = 0;
    private String title = "";
    private final Context context;

    public ListChoiceDialog(Context context, int selectedIndex, String[] items, String title) {
        this.context = context;
        this.selectedIndex = selectedIndex;
        ListChoiceDialog.items = items;
        this.title = title;
    }

    private OnListItemListener listener;

    public final ListChoiceDialog setListener(ListChoiceDialog.OnListItemListener listener) {
        this.listener = listener;
        return this;
    }

    public final void show() throws IOException {
        // A list copy of the items; the adapter takes the array directly.
        ArrayList theListItems = new ArrayList(0 + ListChoiceDialog.items.length);
        String[] source = ListChoiceDialog.items;
        int count = source.length;

        for (int k = 0; k < count; ++k) {
            String item = source[k];
            theListItems.add(item);
        }

        // 0 stays 0; other values pass through decodeAreaId, and -1 falls back to selectedIndex -
        // 1. i only decides which row is scrolled into view.
        int i = this.selectedIndex == 0 ? 0 : AppConstants.decodeAreaId(this.selectedIndex);
        if (i == -1) {
            i = this.selectedIndex + 0 - 1;
        }

        this.position = i < 0 ? AppConstants.encodeAreaId(i) : i + 0 + 1;
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(1);
        dialog.setContentView(R.layout.custom_dialog);
        dialog.getWindow().setLayout(-2, -2);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparent)));
        ((TextView) dialog.findViewById(R.id.tvTitle)).setText(this.title);
        final ListView listView = (ListView) dialog.findViewById(R.id.lstItem);

        listView.setAdapter(new ArrayAdapter(context, R.layout.selector_item, ListChoiceDialog.items));
        // Sets the starting choice that OK reports if no row is tapped. If the list's choice mode
        // keeps no check, getCheckedItemPosition gives -1 instead.
        listView.setItemChecked(this.selectedIndex, true);
        listView.setSelection(i);
        Button btnOK = (Button) dialog.findViewById(R.id.btn_yes);
        final ListChoiceDialog self;

        self = this;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int arg2, long arg3) {
                dialog.dismiss();
                // Takes the tapped row from the click itself, so this path does not depend on the
                // list's choice mode.
                ListChoiceDialog.this.position = arg2;
                if (self.listener != null) {
                    try {
                        self.listener.onItemSelected(self.position);
                    } catch (Throwable e) {
                        Log.e("ListChoiceDialog", "onItemSelected failed for position " + self.position, e);
                    }
                }

            }
        });
        btnOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                // Reads whatever row is checked at the moment OK is pressed.
                ListChoiceDialog.this.position = listView.getCheckedItemPosition();
                if (self.listener != null) {
                    try {
                        self.listener.onItemSelected(self.position);
                    } catch (Throwable e) {
                        Log.e("ListChoiceDialog", "onItemSelected failed for position " + self.position, e);
                    }
                }

            }
        });

        // Cancel closes without calling the listener.
        Button btnNO = (Button) dialog.findViewById(R.id.btn_no);
        btnNO.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();

            }
        });
        dialog.show();
    }

    public interface OnListItemListener {
        void onItemSelected(int arg0);
    }
}
