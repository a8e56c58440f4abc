package tv.calleza;

import android.content.DialogInterface;

import unnamed.ArrayUtils;
import unnamed.StringJoiner;

import vn.dralevia.android.tv.common.AppPreferences;

/**
 * Confirms deleting the selected areas from the list and from both stored id lists.
 */
final class MyScheduleScreen$5 implements DialogInterface.OnClickListener {
	final MyScheduleScreen screen;
	
	MyScheduleScreen$5(MyScheduleScreen screen) {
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
