/*
 * Shows a single-list dialog for picking a wave and reports the choice to a WaveSelectionListener.
 * show() builds the labels from a comma-separated preference or a string array, overwrites the
 * leading labels with the waves loaded from TvListDatabase, and checks the row whose wave id
 * equals selectedId. A row tap or the confirm button sets selectedId and calls onSelected; the
 * cancel button or cancelling the dialog calls onCancelled. Since selectedId keeps the last
 * reported value, a second show() on the same instance checks that choice.
 */
package vn.dralevia.android.tv.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import tv.calleza.AppConstants;
import tv.belteren.R;

import vn.dralevia.android.tv.common.TvListDatabase;
import vn.dralevia.android.tv.model.TvListWave;

public final class WaveDialog {

    /**
     * onSelected receives a wave's database id, or a row index for rows past the stored waves.
     */
    public static interface WaveSelectionListener {
        public void onSelected(int waveId);
        
        public void onCancelled();
    }

    private final Context context;
    private final int sourceId;
    /**
     * Wave id to check when shown, replaced by each reported selection.
     */
    private int selectedId = 0;
    private int labelsResId = R.array.wave_list_labels; 
    
    private WaveSelectionListener listener;

    public WaveDialog(Context context, int sourceId, int selectedIem) {
        this.context = context;
        this.sourceId = sourceId;
        this.selectedId = selectedIem;
    }

    /**
     * Returns this so the call can be chained before show(); with a null listener, choices are not
     * reported.
     */
    public WaveDialog setListener(WaveSelectionListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        Context context = this.context;
        
        String prefWaves = PreferenceManager.getDefaultSharedPreferences(context).getString("prefKeyListWaveFull", "");
        final String[] labels;
        // A non-empty preference wins; its labels are split on commas with no trimming.
        if(prefWaves != null && prefWaves.length() >0){
        	labels = PreferenceManager.getDefaultSharedPreferences(context).getString("prefKeyListWaveFull","").split(",");
        }else{
        	Resources resources = context.getResources();
            labels = resources.getStringArray(R.array.wave_list_labels);
        }
        
       TvListDatabase tvListDatabase = new TvListDatabase(this.context); 
       final ArrayList<TvListWave> waves = tvListDatabase.loadAll();
        
        // replace labels with the stored waves and map the selected wave id to its position
        int selectedPos = -1;
        // Label i is replaced by wave i, so with 3 stored waves and 5 labels, rows 0 to 2 show the
        // database labels and rows 3 and 4 keep the preference or resource text.
        for(int i=0; i<waves.size(); i++){
        	TvListWave wave = waves.get(i);
        	labels[i] = wave.getLabel();
        	// selectedPos holds the matching row index. If no wave matches, no row is checked.
        	if(selectedId==wave.getId()){
        		selectedPos = i;
        	}
        }

        AppConstants.decodeAreaId(sourceId);
        
        // A custom-layout dialog with no title, sized to its content and drawn over a transparent
        // background.
        final Dialog dialog = new Dialog(this.context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog);
        dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(this.context.getResources().getColor(R.color.transparent)));

        TextView title = (TextView) dialog.findViewById(R.id.tvTitle);
        title.setText(this.context.getString(R.string.main_dlg_title_wave));

        final ListView listView = (ListView) dialog.findViewById(R.id.lstItem);
        ArrayAdapter adapter = new ArrayAdapter(this.context, R.layout.selector_item, labels);
        listView.setAdapter(adapter);
        // The confirm button reads this check back through getCheckedItemPosition.
        if (selectedPos >= 0) {
            listView.setItemChecked(selectedPos, true);
            listView.setSelection(selectedPos);
        }
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // dismiss does not run the cancel listener, so a tap reports onSelected only.
                dialog.dismiss();
                // Reports the tapped wave's database id, or the row position for rows past the
                // stored waves, like the confirm button.
                selectedId = (i < waves.size()) ? waves.get(i).getId() : i;
                
                if (listener != null) {
                    // Any Throwable from the listener is caught so it never reaches the list's
                    // click dispatch.
                    try {
                        listener.onSelected(selectedId);
                    } catch (Throwable e) {
                        // Nothing to do
                    }
                }
            }
        });

        Button btnYes = (Button) dialog.findViewById(R.id.btn_yes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Like a row tap, reports the checked row's wave id; with no row checked, the id
                // it was opened with.
                int checked = listView.getCheckedItemPosition();
                if (checked >= 0) {
                    selectedId = (checked < waves.size()) ? waves.get(checked).getId() : checked;
                }
                
                if (listener != null) {
                    try {
                        listener.onSelected(selectedId);
                    } catch (Throwable e) {
                        // Nothing to do
                    }
                }
            }
        });

        Button btnNo = (Button) dialog.findViewById(R.id.btn_no);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cancel button reports onCancelled once, because dismiss does not run the
                // cancel listener below.
                dialog.dismiss();

                if (listener != null) {
                    try {
                        listener.onCancelled();
                    } catch (Throwable e) {
                        // Nothing to do
                    }
                }
            }
        });

        // Runs when the dialog is cancelled, such as by the back key, not when a button dismisses
        // it.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (listener != null) {
                    try {
                        listener.onCancelled();
                    } catch (Throwable e) {
                        // Nothing to do
                    }
                }
            }
        });

        dialog.show();
    }

}
