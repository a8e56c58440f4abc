package unnamed;

import android.app.ActionBar;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TimePicker;

/**
 * View containing a time range picker dialog.
 */
public final class TimeRangePickerDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Callback interface that needs to be implemented to get the time range selected.
     */
    public interface TimeRangeListener {

        /**
         * Called when the set button is pressed. Contains the new start and end times.
         *
         * @param selectedStartHour Start hour of the range
         * @param selectedStartMin Start minutes of the range
         * @param selectedEndHour End hour of the range
         * @param selectedEndMin End minutes of the range
         */
        public void onTimeRangeSet(int selectedStartHour, int selectedStartMin, int selectedEndHour, int selectedEndMin);

        /**
         * Called when the reset button is pressed.
         */
        public void onReset();
    }

    Button setTimeRangeButton;
    Button resetButton;
    TimePicker startTimePicker;
    TimePicker endTimePicker;
    TabHost tabHost;
    TimeRangeListener listener;
    boolean is24HourView;

    // Default start hour and minute
    int startHour = -1;
    int startMinute = -1;

    // Default end hour and minute
    int endHour = -1;
    int endMinute = -1;

    // Required empty public constructor
    public TimeRangePickerDialog() {
    }

    /**
     * Creates a new instance of the time range picker.
     *
     * @param listener (required) listener instance that must implement the <b>TimeRangeListener</b> callback.
     *
     * @return A new instance of the dialog.
     */
    public static TimeRangePickerDialog newInstance(TimeRangeListener listener) {
        // Create new instance, set values and return
        TimeRangePickerDialog dialog = new TimeRangePickerDialog();
        // Also forces 24-hour view. Without this call the pickers would use 12-hour mode.
        dialog.attachListener(listener);
        return dialog;
    }

    /**
     * Creates a new instance of the time range picker, setting the start and end values for the range.
     *
     * @param listener Listener instance that must implement the TimeRangeListener callback.
     * @param startHour (required) the start point of the range, or -1 to leave the pickers unset.
     * @param startMinute (required) the start point of the range.
     * @param endHour (required) the end point of the range.
     * @param endMinute (required) the end point of the range.
     *
     * @return A new instance of the dialog.
     */
    public static TimeRangePickerDialog newInstance(TimeRangeListener listener, int startHour, int startMinute, int endHour, int endMinute) {

        // Create new instance, set values and return
        TimeRangePickerDialog dialog = new TimeRangePickerDialog();

        // With -1, all four values stay -1 and both pickers keep their own initial time. End
        // values are copied only together with start values.
        if (startHour != -1){
            dialog.startHour = startHour;
            dialog.startMinute = startMinute;
            dialog.endHour = endHour;
            dialog.endMinute = endMinute;
        }
        dialog.attachListener(listener);
        return dialog;
    }
    /**
     * Every factory goes through here, so is24HourView is always true for instances made by
     * newInstance.
     */
    private void attachListener(TimeRangeListener listener) {
        this.listener = listener;
        this.is24HourView = true;
    }

    /**
     * Sets the listener to be called back when a new time range is picked.
     *
     * @param listener Listener instance that must implement the TimeRangeListener callback.
     */
    public void setListener(TimeRangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bSetTimeRange) {
            // Dismissing does not clear the pickers, so their values are still read after this
            // call.
            this.dismiss();

            // Get time range
            int selectedStartHour = startTimePicker.getCurrentHour();
            int selectedStartMinute = startTimePicker.getCurrentMinute();
            int selectedEndHour = endTimePicker.getCurrentHour();
            int selectedEndMinute = endTimePicker.getCurrentMinute();

            // Return
            listener.onTimeRangeSet(selectedStartHour, selectedStartMinute, selectedEndHour, selectedEndMinute);
        }

        if (v.getId() == R.id.bReset) {
            this.dismiss();

            listener.onReset();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.timerange_picker_dialog, container, false);
        Dialog dialog = this.getDialog();
        // Must come before the view is set as the dialog content, or requestFeature throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        tabHost = (TabHost) layout.findViewById(R.id.tabHost);
        setTimeRangeButton = (Button) layout.findViewById(R.id.bSetTimeRange);
        resetButton = (Button) layout.findViewById(R.id.bReset);

        startTimePicker = (TimePicker) layout.findViewById(R.id.startTimePicker);
        startTimePicker.setIs24HourView(is24HourView);
        if (startHour != -1){
            startTimePicker.setCurrentHour(startHour);
            startTimePicker.setCurrentMinute(startMinute);
        }

        endTimePicker = (TimePicker) layout.findViewById(R.id.endTimePicker);
        endTimePicker.setIs24HourView(is24HourView);
        if (endHour != -1) {
            endTimePicker.setCurrentHour(endHour);
            endTimePicker.setCurrentMinute(endMinute);
        }

        setTimeRangeButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);

        // Setup tab host.
        TabHost mainTabHost = (TabHost) tabHost.findViewById(R.id.tabHost);
        mainTabHost.setup();
        TabSpec startSpec = mainTabHost.newTabSpec("one");
        startSpec.setContent(R.id.startTimeGroup);
        startSpec.setIndicator(getActivity().getResources().getString(R.string.tab_start));
        TabSpec endSpec = mainTabHost.newTabSpec("two");
        endSpec.setContent(R.id.endTimeGroup);
        endSpec.setIndicator(getActivity().getResources().getString(R.string.tab_end));
        mainTabHost.addTab(startSpec);
        mainTabHost.addTab(endSpec);

        return layout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Resize dialog
        if (getDialog() != null) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Scales 230 dp to pixels. At 320 dpi that is 230 × 2 = 460 px; at 160 dpi it is 230
            // px.
            int dialogWidth = (int) (230.0f * (metrics.densityDpi / 160f));
            getDialog().getWindow().setLayout(dialogWidth, ActionBar.LayoutParams.WRAP_CONTENT);
        }
    }
}
