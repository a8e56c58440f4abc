package tv.calleza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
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

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.model.MyAreaEntity;

/**
 * The list of the user's my areas ("my schedule") as an Activity: add an area by name, delete the
 * checked ones, open one in MyAreaEditorScreen. The fragment form is AreaEditorFragment, whose
 * static helpers read the list and write the area files for both.
 * <p>
 * The dialog listeners are MyScheduleScreen$5 (delete confirmed), $6 (name width) and $7 (add
 * OK); this class itself declares only named inner classes.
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
	 * Last accepted text of the add dialog and its display width (MyScheduleScreen$6).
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
	 * Runs before the checked areas are deleted (MyScheduleScreen$5): their stored station lists
	 * go with them, so an id used again later starts empty.
	 */
	void removeOldId() {
		AreaEditorFragment.deleteAreaFiles(this, selectedItems);
	}

	/**
	 * Runs after an area was added (MyScheduleScreen$7): the my areas are marked as changed, so the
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
		editText.addTextChangedListener(new MyScheduleScreen$6(this, editText));
		new AlertDialog.Builder(this)
				.setTitle(R.string.my_area_list_add)
				.setView(editText)
				.setPositiveButton(android.R.string.ok, new MyScheduleScreen$7(this, editText, this))
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	void confirmDelete() {
		if (selectedItems.size() == 0) return;
		new AlertDialog.Builder(this)
				.setTitle(R.string.myarea_confirm_delete_item_title)
				.setMessage(getString(R.string.my_area_list_delete_message)
						.replace("#num_check#", String.valueOf(selectedItems.size())))
				.setPositiveButton(android.R.string.yes, new MyScheduleScreen$5(this))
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
