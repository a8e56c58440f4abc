// Stand-in for the AmbilWarna colour picker dialog: new AmbilWarnaDialog(Context, initialColor,
// OnAmbilWarnaListener), show(); the listener's onOk gets the chosen colour.
// Plainest form: a swatch of the colour and a red, green and blue seek bar; OK hands the colour
// (opaque ARGB) to the listener's onOk, Cancel closes the dialog and calls its onCancel.
package yuku.ambilwarna;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class AmbilWarnaDialog {

    public interface OnAmbilWarnaListener {
        void onCancel(AmbilWarnaDialog dialog);

        /** OK pressed with this colour. */
        void onOk(AmbilWarnaDialog dialog, int color);
    }

    private final AlertDialog dialog;
    private final View swatch;
    private final SeekBar[] bars = new SeekBar[3];
    private final TextView hex;

    public AmbilWarnaDialog(Context context, int color, final OnAmbilWarnaListener listener) {
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * density);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);

        swatch = new View(context);
        layout.addView(swatch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (48 * density)));
        hex = new TextView(context);
        layout.addView(hex);

        int[] start = {Color.red(color), Color.green(color), Color.blue(color)};
        String[] names = {"R", "G", "B"};
        SeekBar.OnSeekBarChangeListener update = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showColor();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        for (int i = 0; i < 3; i++) {
            TextView label = new TextView(context);
            label.setText(names[i]);
            layout.addView(label);
            bars[i] = new SeekBar(context);
            bars[i].setMax(255);
            bars[i].setProgress(start[i]);
            bars[i].setOnSeekBarChangeListener(update);
            layout.addView(bars[i]);
        }
        showColor();

        // Only the Cancel button calls the listener's onCancel here: the dialog sets no cancel
        // listener, so closing it with Back or a touch outside calls nothing, unlike the
        // AmbilWarna library, whose dialog also calls onCancel when it is cancelled that way.
        dialog = new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) {
                            listener.onOk(AmbilWarnaDialog.this, color());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) {
                            listener.onCancel(AmbilWarnaDialog.this);
                        }
                    }
                })
                .create();
    }

    private int color() {
        return Color.rgb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress());
    }

    private void showColor() {
        int c = color();
        swatch.setBackgroundColor(c);
        hex.setText(String.format("#%06X", 0xFFFFFF & c));
    }

    public void show() {
        dialog.show();
    }
}
