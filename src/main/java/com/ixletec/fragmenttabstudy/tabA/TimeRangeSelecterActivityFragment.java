/*
 * Lets the user set up to three plain time ranges, slots 1 to 3. Each slot is shown on a button
 * and kept as a string through AppPreferences getTimeRangeN/setTimeRangeN. onActivityCreated binds
 * the buttons, wraps each stored string in a TimeRangeEntity and labels the button with the padded
 * range or the default text. A button click records its slot in selectedSlot and opens
 * TimeRangePickerDialog seeded from the stored value. onTimeRangeSet validates and saves the
 * chosen range for that slot, and onReset clears it. selectedSlot is kept in the saved state so a
 * reopened picker still writes to the right slot.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import tv.belteren.R;

import unnamed.TimeRangePickerDialog;

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.model.TimeRangeEntity;

public class TimeRangeSelecterActivityFragment extends Fragment implements TimeRangePickerDialog.TimeRangeListener {

    /**
     * Bound in onActivityCreated; the picker callbacks write their labels.
     */
    Button timeButton1;
    Button timeButton2;
    Button timeButton3;
    /**
     * Slot (1, 2 or 3) the open picker edits. It decides which preference and which button the
     * callbacks touch.
     */
    private int selectedSlot = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_time_range_selecter, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key in onActivityCreated, so the slot survives recreation.
        outState.putInt("selectedSlot", selectedSlot);
    }
    /**
     * Left-pads single digits for display: 5 becomes "05", while 30 stays "30".
     */
    private static String padTwo(int value)
    {
        String string = String.valueOf(value);
        if (value < 10)
        {
            string = "0" + value;
        }
        return string;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        timeButton1 = (Button) getActivity()
                .findViewById(R.id.bSelectTimeRangeFragment1);
        timeButton2 = (Button) getActivity()
                .findViewById(R.id.bSelectTimeRangeFragment2);
        timeButton3 = (Button) getActivity()
                .findViewById(R.id.bSelectTimeRangeFragment3);
        // Each slot's stored string is read once here to paint the buttons. The click handlers
        // read it again, so they see values saved since.
        String timeRange1 = AppPreferences.getTimeRange1(getActivity());
        String timeRange2 = AppPreferences.getTimeRange2(getActivity());
        String timeRange3 = AppPreferences.getTimeRange3(getActivity());

        TimeRangeEntity timeRangeEntity1 = new TimeRangeEntity(timeRange1);
        TimeRangeEntity timeRangeEntity2 = new TimeRangeEntity(timeRange2);
        TimeRangeEntity timeRangeEntity3 = new TimeRangeEntity(timeRange3);

        // When the entity reports a set range, the button shows it padded, for example "09:05 -
        // 17:30". Otherwise it shows the default text.
        if (timeRangeEntity1.getIsSet())
        {
            String startTime = padTwo(timeRangeEntity1.getStartHour()) + ":" +
                    padTwo(timeRangeEntity1.getStartMinute());
            String endTime = padTwo(timeRangeEntity1.getEndHour()) + ":" +
                    padTwo(timeRangeEntity1.getEndMinute());
            timeButton1.setText(startTime +
                    " - " + endTime);
        }
        else
        {
            timeButton1.setText(getString(R.string.setting_time_not_notif_default));
        }

        // Same labelling as slot 1, for slot 2.
        if (timeRangeEntity2.getIsSet())
        {
            String startTime = padTwo(timeRangeEntity2.getStartHour()) + ":" +
                    padTwo(timeRangeEntity2.getStartMinute());
            String endTime = padTwo(timeRangeEntity2.getEndHour()) + ":" +
                    padTwo(timeRangeEntity2.getEndMinute());
            timeButton2.setText(startTime +
                    " - " + endTime);
        }
        else
        {
            timeButton2.setText(getString(R.string.setting_time_not_notif_default));
        }

        // Same labelling as slot 1, for slot 3.
        if (timeRangeEntity3.getIsSet())
        {
            String startTime = padTwo(timeRangeEntity3.getStartHour()) + ":" +
                    padTwo(timeRangeEntity3.getStartMinute());
            String endTime = padTwo(timeRangeEntity3.getEndHour()) + ":" +
                    padTwo(timeRangeEntity3.getEndMinute());
            timeButton3.setText(startTime +
                    " - " + endTime);
        }
        else
        {
            timeButton3.setText(getString(R.string.setting_time_not_notif_default));
        }
        // After recreation, restore the slot (1 if the key is missing) and give any picker found
        // by its tag this fragment as listener, so its result updates this instance.
        if (savedInstanceState != null)
        {
            selectedSlot = savedInstanceState.getInt("selectedSlot", 1);
            final TimeRangePickerDialog picker = (TimeRangePickerDialog) ((FragmentActivity) getActivity())
                    .getSupportFragmentManager()
                    .findFragmentByTag("timerangepicker");
            if (picker != null)
            {
                picker.setListener(this);
            }
        }

        timeButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The slot is recorded before the picker opens, so the callbacks know which
                // preference to write.
                selectedSlot = 1;
                String timeRange1 = AppPreferences.getTimeRange1(getActivity());
                TimeRangeEntity timeRangeEntity1 = new TimeRangeEntity(timeRange1);
                if (timeRangeEntity1.getIsSet())
                {
                    TimeRangePickerDialog.newInstance(TimeRangeSelecterActivityFragment.this,
                            timeRangeEntity1.getStartHour(),
                            timeRangeEntity1.getStartMinute(),
                            timeRangeEntity1.getEndHour(),
                            timeRangeEntity1.getEndMinute())
                            .show(((FragmentActivity) getActivity()).getSupportFragmentManager(), "timerangepicker");
                }
                else
                {
                    // No stored range, so the picker opens through the one-argument newInstance
                    // with its own starting values.
                    TimeRangePickerDialog.newInstance(TimeRangeSelecterActivityFragment.this)
                            .show(((FragmentActivity) getActivity()).getSupportFragmentManager(), "timerangepicker");
                }
            }
        });

        // Same flow as slot 1, for slot 2.
        timeButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                selectedSlot = 2;
                String timeRange2 = AppPreferences.getTimeRange2(getActivity());
                TimeRangeEntity timeRangeEntity2 = new TimeRangeEntity(timeRange2);
                if (timeRangeEntity2.getIsSet())
                {
                    TimeRangePickerDialog.newInstance(TimeRangeSelecterActivityFragment.this,
                            timeRangeEntity2.getStartHour(),
                            timeRangeEntity2.getStartMinute(),
                            timeRangeEntity2.getEndHour(),
                            timeRangeEntity2.getEndMinute())
                            .show(((FragmentActivity) getActivity()).getSupportFragmentManager(), "timerangepicker");
                }
                else
                {
                    TimeRangePickerDialog.newInstance(TimeRangeSelecterActivityFragment.this)
                            .show(((FragmentActivity) getActivity()).getSupportFragmentManager(), "timerangepicker");
                }
            }
        });

        // Same flow as slot 1, for slot 3.
        timeButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                selectedSlot = 3;
                String timeRange3 = AppPreferences.getTimeRange3(getActivity());
                TimeRangeEntity timeRangeEntity3 = new TimeRangeEntity(timeRange3);
                if (timeRangeEntity3.getIsSet())
                {
                    TimeRangePickerDialog.newInstance(TimeRangeSelecterActivityFragment.this,
                            timeRangeEntity3.getStartHour(),
                            timeRangeEntity3.getStartMinute(),
                            timeRangeEntity3.getEndHour(),
                            timeRangeEntity3.getEndMinute())
                            .show(((FragmentActivity) getActivity()).getSupportFragmentManager(), "timerangepicker");
                }
                else
                {
                    TimeRangePickerDialog.newInstance(TimeRangeSelecterActivityFragment.this)
                            .show(((FragmentActivity) getActivity()).getSupportFragmentManager(), "timerangepicker");
                }
            }
        });
    }

    /**
     * Accepts a range only if the start is not after the end, comparing hours first and then
     * minutes. For example, 10:00 to 9:59 is rejected and 9:30 to 9:30 is accepted. A rejected
     * range shows a toast and leaves both the button and the stored value unchanged.
     */
    @Override
    public void onTimeRangeSet(int fromHour, int fromMinute,
                                int toHour, int toMinute)
    {
        if (fromHour > toHour)
        {
            Toast.makeText(getActivity(),
                    getString(R.string.setting_time_not_notif_invalid),
                    Toast.LENGTH_LONG).show();
        }
        else if (fromHour == toHour)
        {
            if (fromMinute > toMinute)
            {
                Toast.makeText(getActivity(),
                        getString(R.string.setting_time_not_notif_invalid),
                        Toast.LENGTH_LONG).show();
            }
            else
            {
                // The hours are equal and the minutes are in order, so the padded text goes on the
                // button.
                String fromHourMinute = padTwo(fromHour) + ":" + padTwo(fromMinute);
                String toHourMinute = padTwo(toHour) + ":" + padTwo(toMinute);
                switch (selectedSlot)
                {
                    case 1:
                        timeButton1.setText(
                                fromHourMinute +  " - " + toHourMinute);
                        // Stored without padding as "H:M-H:M". For example, 9:05 to 9:40 saves
                        // "9:5-9:40", while the button shows "09:05 - 09:40". This stored string
                        // is what TimeRangeEntity gets on the next load.
                        AppPreferences.setTimeRange1(getActivity(),
                                fromHour + ":" + fromMinute + "-" + toHour + ":" + toMinute);
                        break;
                    case 2:
                        timeButton2.setText(
                                fromHourMinute +  " - " + toHourMinute);
                        AppPreferences.setTimeRange2(getActivity(),
                                fromHour + ":" + fromMinute + "-" + toHour + ":" + toMinute);
                        break;
                    case 3:
                        timeButton3.setText(
                                fromHourMinute +  " - " + toHourMinute);
                        AppPreferences.setTimeRange3(getActivity(),
                                fromHour + ":" + fromMinute + "-" + toHour + ":" + toMinute);
                        break;
                }
            }
        }
        else
        {
            // The start hour is before the end hour, so the minutes need no check. For example,
            // 8:50 to 9:10 is accepted.
            String fromHourMinute = padTwo(fromHour) + ":" + padTwo(fromMinute);
            String toHourMinute = padTwo(toHour) + ":" + padTwo(toMinute);
            switch (selectedSlot)
            {
                case 1:
                    timeButton1.setText(
                            fromHourMinute +  " - " + toHourMinute);
                    // Same unpadded storage form as in the equal-hour branch.
                    AppPreferences.setTimeRange1(getActivity(),
                            fromHour + ":" + fromMinute + "-" + toHour + ":" + toMinute);
                    break;
                case 2:
                    timeButton2.setText(
                            fromHourMinute +  " - " + toHourMinute);
                    AppPreferences.setTimeRange2(getActivity(),
                            fromHour + ":" + fromMinute + "-" + toHour + ":" + toMinute);
                    break;
                case 3:
                    timeButton3.setText(
                            fromHourMinute +  " - " + toHourMinute);
                    AppPreferences.setTimeRange3(getActivity(),
                            fromHour + ":" + fromMinute + "-" + toHour + ":" + toMinute);
                    break;
            }
        }
    }

    /**
     * Stores "" for the slot being edited and puts its button back to the default text.
     */
    @Override
    public void onReset() {
        // A selectedSlot outside 1..3 changes nothing.
        switch (selectedSlot)
        {
            case 1:
                timeButton1.setText(
                        getString(R.string.setting_time_not_notif_default));
                AppPreferences.setTimeRange1(getActivity(), "");
                break;
            case 2:
                timeButton2.setText(
                        getString(R.string.setting_time_not_notif_default));
                AppPreferences.setTimeRange2(getActivity(), "");
                break;
            case 3:
                timeButton3.setText(
                        getString(R.string.setting_time_not_notif_default));
                AppPreferences.setTimeRange3(getActivity(), "");
                break;
        }
    }
}
