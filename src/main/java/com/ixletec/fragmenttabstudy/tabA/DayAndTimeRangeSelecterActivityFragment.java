/*
 * Shows up to three day-and-time ranges, numbered 1 to 3, each as a row with a time label and a
 * day label, and edits one at a time through DayAndTimeRangePickerDialog. onActivityCreated binds
 * the views, loads every stored entity from AlarmTimeDatabase into entries, fills dayLabels and
 * paints the rows. A row click records its number in selectedOrder and opens the picker seeded
 * from the matching entity. The picker calls back onTimeRangeSet or onReset, which write an entity
 * for selectedOrder and reload entries. selectedOrder is kept in the saved state, and a picker
 * still showing under its tag is given this fragment again as its listener.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import tv.belteren.R;

import unnamed.DayAndTimeRangePickerDialog;

import com.ixletec.fragmenttabstudy.base.BaseTabFragment;

import vn.dralevia.android.tv.common.AlarmTimeDatabase;
import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.model.DayAndTimeRangeEntity;

public class DayAndTimeRangeSelecterActivityFragment extends BaseTabFragment implements DayAndTimeRangePickerDialog.DayAndTimeRangeListener {

	RelativeLayout layoutTime1;
	RelativeLayout layoutTime2;
	RelativeLayout layoutTime3;
	private TextView textTime1;
	private TextView textTime2;
	private TextView textTime3;
	private TextView textDay1;
	private TextView textDay2;
	private TextView textDay3;

	/**
	 * Opened in onActivityCreated; every write and every reload of entries goes through it.
	 */
	private vn.dralevia.android.tv.common.AlarmTimeDatabase rangeStore;

	/**
	 * Day names from R.array.day_of_week_labels. A day id is used as an index into this list, so
	 * stored ids must lie in 0..size-1.
	 */
	private ArrayList<String> dayLabels = new ArrayList<String>();

	/**
	 * Day ids of the range being edited. Each row click replaces them with the stored ones, and a
	 * successful picker result replaces them again.
	 */
	private ArrayList<Integer> selectedDays = new ArrayList<Integer>();
	/**
	 * Row (1, 2 or 3) that the open picker edits. The callbacks use it to choose which entity to
	 * write and which labels to reset. Starts at 1.
	 */
	private int selectedOrder = 1;
	/**
	 * Cache of all stored entities, replaced by a fresh loadAll after each write.
	 */
	ArrayList<DayAndTimeRangeEntity> entries = new ArrayList<DayAndTimeRangeEntity>();

	/**
	 * Left-pads single digits for display: 7 becomes "07", while 12 stays "12".
	 */
	private static String padTwo(int value) {
		String string = String.valueOf(value);
		if (value < 10) {
			string = "0" + value;
		}
		return string;
	}

	/**
	 * Maps day ids to their labels and joins them with commas. For example, ids [1, 3] give label
	 * 1, a comma, then label 3. A null or empty list gives "".
	 */
	private String joinDayLabels(ArrayList<Integer> daysList) {
		StringBuffer stringBuffer = new StringBuffer();
		if (daysList == null || daysList.size() <= 0)
			return "" + stringBuffer.toString();
		for (int i = 0; i < daysList.size(); i++) {
			// The separator goes only before the second and later labels, so there is never a
			// trailing comma.
			if (i > 0) {
				stringBuffer.append(",");
			}
			stringBuffer.append(dayLabels.get(daysList.get(i)));
		}
		return "" + stringBuffer.toString();
	}

	/**
	 * Repaints all three rows from entries. Each row's time first gets the default text. Then
	 * every entity with that order whose start time is non-empty, or that is all-day, overwrites
	 * the time and day labels. If two entities share an order, the later one in the list wins.
	 */
	private void updateSummaries() {
		String sday = "";

		textTime1.setText(getString(R.string.setting_time_not_notif_default));
		if (entries != null && entries.size() > 0) {
			for (DayAndTimeRangeEntity entity : entries) {
				if (entity.getOrder() == 1) {
					// onReset writes "" as the start time. Such a cleared entity leaves the
					// default text in place unless it is flagged all-day.
					if (!"".equals(entity.getStarTime()) || entity.getAllDay()) {
						String time = "";
						String starTime = entity.getStarTime();
						String endTime = entity.getEndTime();
						String repeat = entity.getRepeat();
						sday = joinDayLabels(AppPreferences.parseIdList(repeat));
						// For example, start "08:00" and end "17:30" show as "08:00 - 17:30". An
						// all-day entity shows the all_day string instead.
						time = starTime + " - " + endTime;
						if (entity.getAllDay()) {
							time = getString(R.string.all_day);
						}
						textTime1.setText(time);
						textDay1.setText(sday);
					}
				}
			}
		}
		// Same steps as row 1, for entities with order 2.
		textTime2.setText(getString(R.string.setting_time_not_notif_default));
		if (entries != null && entries.size() > 0) {
			for (DayAndTimeRangeEntity entity : entries) {
				if (entity.getOrder() == 2) {
					if (!"".equals(entity.getStarTime()) || entity.getAllDay()) {
						String time = "";
						String starTime = entity.getStarTime();
						String endTime = entity.getEndTime();
						String repeat = entity.getRepeat();
						sday = joinDayLabels(AppPreferences.parseIdList(repeat));
						time = starTime + " - " + endTime;
						if (entity.getAllDay()) {
							time = getString(R.string.all_day);
						}
						textTime2.setText(time);
						textDay2.setText(sday);
					}
				}
			}
		}

		// Same steps as row 1, for entities with order 3.
		textTime3.setText(getString(R.string.setting_time_not_notif_default));
		if (entries != null && entries.size() > 0) {
			for (DayAndTimeRangeEntity entity : entries) {
				if (entity.getOrder() == 3) {
					if (!"".equals(entity.getStarTime()) || entity.getAllDay()) {
						String time = "";
						String starTime = entity.getStarTime();
						String endTime = entity.getEndTime();
						String repeat = entity.getRepeat();
						sday = joinDayLabels(AppPreferences.parseIdList(repeat));
						time = starTime + " - " + endTime;
						if (entity.getAllDay()) {
							time = getString(R.string.all_day);
						}
						textTime3.setText(time);
						textDay3.setText(sday);
					}
				}
			}
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		layoutTime1 = (RelativeLayout) getActivity().findViewById(R.id.layout_time_1);
		layoutTime2 = (RelativeLayout) getActivity().findViewById(R.id.layout_time_2);
		layoutTime3 = (RelativeLayout) getActivity().findViewById(R.id.layout_time_3);
		textTime1 = (TextView) getActivity().findViewById(R.id.tv_time_1);
		textTime2 = (TextView) getActivity().findViewById(R.id.tv_time_2);
		textTime3 = (TextView) getActivity().findViewById(R.id.tv_time_3);

		textDay1 = (TextView) getActivity().findViewById(R.id.tv_day_1);
		textDay2 = (TextView) getActivity().findViewById(R.id.tv_day_2);
		textDay3 = (TextView) getActivity().findViewById(R.id.tv_day_3);

		// Entries must be loaded before updateSummaries and before any row click, since both read
		// them.
		rangeStore = new AlarmTimeDatabase(getActivity());
		entries = rangeStore.loadAll();

		// dayLabels is filled before updateSummaries runs, because joinDayLabels indexes into it.
		String[] dayLabels_ = getActivity().getResources().getStringArray(R.array.day_of_week_labels);
		for (int i = 0; i < dayLabels_.length; i++) {
			dayLabels.add(dayLabels_[i]);
		}

		updateSummaries();

		// After recreation, restore the row being edited and hand the picker found by its tag this
		// fragment as listener, so its result reaches this instance and is written for the right
		// row.
		if (savedInstanceState != null) {
			selectedOrder = savedInstanceState.getInt("selectedOrder", selectedOrder);
			final DayAndTimeRangePickerDialog picker = (DayAndTimeRangePickerDialog) mainActivity
					.getSupportFragmentManager()
					.findFragmentByTag("dayandtimerangepicker");
			if (picker != null) {
				picker.setListener(this);
			}
		}

		layoutTime1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Disables the row for 500 ms and re-enables it from a posted Runnable. A disabled
				// view receives no clicks, so a fast second tap cannot open a second picker.
				layoutTime1.setEnabled(false);
				final Handler handler = new Handler();
				final Runnable runnable = new Runnable() {
					@Override
					public void run() {
						layoutTime1.setEnabled(true);
					}
				};
				handler.postDelayed(runnable, 500);

				selectedOrder = 1;
				// Set to true once a stored entity for this row is found. If none is found, a
				// blank picker opens below.
				boolean veridNull = false;
				if (entries != null && entries.size() > 0) {
					for (DayAndTimeRangeEntity entry : entries) {
						if (entry.getOrder() == selectedOrder) {
							veridNull = true;
							// parseIdList turns the stored repeat string into the day ids handed
							// to the picker.
							selectedDays = AppPreferences.parseIdList(entry.getRepeat());
							// The value -1 means no time is known. It is passed as-is for all-day
							// entities and for blank time strings.
							int startHour = -1;
							int startMinute = -1;
							int endHour = -1;
							int endMinute = -1;
							if (!entry.getAllDay()) {
								String starTime = entry.getStarTime();
								String endTime = entry.getEndTime();

								if (starTime != null && starTime.length() > 0) {
									// Expects the "HH:mm" form written by onTimeRangeSet. For
									// example, "08:30" gives hour 8 and minute 30, because
									// Integer.valueOf reads "08" as 8.
									String[] temp = starTime.split(":");
									startHour = Integer.valueOf(temp[0]);
									startMinute = Integer.valueOf(temp[1]);
								}

								if (endTime != null && endTime.length() > 0) {
									String[] temp = endTime.split(":");
									endHour = Integer.valueOf(temp[0]);
									endMinute = Integer.valueOf(temp[1]);
								}
							}

							DayAndTimeRangePickerDialog.newInstance(
									DayAndTimeRangeSelecterActivityFragment.this,
									startHour, startMinute, endHour, endMinute,
									dayLabels, selectedDays, entry.getAllDay()).show(
									mainActivity.getSupportFragmentManager(), "dayandtimerangepicker");

							// Only the first matching entity opens a picker.
							break;
						}
					}
				}

				// No stored entity for this row, so the picker opens with -1 times, an empty day
				// list and all-day off.
				if (!veridNull) {
					selectedDays = new ArrayList<Integer>();
					DayAndTimeRangePickerDialog.newInstance(
							DayAndTimeRangeSelecterActivityFragment.this, -1, -1, -1, -1,
							dayLabels,
							selectedDays, false).show(mainActivity.getSupportFragmentManager(),

							"dayandtimerangepicker");
				}
			}
		});

		// Same flow as row 1, with selectedOrder 2.
		layoutTime2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				layoutTime2.setEnabled(false);
				final Handler handler = new Handler();
				final Runnable runnable = new Runnable() {
					@Override
					public void run() {
						layoutTime2.setEnabled(true);
					}
				};
				handler.postDelayed(runnable, 500);
				selectedOrder = 2;
				boolean veridNull = false;
				if (entries != null && entries.size() > 0) {
					for (DayAndTimeRangeEntity entry : entries) {
						if (entry.getOrder() == selectedOrder) {
							veridNull = true;
							selectedDays = AppPreferences.parseIdList(entry.getRepeat());
							int startHour = -1;
							int startMinute = -1;
							int endHour = -1;
							int endMinute = -1;
							if (!entry.getAllDay()) {
								String starTime = entry.getStarTime();
								String endTime = entry.getEndTime();

								if (starTime != null && starTime.length() > 0) {
									String[] temp = starTime.split(":");
									startHour = Integer.valueOf(temp[0]);
									startMinute = Integer.valueOf(temp[1]);
								}

								if (endTime != null && endTime.length() > 0) {
									String[] temp = endTime.split(":");
									endHour = Integer.valueOf(temp[0]);
									endMinute = Integer.valueOf(temp[1]);
								}
							}

							DayAndTimeRangePickerDialog.newInstance(
									DayAndTimeRangeSelecterActivityFragment.this,
									startHour, startMinute, endHour, endMinute,
									dayLabels, selectedDays, entry.getAllDay()).show(
									mainActivity.getSupportFragmentManager(),
									"dayandtimerangepicker");
							break;
						}
					}
				}

				if (!veridNull) {
					selectedDays = new ArrayList<Integer>();
					DayAndTimeRangePickerDialog.newInstance(
							DayAndTimeRangeSelecterActivityFragment.this, -1, -1, -1, -1,
							dayLabels,
							selectedDays, false).show(
							mainActivity.getSupportFragmentManager(),
							"dayandtimerangepicker");
				}

			}
		});

		// Same flow as row 1, with selectedOrder 3.
		layoutTime3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				layoutTime3.setEnabled(false);

				final Handler handler = new Handler();
				final Runnable runnable = new Runnable() {
					@Override
					public void run() {
						layoutTime3.setEnabled(true);
					}
				};
				handler.postDelayed(runnable, 500);

				selectedOrder = 3;
				boolean veridNull = false;
				if (entries != null && entries.size() > 0) {
					for (DayAndTimeRangeEntity entry : entries) {
						if (entry.getOrder() == selectedOrder) {
							veridNull = true;
							selectedDays = AppPreferences.parseIdList(entry.getRepeat());
							int startHour = -1;
							int startMinute = -1;
							int endHour = -1;
							int endMinute = -1;
							if (!entry.getAllDay()) {
								String starTime = entry.getStarTime();
								String endTime = entry.getEndTime();

								if (starTime != null && starTime.length() > 0) {
									String[] temp = starTime.split(":");
									startHour = Integer.valueOf(temp[0]);
									startMinute = Integer.valueOf(temp[1]);
								}

								if (endTime != null && endTime.length() > 0) {
									String[] temp = endTime.split(":");
									endHour = Integer.valueOf(temp[0]);
									endMinute = Integer.valueOf(temp[1]);
								}
							}

							DayAndTimeRangePickerDialog.newInstance(
									DayAndTimeRangeSelecterActivityFragment.this,
									startHour, startMinute, endHour, endMinute,
									dayLabels, selectedDays, entry.getAllDay()).show(
									mainActivity.getSupportFragmentManager(),
									"dayandtimerangepicker");

							break;
						}
					}
				}

				if (!veridNull) {
					selectedDays = new ArrayList<Integer>();
					DayAndTimeRangePickerDialog.newInstance(
							DayAndTimeRangeSelecterActivityFragment.this, -1, -1, -1, -1,
							dayLabels,
							selectedDays, false).show(
							mainActivity.getSupportFragmentManager(),
							"dayandtimerangepicker");
				}
			}
		});

	}

	/**
	 * Unless the range is all-day, it is rejected with a toast and nothing is stored in three
	 * cases: the start hour is after the end hour, no day is chosen, or the hours are equal and
	 * the start minute is later. For example, 09:10 to 09:05 is rejected, while 09:05 to 09:05 is
	 * accepted. All-day results skip these checks.
	 */
	@Override
	public void onTimeRangeSet(int startHour, int startMinute, int endHour, int endMinute,
			ArrayList<Integer> days, final Boolean isAllDay) {

		if (!isAllDay) {
			if (startHour > endHour || days == null || days.size() == 0) {
				Toast.makeText(getActivity(),
						getString(R.string.setting_time_not_notif_invalid),
						Toast.LENGTH_LONG).show();
				return;
			}

			if (startHour == endHour)

			{
				if (startMinute > endMinute) {
					Toast.makeText(getActivity(),
							getString(R.string.setting_time_not_notif_invalid),
							Toast.LENGTH_LONG).show();
					return;
				}
			}
		}

		// Times are saved as "HH:mm", so 8 and 5 give "08:05". The days go through toCsvIds into
		// the repeat field. For all-day ranges both time strings are blanked, and readers rely on
		// getAllDay instead.
		selectedDays = days;
		String starttimeString = padTwo(startHour) + ":" + padTwo(startMinute);
		String endtimeString = padTwo(endHour) + ":" + padTwo(endMinute);
		String showDayText = joinDayLabels(days);
		String saveString = AppPreferences.toCsvIds(days);
		if (isAllDay) {
			starttimeString = "";
			endtimeString = "";
		}

		DayAndTimeRangeEntity entity = new DayAndTimeRangeEntity(selectedOrder, starttimeString,
				endtimeString, isAllDay, saveString);
		// Reloading after the insert lets updateSummaries and the next row click see the new
		// value.
		rangeStore.insert(entity);
		entries = rangeStore.loadAll();
		updateSummaries();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back under the same key in onActivityCreated.
		outState.putInt("selectedOrder", selectedOrder);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container.
		return inflater.inflate(R.layout.fragment_day_and_time_range_selecter, container, false);
	}

	/**
	 * Puts the edited row's labels back to default and writes an entity with blank times, all-day
	 * off and an empty repeat string. updateSummaries later shows such an entity as the default
	 * text.
	 */
	@Override
	public void onReset() {
		// A selectedOrder outside 1..3 changes no label but still writes an entity for that order.
		switch (selectedOrder) {
			case 1:
				textTime1.setText(getString(R.string.setting_time_not_notif_default));
				textDay1.setText("");
				break;
			case 2:
				textTime2.setText(getString(R.string.setting_time_not_notif_default));
				textDay2.setText("");
				break;
			case 3:
				textTime3.setText(getString(R.string.setting_time_not_notif_default));
				textDay3.setText("");
				break;
		}

		DayAndTimeRangeEntity entity = new DayAndTimeRangeEntity(selectedOrder, "", "", false, "");
		rangeStore.insert(entity);
		entries = rangeStore.loadAll();
	}
}
