/*
 * Opens a dialog with a grid of checkable color genes and forwards each check change to an
 * OnGridCheckListener as it happens. The constructor builds a Handler, and show passes it with
 * checkedPositions to ColorGeneCheckGridAdapter. Messages posted to that Handler are unpacked here
 * into a position and a checked flag. The listener is read when each message arrives, so it can be
 * set any time before the first change. OK and cancel both only dismiss, so no report waits for
 * them.
 */
package vn.dralevia.android.tv.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import tv.calleza.AppConstants;
import tv.belteren.R;

import vn.dralevia.android.tv.model.PgColorGene;

public final class GridCheckDialog {
    /**
     * Static, so a later instance's constructor replaces the list used by any dialog shown
     * afterwards.
     */
    private static ArrayList<PgColorGene> colorGenes;
    private int initialIndex;
    private ArrayList<Integer> checkedPositions;
    private int position;
    private String title;
    private Boolean checkEnabled;
    private final Context context;

    public GridCheckDialog(Context context, ArrayList<PgColorGene> items, String title, ArrayList<Integer> checkedPositions, Boolean checkEnabled) {
        this.initialIndex = 0;
        this.position = 0;
        this.title = "";
        this.checkEnabled = true;
        // Created without a Looper, so handleMessage runs on the thread that built the dialog. A
        // missing "check_item" key reads as false, and any exception from the listener is
        // swallowed.
        this.handler = new Handler() {
            public final void handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                GridCheckDialog.this.position = bundle.getInt("position");
                Boolean mChecked = bundle.getBoolean("check_item");
                if (GridCheckDialog.this.listener != null) {
                    try {
                        GridCheckDialog.this.listener.onItemChecked(GridCheckDialog.this.position, mChecked);
                    } catch (Throwable e) {
                    }
                }

            }
        };
        this.context = context;
        this.initialIndex = 0;
        colorGenes = items;
        this.title = title;
        this.checkedPositions = checkedPositions;
        this.checkEnabled = checkEnabled;
    }

    private GridCheckDialog.OnGridCheckListener listener;
    private Handler handler;

    public final GridCheckDialog setListener(GridCheckDialog.OnGridCheckListener listener) {
        this.listener = listener;
        return this;
    }

    public final void show() throws IOException {

        // initialIndex is only ever set to 0, so i is 0 and the -1 branch is skipped. position
        // becomes 1 and the grid selects its first cell.
        int i = this.initialIndex == 0 ? 0 : AppConstants.decodeAreaId(this.initialIndex);
        if (i == -1) {
            i = this.initialIndex + 0 - 1;
        }

        this.position = i < 0 ? AppConstants.encodeAreaId(i) : i + 0 + 1;

        final Dialog dialog = new Dialog(this.context);
        // Feature 1 is Window.FEATURE_NO_TITLE, which has to be requested before setContentView.
        dialog.requestWindowFeature(1);
        dialog.setContentView(R.layout.custom_dialog_grid_view);
        // -2 is WRAP_CONTENT for both width and height.
        dialog.getWindow().setLayout(-2, -2);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparent)));
        ((TextView) dialog.findViewById(R.id.tvTitle)).setText(this.title);
        GridView listView = (GridView) dialog.findViewById(R.id.lstItem);
        final ColorGeneCheckGridAdapter adapter = new ColorGeneCheckGridAdapter(context, colorGenes, handler, checkedPositions, checkEnabled);

        listView.setAdapter(adapter);
        listView.setSelection(i);
        Button btnOK = (Button) dialog.findViewById(R.id.btn_yes);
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

    public interface OnGridCheckListener {
        void onItemChecked(int index, Boolean mChecked);
    }
}
