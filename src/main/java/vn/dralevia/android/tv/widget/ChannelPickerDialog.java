/*
 * Builds and shows a single-choice list dialog whose rows are stored area labels, saved waves, or
 * both, and reports the pick to a WaveSelectionListener as an integer code. The constructor
 * records the mode and loads the area count and wave list into static fields, so every instance
 * shares them and the most recently built picker decides how codes are mapped. showDialog turns
 * the incoming code into a row index with toPosition and fills the labels. A row tap or the yes
 * button maps the row back with toCode and calls onSelect, while the no button and cancelling call
 * onConfirm.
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

public final class ChannelPickerDialog {
	
	private final Context context;
	/**
	 * Number of stored area ids. In mode 4 the first stationCount rows are areas and the rest are
	 * waves. Static, so it holds the value from the latest constructor call.
	 */
	public static int stationCount = 3;
	// 1 and 4 list the stored areas, 0 and 4 list the waves
	public static int mode = 0;
	/**
	 * Waves loaded from TvListDatabase by the latest constructor. toCode and toPosition index into
	 * it by row minus stationCount.
	 */
	static ArrayList<TvListWave> waves = new ArrayList<TvListWave>();
	/**
	 * Code passed in by the caller. showDialog converts it to the row that starts checked.
	 */
	private	int selectedValue = 0;

	/**
	 * Called from the dialog's click and cancel handlers; anything an implementation throws is
	 * caught and dropped there.
	 */
	public interface WaveSelectionListener {
		void onConfirm();
		void onSelect(int code);
	}
	
	/**
	 * Last code produced by toCode, refreshed when the dialog opens and on each pick.
	 */
	private int selectedPosition = 0;

	// Maps a list position to the selection code for the current mode
	private int toCode(int pos){
		// Mode 0 codes are row plus one, so row 2 gives 3. Mode 1 codes are the stored area id
		// plus 1001, so with stored ids "0,1,2" row 1 gives 1002. Other modes return encodeAreaId
		// of the stored id for area rows and the wave's own id for wave rows. -1 is returned when
		// no branch sets a value.
		int rs = -1;
		if(mode == 0){
			rs = pos+1;
		} else {
			if(mode == 1){
				String stringValues[] = AppPreferences.getListAreaId(context).split(",");
				if(stringValues!=null){
					int id = Integer.parseInt(stringValues[pos]);
					rs = id + 1001;
				}
			} else if(pos < stationCount){
				String stringValues[] = AppPreferences.getListAreaId(context).split(",");
				if(stringValues!=null){
					int id = Integer.parseInt(stringValues[pos]);
					rs = AppConstants.encodeAreaId(id);
				}
			} else {
				if(waves!=null){					
					// Rows of 100 or more are returned unchanged instead of being looked up in
					// waves.
					if(pos<100){
						rs = waves.get(pos-stationCount).getId();
					} else {
						rs = pos;
					}
				}
			}
		}
		return rs;
	}
	
	// Maps a selection code back to its list position
	private static int toPosition(int code, Context context){
		// Inverse of toCode. Zero always maps to row 0. In mode 1, codes of 1001 or more are
		// searched for in the stored id list and give the index of the match; when nothing
		// matches, the code falls through to decodeAreaId.
		int rs = -1;
		if(code == 0){
			return 0;
		}
		if(code >= 1001 && mode == 1){
			String stringValues[] = AppPreferences.getListAreaId(context).split(",");
			if(stringValues!=null){
				for(int i=0; i<stringValues.length; i++){
					if(code - 1001 == Integer.parseInt(stringValues[i])){
						rs = i;
						return rs;
					}
				}
			}
		}
		rs = AppConstants.decodeAreaId(code);
		// When decodeAreaId gives -1, or 100 and above, mode 4 searches waves for a matching id
		// and offsets the index by stationCount, returning -1 when there is none. Every other mode
		// undoes the plus one, so mode 0 code 3 gives row 2.
		if(rs==-1 || rs>=100){
			if(mode == 4){
				if(code >= 100){
					for(int i=0; i<waves.size(); i++){
						if(code == waves.get(i).getId()){
							rs = i;
							return rs + stationCount;
						}
					}
				}
				rs = -1;
			} else {
				rs = code-1;
			}
		}
		return rs;
	}
	
	/**
	 * Loads every wave from the database on each call. Codes of 1001 and up name an area (1003
	 * gives area 2). Codes from 100 to 1000 are wave indexes offset by 100 (105 gives wave 5).
	 * Smaller codes are wave indexes as they stand.
	 */
	public static String getLabel2(Context context, int ii) throws IOException, ArrayIndexOutOfBoundsException {
		context.getResources().getStringArray(R.array.area_labels);
		TvListDatabase db = new TvListDatabase(context);
		ArrayList<TvListWave> waves = db.loadAll();
		if(ii>=1001){
			return getLabelOrDefault(context, ii-1001);
		} else	if(ii >= 100){
			return waves.get(ii-100).getLabel();
		} else {
			return waves.get(ii).getLabel();
		}
	}
	
	/**
	 * Prefers the name saved in AreaStorage and uses the AppConstants default for that area number
	 * only when none is saved.
	 */
	public static String getLabelOrDefault(Context context, int areaNum) throws IOException{
		String areaName = AreaStorage.loadAreaName(context, areaNum);
		if(areaName == null){
			return AppConstants.getAreaDefaultName(context, areaNum);
		}
		return areaName;
	}
	
	// Constructor
	public ChannelPickerDialog(Context context, int selectedValue, String title, int mode) {
		this.context = context;
		this.selectedValue = selectedValue;
		this.title = title;
		
		// Splitting an empty stored string still yields one element, so this count is never below
		// 1.
		stationCount = AppPreferences.getListAreaId(context).split(",").length;
				
		// Assigns the static mode through the instance, which changes it for all pickers.
		this.mode = mode;
				
		TvListDatabase db = new TvListDatabase(this.context);
		this.waves = db.loadAll();
	}

	/**
	 * Field initializers run before the constructor body, so this empty default is always replaced
	 * by the constructor's title.
	 */
	private String title = "";
	private WaveSelectionListener listener;

	/**
	 * Returns this so the call can be chained before showDialog.
	 */
	public final ChannelPickerDialog setListener(WaveSelectionListener listener) {
		this.listener = listener;
		return this;
	}

	public final void showDialog() throws IOException {
		AppPreferences.getMaxMyProgram(context);
		this.context.getResources().getStringArray(R.array.area_labels);	
		ArrayList<String> labels = new ArrayList<String>();
		
		// Area rows are added first so that wave rows start at index stationCount, as toCode
		// expects in mode 4.
		if(mode == 4 || mode == 1){
			// On first use the stored list is reset to areas 0, 1 and 2 with a limit of 3. Default
			// labels are then built for area numbers 0 up to stationCount minus one, a count taken
			// in the constructor.
			if(AppPreferences.getFirstTimeUseMySchedule(context)){
	            AppPreferences.setMaxMyProgram(context, 3);
	            AppPreferences.setListAreaId(context, "0,1,2");
	            AppPreferences.setFirstTimeUseMySchedule(context, false);
	            for (int i = 0; i < stationCount; i++)
	            {
	                String label = getLabelOrDefault(context, i);
	                if (label != null && label.length() > 0)
	                {
	                    labels.add(label);
	                }
	            }
			} else {
				// A stored id that fails to parse, or a label load that throws, stops the loop.
				// Labels added before it are kept and the dialog still opens. Null or empty labels
				// are skipped.
				try{
				    String stringValues[] = AppPreferences.getListAreaId(context).split(",");
				    if(stringValues != null)
				    for(int i=0; i<stringValues.length; i++) {
				        String label = getLabelOrDefault(context, Integer.parseInt(stringValues[i]));
				        if(label!=null && label.length()>0){
				        	labels.add(label);
				        }
				    }
				}catch(Exception ex){
				    ex.printStackTrace();
				}
			}
		}		
		if(mode == 4 || mode == 0){
			// Reloads waves into a local list, so the labels reflect the database at this moment
			// rather than the static copy.
			TvListDatabase db = new TvListDatabase(this.context);
			ArrayList<TvListWave> waves = db.loadAll();
			for (TvListWave wave: waves) {
				labels.add(wave.getFull_label());
			}
		}
		
		// Round trip through toPosition and toCode, so selectedPosition holds the code for the row
		// that starts checked.
		int selectedIndex = toPosition(selectedValue, context);
		
		selectedPosition = toCode(selectedIndex);	
		
		final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog);
        // Wraps the window to its content and gives it a transparent background, so the custom
        // layout draws its own frame.
        dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparent)));

        // set the custom dialog components
        ((TextView)dialog.findViewById(R.id.tvTitle)).setText(title);

        ListView listView = (ListView)dialog.findViewById(R.id.lstItem);        
        listView.setAdapter(new ArrayAdapter(context, R.layout.selector_item, labels));
        listView.setItemChecked(selectedIndex, true);
        listView.setSelection(selectedIndex);

        /** When Click item */
        final ChannelPickerDialog picker = this;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            	// A row tap both picks and closes: the tapped row becomes a code and goes to
            	// onSelect.
            	dialog.dismiss();
            	picker.selectedPosition = picker.toCode(position);
            	if (picker.listener != null) {
                    try {
						picker.listener.onSelect(picker.selectedPosition);
					} catch (Throwable e) {
					}
                }
            }
        });

        /** when press yes */
        Button dialogButton = (Button)dialog.findViewById(R.id.btn_yes);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                dialog.dismiss();
            	// Uses the checked row, which stays the initial row unless the user changed it.
            	// ListView gives -1 when no row is checked or single choice is not enabled.
            	picker.selectedPosition = picker.toCode(listView.getCheckedItemPosition());
            	if (picker.listener != null) {
                    try {
						picker.listener.onSelect(picker.selectedPosition);
					} catch (Throwable e) {
					}
                }
            }
        });

        dialogButton = (Button)dialog.findViewById(R.id.btn_no);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // dismiss does not fire the cancel listener, so the no button calls onConfirm
                // itself.
                dialog.dismiss();
                if (picker.listener != null) {
                    try {
						picker.listener.onConfirm();
					} catch (Throwable e) {
					}
                }
            }
        });

        // The back key or an outside tap cancels the dialog and reports onConfirm, the same as the
        // no button.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public final void onCancel(DialogInterface arg0) {
            	if (picker.listener != null) {
                    try {
						picker.listener.onConfirm();
					} catch (Throwable e) {
					}
                }
            }
        });
        dialog.show();
		}
	}
