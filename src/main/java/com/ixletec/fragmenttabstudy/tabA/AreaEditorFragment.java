package com.ixletec.fragmenttabstudy.tabA;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixletec.fragmenttabstudy.base.AppMainTabActivity;
import com.ixletec.fragmenttabstudy.base.BaseTabFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.belteren.R;

import unnamed.ArrayUtils;
import unnamed.StringJoiner;

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.common.ConfirmCallback;
import vn.dralevia.android.tv.common.PopupDialogs;
import vn.dralevia.android.tv.common.ProgramFormatter;
import vn.dralevia.android.tv.model.MyAreaEntity;
import vn.dralevia.android.tv.widget.AreaList;
import vn.dralevia.android.tv.widget.AreaStorage;
import vn.dralevia.android.tv.widget.ChannelLabels;

/**
 * The list of the user's my areas ("my bangumi" list): add an area by name, delete the checked
 * ones, open one in the my-area editor. It is pushed from the tab-B grid (layout_my_list), from
 * the settings screen and from the editor's "my bangumi" button. tv.calleza.MyScheduleScreen is
 * the Activity form of the same list and shares the static helpers below.
 * <p>
 * The listeners of the dialogs are the nested DeleteAreasCallback (delete confirmed),
 * NameWidthWatcher (name width), AddAreaOkListener (add OK) and AddAreaCancelListener (add cancel).
 */
public class AreaEditorFragment extends BaseTabFragment {

	/**
	 * Set by RenameOkListener when the editor renamed a my area; the list reloads on resume.
	 */
	public static boolean nameUpdate = false;

	View rootView;
	ListView areaList;
	ArrayList<MyAreaEntity> myAreas = new ArrayList<MyAreaEntity>();
	/**
	 * Areas whose check box is ticked; they are the ones the delete button removes.
	 */
	ArrayList<MyAreaEntity> selectedAreas = new ArrayList<MyAreaEntity>();
	AreaAdapter areaAdapter;
	/**
	 * Last accepted text of the add dialog and its display width (NameWidthWatcher).
	 */
	int lastTextWidth = 0;
	String lastText = "";
	final NameStore nameStore = new NameStore();
	/**
	 * Id given to the area added last: the lowest id from 0 to 9 not in the stored list.
	 */
	int nextAreaId = 0;
	AreaLoadThread loadThread = null;
	/**
	 * Set when a row opened the editor; on the way back the editor's "program list" flag
	 * (returnToProgramGrid) makes this list step back to the grid too.
	 */
	private boolean editorOpened = false;
	private Handler handler;
	private Button addButton;
	private Button deleteButton;

	/**
	 * Reads the user's my areas in the stored order ("prefKeyListAreaId"), each with the name kept
	 * in its myarea_N.dat. On first use the list is seeded with areas 0, 1 and 2, as the other
	 * my-area screens do.
	 */
	public static ArrayList<MyAreaEntity> readMyAreas(Context context) {
		if (AppPreferences.getFirstTimeUseMySchedule(context)) {
			AppPreferences.setMaxMyProgram(context, 3);
			AppPreferences.setListAreaId(context, "0,1,2");
			AppPreferences.setFirstTimeUseMySchedule(context, false);
		}
		ArrayList<MyAreaEntity> areas = new ArrayList<MyAreaEntity>();
		String[] areaIds = AppPreferences.getListAreaId(context).split(",");
		for (int i = 0; i < areaIds.length; i++) {
			try {
				areas.add(new MyAreaEntity(Integer.parseInt(areaIds[i]), ChannelLabels.getChannelName(context, i)));
			} catch (NumberFormatException e) {
				// an empty list splits into one empty id
			} catch (IOException e) {
			}
		}
		return areas;
	}

	/**
	 * Writes the file of the area the add dialog is creating: the lowest id from 0 to 9 that is not
	 * in the stored list (the id AddAreaOkListener here and in MyScheduleScreen then appends), with
	 * the name as its first line and no stations yet. Nothing is written when all ten ids are in use.
	 */
	public static void saveNewAreaName(Context context, String name) {
		List<String> areaIds = Arrays.asList(AppPreferences.getListAreaId(context).split(","));
		for (int i = 0; i < 10; i++) {
			if (!areaIds.contains(String.valueOf(i))) {
				AreaList list = new AreaList();
				list.setName(name);
				try {
					new AreaStorage(context, i).writeAreas(list);
				} catch (IOException e) {
				}
				return;
			}
		}
	}

	/**
	 * Deletes the stored station lists (myarea_N.dat) of the given areas, so an id used again by a
	 * later area starts empty.
	 */
	public static void deleteAreaFiles(Context context, List<MyAreaEntity> areas) {
		File dir = context.getFilesDir();
		for (MyAreaEntity area : areas) {
			new File(dir, "myarea_#id#.dat".replace("#id#", String.valueOf(area.getAreaId()))).delete();
		}
	}

	/**
	 * Runs before the checked areas are deleted (DeleteAreasCallback): the files of the areas that
	 * go are removed. Areas go when all of them are checked (the list is reset to the three
	 * defaults) or when more than three exist.
	 */
	static void reloadAreas(AreaEditorFragment fragment) {
		if ((fragment.selectedAreas.size() == fragment.myAreas.size()) || (fragment.myAreas.size() > 3))
			deleteAreaFiles(fragment.mainActivity, fragment.selectedAreas);
	}

	/**
	 * Runs after an area was added (AddAreaOkListener): like a deletion (DeleteAreasCallback) it
	 * marks the my areas as changed, so the tab-B grid reloads when it is shown again.
	 */
	static void startLoad(AreaEditorFragment fragment) {
		MyAreaEditorFragment.selectionChanged = true;
	}

	/**
	 * Rebuilds myAreas from the stored list.
	 */
	void loadAreas() {
		myAreas.clear();
		myAreas.addAll(readMyAreas(mainActivity));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		// The root view is built once; when the fragment is shown again it is detached from its
		// old parent and reused.
		if (rootView == null) {
			handler = new Handler();
			rootView = inflater.inflate(R.layout.my_area_list, container, false);
			areaList = (ListView) rootView.findViewById(R.id.lst_my_area);
			addButton = (Button) rootView.findViewById(R.id.btn_add_area);
			deleteButton = (Button) rootView.findViewById(R.id.btn_delete_area);
			addButton.setOnClickListener(new AddButtonListener());
			deleteButton.setOnClickListener(new DeleteButtonListener());
			loadAreas();
			areaAdapter = new AreaAdapter(myAreas, mainActivity);
			areaList.setAdapter(areaAdapter);
		} else if (rootView.getParent() != null) {
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The editor's "my bangumi" button (returnToMyAreaList) leads back to this list, which ends it;
		// while it is set the other sub-screens pop themselves on resume.
		AppMainTabActivity.returnToMyAreaList = false;
		// The editor opened from this list left for the program grid below it.
		if (editorOpened) {
			editorOpened = false;
			if (AppMainTabActivity.returnToProgramGrid) {
				AppMainTabActivity.returnToProgramGrid = false;
				mainActivity.onBackPressed();
				return;
			}
		}
		if (nameUpdate) {
			nameUpdate = false;
			selectedAreas.clear();
			loadAreas();
			areaAdapter = new AreaAdapter(myAreas, mainActivity);
			areaList.setAdapter(areaAdapter);
		}
	}

	/**
	 * Opens the editor of an area. The editor belongs to tab B (its "my bangumi" button counts the
	 * tab-B stack), so a list shown on another tab switches to tab B first.
	 */
	void openEditor(MyAreaEntity area, int position) {
		AppMainTabActivity.returnToProgramGrid = false;
		editorOpened = true;
		if (!"tab_b_identifier".equals(mainActivity.getCurrentTabId()))
			mainActivity.selectTab(1);
		mainActivity.showFragment("tab_b_identifier", new MyAreaEditorFragment(area.getAreaId(), position), true, true);
	}

	/**
	 * Shows the add dialog: a name of at most 20 display columns.
	 */
	void showAddDialog() {
		View dialogView = mainActivity.getLayoutInflater().inflate(R.layout.myarea_rename_dialog, null);
		EditText editText = (EditText) dialogView.findViewById(R.id.text1);
		lastText = "";
		lastTextWidth = 0;
		editText.addTextChangedListener(new NameWidthWatcher(this, editText));
		AlertDialog dialog = new AlertDialog.Builder(mainActivity).setView(dialogView).show();
		((Button) dialogView.findViewById(R.id.btn_ok)).setOnClickListener(
				new AddAreaOkListener(this, editText, dialog));
		((Button) dialogView.findViewById(R.id.btn_cancel)).setOnClickListener(
				new AddAreaCancelListener(this, dialog));
	}

	/**
	 * Keeps the name typed in the add dialog: the new area's file is written with it.
	 */
	final class NameStore {
		void saveName(String name) {
			saveNewAreaName(mainActivity, name);
		}
	}

	/**
	 * Reads the list again off the UI thread after an area was added and shows the stored state.
	 * The buttons stay disabled until it is shown.
	 */
	final class AreaLoadThread extends Thread {
		private Context context;

		void prepare() {
			context = mainActivity;
			addButton.setEnabled(false);
			deleteButton.setEnabled(false);
		}

		@Override
		public void run() {
			final ArrayList<MyAreaEntity> areas = readMyAreas(context);
			handler.post(new Runnable() {
				public void run() {
					addButton.setEnabled(true);
					deleteButton.setEnabled(true);
					// a later add has started its own reload
					if (loadThread != AreaLoadThread.this) return;
					selectedAreas.clear();
					myAreas.clear();
					myAreas.addAll(areas);
					areaAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	final class AddButtonListener implements View.OnClickListener {
		public void onClick(View view) {
			showAddDialog();
		}
	}

	final class DeleteButtonListener implements View.OnClickListener {
		public void onClick(View view) {
			if (selectedAreas.size() == 0) return;
			PopupDialogs.showConfirmDialog(mainActivity,
					mainActivity.getString(R.string.myarea_confirm_delete_item_title),
					mainActivity.getString(R.string.my_area_list_delete_message)
							.replace("#num_check#", String.valueOf(selectedAreas.size())),
					Gravity.NO_GRAVITY, new DeleteAreasCallback(AreaEditorFragment.this));
		}
	}

	/**
	 * Confirmation handler for deleting the selected areas.
	 */
	static final class DeleteAreasCallback implements ConfirmCallback
	{
		final AreaEditorFragment fragment;

		DeleteAreasCallback(AreaEditorFragment fragment)
		{
			this.fragment = fragment;
		}

		@Override
		public void onConfirm()
		{
			// When every area is selected, preferences are first reset to the default areas "0,1,2", with
			// 1001 as the last selected id.
			if (fragment.selectedAreas.size() == fragment.myAreas.size())
			{
				AppPreferences.setMaxMyProgram(fragment.mainActivity, 3);
				AppPreferences.setListAreaId(fragment.mainActivity, "0,1,2");
				AppPreferences.setFirstTimeUseMySchedule(fragment.mainActivity, true);
				AppPreferences.setLastSelectedMyBangumiId(fragment.mainActivity, 1001);
			}
			// Both lists are comma-separated id strings. An empty string splits into a one-element array
			// holding "".
			String[] areaIds = AppPreferences.getListAreaId(fragment.mainActivity).split(",");
			String[] oldAreaIds = AppPreferences.getListAreaIdOld(fragment.mainActivity).split(",");
			AreaEditorFragment.reloadAreas(fragment);
			int selectedId = AppPreferences.getLastSelectedMyBangumiId(fragment.mainActivity);
			// Areas are removed only while more than three exist.
			if ((fragment.myAreas != null) && (fragment.myAreas.size() > 3))
			{
				Boolean isSelected = false;
				String[] remainingOldIds = oldAreaIds;
				for (int i = 0; i < fragment.selectedAreas.size(); i++)
				{
					MyAreaEntity entity = (MyAreaEntity) fragment.selectedAreas.get(i);
					fragment.myAreas.remove(entity);
					// Stored selection ids are the area id plus 1001, e.g. area 2 is stored as 1003.
					if (selectedId == entity.getAreaId() + 1001)
						isSelected = true;
					areaIds = ArrayUtils.removeElement(areaIds, "" + entity.getAreaId());
					for (int j = 0; j < oldAreaIds.length; j++)
					{
						if (oldAreaIds[j].equals("" + entity.getAreaId()))
							remainingOldIds = ArrayUtils.removeElement(oldAreaIds, "" + entity.getAreaId());
					}
					oldAreaIds = remainingOldIds;
				}
				if ((remainingOldIds != null) && (remainingOldIds.length > 0))
					AppPreferences.setListAreaIdOld(fragment.mainActivity, StringJoiner.join(remainingOldIds, ","));
				else
					AppPreferences.setListAreaIdOld(fragment.mainActivity, "");
				AppPreferences.setListAreaId(fragment.mainActivity, StringJoiner.join(areaIds, ","));
				// Computed from myAreas after the loop has removed the selected entries, and before the
				// selection is cleared.
				AppPreferences.setMaxMyProgram(fragment.mainActivity, fragment.myAreas.size());
				fragment.selectedAreas.clear();
				fragment.loadAreas();
				fragment.areaAdapter = fragment.new AreaAdapter(fragment.myAreas, fragment.mainActivity);
				fragment.areaList.setAdapter(fragment.areaAdapter);
				// If the deleted areas held the last selected one, the first remaining area becomes the
				// selection.
				if ((fragment.myAreas != null) && (fragment.myAreas.size() > 0) && isSelected)
					AppPreferences.setLastSelectedMyBangumiId(fragment.mainActivity, ((MyAreaEntity) fragment.myAreas.get(0)).getAreaId() + 1001);
			}
			// The flag is set and the list rebuilt whether or not anything was removed.
			MyAreaEditorFragment.selectionChanged = true;
			fragment.loadAreas();
			fragment.areaAdapter = fragment.new AreaAdapter(fragment.myAreas, fragment.mainActivity);
			fragment.areaList.setAdapter(fragment.areaAdapter);
		}

		@Override
		public void onCancel()
		{
		}
	}

	/**
	 * Keeps the area name within a display width of 20.
	 */
	static final class NameWidthWatcher
		implements TextWatcher
	{
		final AreaEditorFragment fragment;
		final EditText text;

		NameWidthWatcher(AreaEditorFragment fragment, EditText text)
		{
			this.fragment = fragment;
			this.text = text;
		}

		@Override
		public void afterTextChanged(Editable editable)
		{
			editable.toString();
			new StringBuilder().append(ProgramFormatter.displayWidth(editable.toString()));
			if ((editable != null) && (editable.length() > 0))
			{
				// revert to the last accepted text once the display width exceeds 20
				if ((ProgramFormatter.displayWidth(editable.toString()) > 20) && (ProgramFormatter.displayWidth(editable.toString()) != fragment.lastTextWidth))
				{
					// setText runs this watcher again. The restored text passes the check, so it is recorded
					// and the watcher does not loop.
					this.text.setText(fragment.lastText);
				}
				else
				{
					// Only accepted text is recorded as the fallback.
					fragment.lastTextWidth = ProgramFormatter.displayWidth(editable.toString());
					fragment.lastText = editable.toString();
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence sequence, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence sequence, int start, int before, int count)
		{
		}
	}

	/**
	 * OK button of the add-area dialog. An empty name only closes the dialog.
	 */
	static final class AddAreaOkListener
		implements View.OnClickListener
	{
		final AreaEditorFragment fragment;
		final EditText text;
		final AlertDialog dialog;

		AddAreaOkListener(AreaEditorFragment fragment, EditText text, AlertDialog dialog)
		{
			this.fragment = fragment;
			this.text = text;
			this.dialog = dialog;
		}

		@Override
		public void onClick(View view)
		{
			String name = this.text.getText().toString();
			if ((name != null) && (name.length() > 0))
			{
				fragment.nameStore.saveName(name);
				String[] areaIds = AppPreferences.getListAreaId(fragment.mainActivity).split(",");
				// pick the first area id below 10 that is not in use yet
				for (int i = 0; i < 10; i++)
				{
					// If ids 0 to 9 are all in use, nextAreaId keeps its previous value.
					if (!Arrays.asList(areaIds).contains(String.valueOf(i)))
					{
						fragment.nextAreaId = i;
						break;
					}
				}
				fragment.myAreas.add(new MyAreaEntity(fragment.nextAreaId, name));
				fragment.selectedAreas.clear();
				fragment.areaAdapter = fragment.new AreaAdapter(fragment.myAreas, fragment.mainActivity);
				fragment.areaList.setAdapter(fragment.areaAdapter);
				// The new id is appended to the stored list, e.g. "0,1,2" becomes "0,1,2,3".
				String listAreaId = AppPreferences.getListAreaId(fragment.mainActivity) + "," + fragment.nextAreaId;
				AppPreferences.setListAreaId(fragment.mainActivity, listAreaId);
				AreaEditorFragment.startLoad(fragment);
				if (fragment.loadThread != null)
					fragment.loadThread = null;
				// A new load thread replaces the previous reference. The old thread is not stopped here.
				fragment.loadThread = fragment.new AreaLoadThread();
				fragment.loadThread.prepare();
				fragment.loadThread.start();
			}
			this.dialog.dismiss();
		}
	}

	/**
	 * Cancel button of the add-area dialog. It closes the dialog without saving.
	 */
	static final class AddAreaCancelListener
		implements View.OnClickListener
	{
		final AreaEditorFragment fragment;
		final AlertDialog dialog;

		AddAreaCancelListener(AreaEditorFragment fragment, AlertDialog dialog)
		{
			this.fragment = fragment;
			this.dialog = dialog;
		}

		@Override
		public void onClick(View view)
		{
			this.dialog.dismiss();
		}
	}

	/**
	 * Rows of my_area_list_item: a check box that ticks the area in the given selection, and the
	 * area name; a tap on the row opens the area. MyScheduleScreen's list shows the same rows.
	 */
	public abstract static class AreaRowsAdapter extends BaseAdapter {
		private final List<MyAreaEntity> areas;
		private final List<MyAreaEntity> selected;
		private final LayoutInflater inflater;

		protected AreaRowsAdapter(List<MyAreaEntity> areas, List<MyAreaEntity> selected, Context context) {
			this.areas = areas;
			this.selected = selected;
			this.inflater = LayoutInflater.from(context);
		}

		/** Opens the area of the tapped row. */
		protected abstract void open(MyAreaEntity area, int position);

		public int getCount() {
			return areas.size();
		}

		public Object getItem(int position) {
			return areas.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = inflater.inflate(R.layout.my_area_list_item, parent, false);
			MyAreaEntity area = areas.get(position);
			((TextView) convertView.findViewById(R.id.area_name)).setText(area.getAreaName());
			CheckBox check = (CheckBox) convertView.findViewById(R.id.area_check);
			check.setChecked(selected.contains(area));
			check.setOnClickListener(new CheckListener(area));
			convertView.setOnClickListener(new OpenListener(area, position));
			return convertView;
		}

		/**
		 * Ticks or unticks an area for deletion.
		 */
		final class CheckListener implements View.OnClickListener {
			private final MyAreaEntity area;

			CheckListener(MyAreaEntity area) {
				this.area = area;
			}

			public void onClick(View view) {
				if (((CheckBox) view).isChecked()) {
					if (!selected.contains(area)) selected.add(area);
				} else {
					selected.remove(area);
				}
			}
		}

		final class OpenListener implements View.OnClickListener {
			private final MyAreaEntity area;
			private final int position;

			OpenListener(MyAreaEntity area, int position) {
				this.area = area;
				this.position = position;
			}

			public void onClick(View view) {
				open(area, position);
			}
		}
	}

	/**
	 * This list's rows: ticks go to selectedAreas, a row opens the editor.
	 */
	final class AreaAdapter extends AreaRowsAdapter {
		AreaAdapter(List<MyAreaEntity> areas, Context context) {
			super(areas, selectedAreas, context);
		}

		@Override
		protected void open(MyAreaEntity area, int position) {
			openEditor(area, position);
		}
	}
}
