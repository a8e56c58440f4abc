/*
 * Opens a dialog with a grid of checkable strings and reports each check change straight away to
 * an OnGridSelectListener. show builds the labels from the items array and hands them, with
 * checkedPositions and a Handler, to StringCheckGridAdapter. Messages posted to that Handler are
 * unpacked into a position and a checked flag. Positions refer to the label list, which is shifted
 * against the items array when the first entry is dropped. OK and cancel both just dismiss.
 */
package vn.dralevia.android.tv.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import tv.calleza.AppConstants;
import tv.belteren.R;

public final class GridSelectDialog {
    /**
     * Static, so constructing another instance replaces the array for any dialog shown afterwards.
     */
    private static String[] items;
    private int selectedIndex;
    private ArrayList<Integer> checkedPositions;
    private String firstItem;
    private int position;
    private String title;
    private Boolean checkEnabled;
    private final Context context;

    public GridSelectDialog(Context context, String[] items, ArrayList<Integer> checkedPositions, String title, String firstItem, Boolean checkEnabled) {
        this.selectedIndex = 0;
        this.position = 0;
        this.title = "";
        this.checkedPositions = new ArrayList();
        this.checkEnabled = true;
        // No Looper is passed, so handleMessage runs on the constructing thread. Listener
        // exceptions are swallowed, and a missing "check_item" key reads as false.
        this.handler = new Handler() {
            public final void handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                GridSelectDialog.this.position = bundle.getInt("position");
                Boolean mChecked = bundle.getBoolean("check_item");
                if (GridSelectDialog.this.listener != null) {
                    try {
                        GridSelectDialog.this.listener.onItemSelected(GridSelectDialog.this.position, mChecked);
                    } catch (Throwable e) {
                    }
                }

            }
        };
        this.context = context;
        this.selectedIndex = 0;
        GridSelectDialog.items = items;
        this.checkedPositions = checkedPositions;
        this.title = title;
        this.firstItem = firstItem;
        this.checkEnabled = checkEnabled;
    }

    private OnGridSelectListener listener;
    private Handler handler;

    public final GridSelectDialog setListener(OnGridSelectListener listener) {
        this.listener = listener;
        return this;
    }

    public final void show() throws IOException {

        // selectedIndex is only ever set to 0, so i is 0, position becomes 1 and setSelection
        // picks the first cell.
        int i = this.selectedIndex == 0 ? 0 : AppConstants.decodeAreaId(this.selectedIndex);
        if (i == -1) {
            i = this.selectedIndex + 0 - 1;
        }

        this.position = i < 0 ? AppConstants.encodeAreaId(i) : i + 0 + 1;

        final Dialog dialog = new Dialog(this.context);
        dialog.requestWindowFeature(1);
        dialog.setContentView(R.layout.custom_dialog_grid_view);
        dialog.getWindow().setLayout(-2, -2);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparent)));
        ((TextView) dialog.findViewById(R.id.tvTitle)).setText(this.title);
        GridView listView = (GridView) dialog.findViewById(R.id.lstItem);
        // Example: items {"a", "b", "c"} give labels ["All", "b", "c"] when firstItem is "All".
        // With a null firstItem they give ["b", "c"], and position 0 then names items[1]. An empty
        // array gives no labels.
        ArrayList<String> labels = new ArrayList();

        // The first entry is replaced by firstItem, or dropped when there is none
        for (int p = 0; p < items.length; ++p) {
            if (p != 0) {
                labels.add(items[p]);
            } else if (this.firstItem != null) {
                labels.add(this.firstItem);
            }
        }

        final StringCheckGridAdapter adapter = new StringCheckGridAdapter(context, labels, handler, checkedPositions, checkEnabled);
        listView.setAdapter(adapter);
        listView.setSelection(i);
        Button btnOK = (Button) dialog.findViewById(R.id.btn_yes);
        // Both callbacks are empty, so moving focus across the grid reports nothing.
        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        // Dismissing reports nothing; each check was sent through the handler as it happened.
        btnOK.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });

        Button btnNO = (Button) dialog.findViewById(R.id.btn_no);
        btnNO.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();

            }
        });
        dialog.show();
    }

    public interface OnGridSelectListener {
        void onItemSelected(int index, Boolean mChecked);
    }
}
