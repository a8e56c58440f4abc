package tv.calleza;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.Arrays;

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.model.MyAreaEntity;

/**
	 * OnClickListener DialogInterface.OnClickListener
	 */
	final class MyScheduleScreen$7 implements
			DialogInterface.OnClickListener {
		final EditText editNameScheduleArea;
		final MyScheduleScreen screen;
		private final MyScheduleScreen screen1;

		MyScheduleScreen$7(MyScheduleScreen screen,
                           EditText editNameScheduleArea,
                           MyScheduleScreen screen1) {
			this.screen = screen;
			this.editNameScheduleArea = editNameScheduleArea;
			this.screen1 = screen1;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			String areaName = editNameScheduleArea.getText().toString();

			// An empty name closes the dialog without adding an area.
			if(areaName == null || areaName.length()<=0)
				return;

			screen1.areaHelper.register(areaName);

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
					screen1.newId = i;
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
			screen1.setAlarmForce();


			// The old task reference is dropped before a new task is created and started.
			if(screen1.refreshTask != null)
			{
				screen1.refreshTask = null;
			}

			screen1.refreshTask = screen.new RefreshTask();
			screen1.refreshTask.refresh();
			screen1.refreshTask.start();
		}

	}
