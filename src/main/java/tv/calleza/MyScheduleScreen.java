package tv.calleza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.ixletec.fragmenttabstudy.tabA.AreaEditorFragment;
import com.ixletec.fragmenttabstudy.tabA.MyAreaEditorFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.belteren.R;

import unnamed.ArrayUtils;
import unnamed.StringJoiner;

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.common.ProgramFormatter;
import vn.dralevia.android.tv.model.MyAreaEntity;

/**
 * The list of the user's my areas ("my schedule") as an Activity: add an area by name, delete the
 * checked ones, open one in MyAreaEditorScreen. The fragment form is AreaEditorFragment, whose
 * static helpers read the list and write the area files for both.
 * <p>
 * The dialog listeners are the nested DeleteAreasListener (delete confirmed), NameWidthWatcher
 * (name width) and AddAreaOkListener (add OK).
 */
public class MyScheduleScreen extends Activity {

	List<MyAreaEntity> areaItems = new ArrayList<MyAreaEntity>();
	/**
	 * Areas whose check box is ticked; they are the ones the delete button removes.
	 */
	List<MyAreaEntity> selectedItems = new ArrayList<MyAreaEntity>();
	ScheduleAdapter adapter;
	ListView listView;
	/**
	 * Last accepted text of the add dialog and its display width (NameWidthWatcher).
	 */
	int lastWidth = 0;
	String lastText = "";
	final AreaHelper areaHelper = new AreaHelper();
	/**
	 * Id given to the area added last: the lowest id from 0 to 9 not in the stored list.
	 */
	int newId = 0;
	RefreshTask refreshTask = null;
	private Button addButton;
	private Button deleteButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_area_list);
		listView = (ListView) findViewById(R.id.lst_my_area);
		addButton = (Button) findViewById(R.id.btn_add_area);
		deleteButton = (Button) findViewById(R.id.btn_delete_area);
		addButton.setOnClickListener(new AddListener());
		deleteButton.setOnClickListener(new DeleteListener());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Names may have changed in MyAreaEditorScreen, so the list is read again each time.
		selectedItems.clear();
		refreshList();
		adapter = new ScheduleAdapter(areaItems, this);
		listView.setAdapter(adapter);
	}

	/**
	 * Rebuilds areaItems from the stored list.
	 */
	void refreshList() {
		areaItems.clear();
		areaItems.addAll(AreaEditorFragment.readMyAreas(this));
	}

	/**
	 * Runs before the checked areas are deleted (DeleteAreasListener): their stored station lists
	 * go with them, so an id used again later starts empty.
	 */
	void removeOldId() {
		AreaEditorFragment.deleteAreaFiles(this, selectedItems);
	}

	/**
	 * Runs after an area was added (AddAreaOkListener): the my areas are marked as changed, so the
	 * tab-B grid reloads when it is shown again.
	 */
	void setAlarmForce() {
		MyAreaEditorFragment.selectionChanged = true;
	}

	void showAddDialog() {
		EditText editText = new EditText(this);
		editText.setSingleLine(true);
		lastText = "";
		lastWidth = 0;
		editText.addTextChangedListener(new NameWidthWatcher(this, editText));
		new AlertDialog.Builder(this)
				.setTitle(R.string.my_area_list_add)
				.setView(editText)
				.setPositiveButton(android.R.string.ok, new AddAreaOkListener(this, editText))
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	void confirmDelete() {
		if (selectedItems.size() == 0) return;
		new AlertDialog.Builder(this)
				.setTitle(R.string.myarea_confirm_delete_item_title)
				.setMessage(getString(R.string.my_area_list_delete_message)
						.replace("#num_check#", String.valueOf(selectedItems.size())))
				.setPositiveButton(android.R.string.yes, new DeleteAreasListener(this))
				.setNegativeButton(android.R.string.no, null)
				.show();
	}

	/**
	 * Opens MyAreaEditorScreen for an area, with the extras MainScreen sends. Areas in the old id
	 * list cannot be edited, as in MainScreen.
	 */
	void openEditor(MyAreaEntity area, int position) {
		String[] oldAreaIds = AppPreferences.getListAreaIdOld(this).split(",");
		if (Arrays.asList(oldAreaIds).contains(String.valueOf(area.getAreaId()))) {
			Toast.makeText(this, getString(R.string.alert_cannot_edit_old), Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, MyAreaEditorScreen.class);
		intent.putExtra("MyAreaEditor.AreaPos", position);
		intent.putExtra("MyAreaEditor.AreaID", area.getAreaId());
		startActivityForResult(intent, 1);
	}

	/**
	 * Writes the file of the area the add dialog is creating, with the typed name.
	 */
	final class AreaHelper {
		void register(String name) {
			AreaEditorFragment.saveNewAreaName(MyScheduleScreen.this, name);
		}
	}

	/**
	 * Reads the list again off the UI thread after an area was added and shows the stored state.
	 * The buttons stay disabled until it is shown.
	 */
	final class RefreshTask extends Thread {
		void refresh() {
			addButton.setEnabled(false);
			deleteButton.setEnabled(false);
		}

		@Override
		public void run() {
			final ArrayList<MyAreaEntity> areas = AreaEditorFragment.readMyAreas(MyScheduleScreen.this);
			runOnUiThread(new Runnable() {
				public void run() {
					addButton.setEnabled(true);
					deleteButton.setEnabled(true);
					// a later add has started its own refresh
					if (refreshTask != RefreshTask.this) return;
					selectedItems.clear();
					areaItems.clear();
					areaItems.addAll(areas);
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	final class AddListener implements View.OnClickListener {
		public void onClick(View view) {
			showAddDialog();
		}
	}

	final class DeleteListener implements View.OnClickListener {
		public void onClick(View view) {
			confirmDelete();
		}
	}

	/**
	 * Confirms deleting the selected areas from the list and from both stored id lists.
	 */
	static final class DeleteAreasListener implements DialogInterface.OnClickListener {
		final MyScheduleScreen screen;
	
		DeleteAreasListener(MyScheduleScreen screen) {
			this.screen = screen;
		}
		@Override
		public final void onClick(DialogInterface dialog, int which) {				

			String listAreasId = AppPreferences.getListAreaId(screen);
			String[] listAreasIdSet =  listAreasId.split(",");
			String listAreaIdOld = AppPreferences.getListAreaIdOld(screen);
			String[] listAreaIdOldSet =  listAreaIdOld.split(",");

			// remove old_id
			screen.removeOldId();

			String[] listAreaIdOldResult = listAreaIdOldSet;
			for(int i=0; i<screen.selectedItems.size();i++) {
				screen.areaItems.remove(screen.selectedItems.get(i));
				listAreasIdSet = ArrayUtils.removeItem(listAreasIdSet, screen.selectedItems.get(i).getAreaId()+"");
				for (int j = 0; j < listAreaIdOldSet.length; j++) {
					if (listAreaIdOldSet[j].equals(screen.selectedItems.get(i).getAreaId()+"")) {
						// Only ids present in the old list are removed. The shrunken array carries
						// into the next selected item.
						listAreaIdOldResult = ArrayUtils.removeItem(listAreaIdOldSet, screen.selectedItems.get(i).getAreaId()+"");
					}
				}
				listAreaIdOldSet = listAreaIdOldResult;
			}
			// An empty result is stored as "" instead of joining an empty array.
			if (listAreaIdOldResult != null && listAreaIdOldResult.length > 0) {
				AppPreferences.setListAreaIdOld(screen, StringJoiner.join(listAreaIdOldResult, ","));
			} else {
				AppPreferences.setListAreaIdOld(screen, "");
			}
			AppPreferences.setListAreaId(screen, StringJoiner.join(listAreasIdSet, ","));
			// Computed after removal but before selectedItems is cleared. For example, 5 areas with 2
			// selected leaves 3 items and stores 3.
			AppPreferences.setMaxMyProgram(screen, screen.areaItems.size());
			screen.selectedItems.clear();
			screen.refreshList();
			screen.adapter = screen.new ScheduleAdapter(screen.areaItems, screen);
			screen.listView.setAdapter(screen.adapter);
		}
	}

	/**
	 * addTextChangedListener
	 */
	static final class NameWidthWatcher implements TextWatcher {

		final EditText editNameScheduleArea;
		final MyScheduleScreen screen;

		NameWidthWatcher(MyScheduleScreen screen,
                           EditText editNameScheduleArea) {
			this.screen = screen;
			this.editNameScheduleArea = editNameScheduleArea;
		}


		@Override
		public final void afterTextChanged(Editable s) {

			String temp = s.toString();

			String tempWith = ProgramFormatter.displayWidth(s.toString())+"";


			if(s != null && s.length() > 0){
				// Text wider than 20 display units is rolled back to the last accepted text.
				if(ProgramFormatter.displayWidth(s.toString())> 20
						&&
				ProgramFormatter.displayWidth(s.toString()) != screen.lastWidth)
				{
					// setText calls this method again with lastText, whose width equals lastWidth,
					// so it is accepted rather than reverted again.
					editNameScheduleArea.setText(screen.lastText);
				}else
				{
					// Remembers the last accepted state for the next rollback.
					screen.lastWidth = ProgramFormatter.displayWidth(s.toString());
					screen.lastText = s.toString();
				}
			}
		}
		@Override
		public final void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}
		@Override
		public final void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
	}

	/**
	 * OnClickListener DialogInterface.OnClickListener
	 */
	static final class AddAreaOkListener implements
			DialogInterface.OnClickListener {
		final EditText editNameScheduleArea;
		final MyScheduleScreen screen;

		AddAreaOkListener(MyScheduleScreen screen,
                           EditText editNameScheduleArea) {
			this.screen = screen;
			this.editNameScheduleArea = editNameScheduleArea;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			String areaName = editNameScheduleArea.getText().toString();

			// An empty name closes the dialog without adding an area.
			if(areaName == null || areaName.length()<=0)
				return;

			screen.areaHelper.register(areaName);

			MyAreaEntity newArea = null;
			// get list area id
			String listAreasId = AppPreferences.getListAreaId(screen);
			String[] listAreasIdSet =  listAreasId.split(",");
			// Picks the lowest id from 0 to 9 not already stored. If all ten are taken, newId
			// keeps its previous value.
			for(int i=0; i<10;i++)
			{
				if(Arrays.asList(listAreasIdSet).contains(String.valueOf(i)) == false)
				{
					screen.newId = i;
					break;
				}
			}

			newArea = new MyAreaEntity(screen.newId,areaName);
			screen.areaItems.add(newArea);
			screen.selectedItems.clear();
			screen.adapter = screen.new ScheduleAdapter(screen.areaItems, screen);
			screen.listView.setAdapter(screen.adapter);

			// get list area id
			String listAreaIdNew = AppPreferences.getListAreaId(screen) + "," + screen.newId;
			AppPreferences.setListAreaId(screen, listAreaIdNew);
			screen.setAlarmForce();


			// The old task reference is dropped before a new task is created and started.
			if(screen.refreshTask != null)
			{
				screen.refreshTask = null;
			}

			screen.refreshTask = screen.new RefreshTask();
			screen.refreshTask.refresh();
			screen.refreshTask.start();
		}

	}

	/**
	 * This screen's rows (AreaEditorFragment's): ticks go to selectedItems, a row opens the editor.
	 */
	final class ScheduleAdapter extends AreaEditorFragment.AreaRowsAdapter {
		ScheduleAdapter(List<MyAreaEntity> areas, MyScheduleScreen screen) {
			super(areas, selectedItems, screen);
		}

		@Override
		protected void open(MyAreaEntity area, int position) {
			openEditor(area, position);
		}
	}
}
