package unnamed;

import android.app.ActionBar;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TimePicker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * View containing a day and a time range picker dialog.
 */
public final class DayAndTimeRangePickerDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Callback interface that needs to be implemented to get the day and time range selected.
     */
    public interface DayAndTimeRangeListener {

        /**
         * Called when the set button is pressed. Contains the new start and end times.
         *
         * @param selectedStartHour Start hour of the range
         * @param selectedStartMin Start minutes of the range
         * @param selectedEndHour End hour of the range
         * @param selectedEndMin End minutes of the range
         * @param selectedDays List of the days to be included
         * @param allDay Whether the current event is all day.
         */
        void onTimeRangeSet(int selectedStartHour, int selectedStartMin, int selectedEndHour, int selectedEndMin, ArrayList<Integer> selectedDays, Boolean allDay);

        /**
         * Called when the reset button is pressed.
         */
        void onReset();
    }

    Button setTimeRangeButton;
    Button resetButton;
    Button listDaysButton;
    TimePicker startTimePicker;
    TimePicker endTimePicker;
    TabHost tabHost;
    DayAndTimeRangeListener listener;
    boolean is24HourView;

    private Button mondayButton, tuesdayButton, wednesdayButton, thursdayButton, fridayButton, saturdayButton, sundayButton;
    private CheckBox everyDayCheck;
    private Switch allDaySwitch;
    /**
     * Static, so it is shared by every instance of this dialog. Each newInstance call overwrites
     * it.
     */
    private static Boolean allDay = false;
    /**
     * Day values run Sunday 0 through Saturday 6. That is Calendar.DAY_OF_WEEK minus one, because
     * Calendar.SUNDAY is 1 and Calendar.SATURDAY is 7.
     */
    private int mondayValue = 1, tuesdayValue = 2, wednesdayValue = 3, thursdayValue = 4, fridayValue = 5, saturdayValue = 6, sundayValue = 0;
    /**
     * Static and shared across instances. It holds the caller's list itself, so toggles change the
     * list the caller passed in.
     */
    static ArrayList<Integer> selectedDays;
    private static ArrayList<String> dayLabels;

    // Default start hour and minute
    int startHour = -1;
    int startMinute = -1;

    // Default end hour and minute
    int endHour = -1;
    int endMinute = -1;

    // Required empty public constructor
    public DayAndTimeRangePickerDialog() {
    }

    /**
     * Creates a new instance of the day and time range picker.
     *
     * @param listener (required) listener instance that must implement the <b>DayAndTimeRangeListener</b> callback.
     * @param startHour (required) the start point of the range, or -1 to start at the current time.
     * @param startMinute (required) the start point of the range.
     * @param endHour (required) the end point of the range.
     * @param endMinute (required) the end point of the range.
     * @param dayLabels (required) the list of weekday labels.
     * @param selectedDays (required) the list of weekdays and which ones are selected.
     * @param allDay whether the all day switch starts checked.
     * @return A new instance of the dialog.
     */
    public static DayAndTimeRangePickerDialog newInstance(DayAndTimeRangeListener listener, int startHour, int startMinute, int endHour, int endMinute, ArrayList<String> dayLabels, ArrayList<Integer> selectedDays, Boolean allDay) {

        // Create new instance, set values and return
        DayAndTimeRangePickerDialog dialog = new DayAndTimeRangePickerDialog();


        // Only startHour is checked for -1. If it is anything else, all four values are copied as
        // given, even if the end values are -1.
        if (startHour != -1){
            dialog.startHour = startHour;
            dialog.startMinute = startMinute;
            dialog.endHour = endHour;
            dialog.endMinute = endMinute;
        } else {
            // Attempt to use default dates.
            Calendar calendar = Calendar.getInstance();
            dialog.startHour = calendar.get(Calendar.HOUR_OF_DAY);
            dialog.startMinute = calendar.get(Calendar.MINUTE);
            // The default range is one hour from now. For example, at 14:30 it runs from 14:30 to
            // 15:30.
            dialog.endHour = 1;
            dialog.endHour = (dialog.endHour + calendar.get(Calendar.HOUR_OF_DAY)) % 24;
            dialog.endMinute = calendar.get(Calendar.MINUTE);
        }

        // Assigned before the empty check below, so a non-empty list is kept by reference rather
        // than copied.
        DayAndTimeRangePickerDialog.dayLabels = dayLabels;
        DayAndTimeRangePickerDialog.allDay = allDay;
        DayAndTimeRangePickerDialog.selectedDays = selectedDays;

        // Without a selection, preselect today
        if (selectedDays == null || selectedDays.size() == 0){
            DayAndTimeRangePickerDialog.selectedDays = new ArrayList<Integer>();
            Calendar calendar = Calendar.getInstance();
            int today = calendar.get(Calendar.DAY_OF_WEEK);
            DayAndTimeRangePickerDialog.selectedDays.add(today - 1);
        }
        dialog.listener = listener;
        dialog.is24HourView = true;

        return dialog;
    }

    /**
     * Selected days get bg_button1 and unselected days get bg_selec1. The day buttons must already
     * be found, or this call throws.
     */
    final void updateDayButtons(){
        StringBuffer selectionAux = new StringBuffer();
        selectionAux.append((selectedDays == null ? 0 : selectedDays.size()) + "=" );

        // With no list, every button is drawn as unselected.
        if (selectedDays == null || selectedDays.size() <= 0){
            selectedDays = new ArrayList<Integer>();
        }

        if(selectedDays.contains(mondayValue)){
            mondayButton.setBackgroundResource(R.drawable.bg_button1);
        } else {
            mondayButton.setBackgroundResource(R.drawable.bg_selec1);
        }
        if(selectedDays.contains(tuesdayValue)){
            tuesdayButton.setBackgroundResource(R.drawable.bg_button1);
        } else {
            tuesdayButton.setBackgroundResource(R.drawable.bg_selec1);
        }
        if(selectedDays.contains(wednesdayValue)){
            wednesdayButton.setBackgroundResource(R.drawable.bg_button1);
        } else {
            wednesdayButton.setBackgroundResource(R.drawable.bg_selec1);
        }
        if(selectedDays.contains(thursdayValue)){
            thursdayButton.setBackgroundResource(R.drawable.bg_button1);
        } else {
            thursdayButton.setBackgroundResource(R.drawable.bg_selec1);
        }
        if(selectedDays.contains(fridayValue)){
            fridayButton.setBackgroundResource(R.drawable.bg_button1);
        } else {
            fridayButton.setBackgroundResource(R.drawable.bg_selec1);
        }
        if(selectedDays.contains(saturdayValue)){
            saturdayButton.setBackgroundResource(R.drawable.bg_button1);
        } else {
            saturdayButton.setBackgroundResource(R.drawable.bg_selec1);
        }
        if(selectedDays.contains(sundayValue)){
            sundayButton.setBackgroundResource(R.drawable.bg_button1);
        } else {
            sundayButton.setBackgroundResource(R.drawable.bg_selec1);
        }
    }

    /**
    * Change the state of the value of a day that has been toggled.
    */
    public final void toggleDay(int day){

        // A null or empty selection starts a new list that holds only this day.
        if (selectedDays == null || selectedDays.size() == 0){
            selectedDays = new ArrayList<Integer>();
            selectedDays.add(day);
        } else {
            if(selectedDays.contains(day)){
                // remove the Integer object, not the element at index day;
                // the last selected day is never removed
                if (selectedDays.size() > 1){
                    selectedDays.remove(Integer.valueOf(day));
                }

            } else {
                selectedDays.add(day);
            }
        }

        // Redraws even when a removal was refused, so the buttons always show the list.
        updateDayButtons();
    }

    /**
     * One instance per day button. It binds that button's day value so all seven buttons share
     * toggleDay.
     */
    public final class DayToggleListener implements View.OnClickListener{

        private int day = 0;

        /**
         * Class constructor.
         *
         * @param day (required) the day value.
         */
        public DayToggleListener(int day) {
            this.day = day;
        }

        @Override
        public void onClick(View v){
            DayAndTimeRangePickerDialog.this.toggleDay(this.day);
        }
    }

    /**
     * Sets the listener to be called back when a new time range is picked.
     *
     * @param listener Listener instance that must implement the DayAndTimeRangeListener callback.
     */
    public void setListener(DayAndTimeRangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Each id is tested in its own if block. A click matches at most one block, so at most one
        // callback runs.
        if (v.getId() == R.id.bSetTimeRange) {
            this.dismiss();

            int selectedStartHour = startTimePicker.getCurrentHour();
            int selectedStartMinute = startTimePicker.getCurrentMinute();
            int selectedEndHour = endTimePicker.getCurrentHour();
            int selectedEndMinute = endTimePicker.getCurrentMinute();

            // Sort days ascending
            Collections.sort(selectedDays);

            // The listener gets the shared list itself, sorted in place, not a copy. The all-day
            // flag is read from the switch, not the static field. Picker times are passed even
            // when all-day is on.
            listener.onTimeRangeSet(selectedStartHour, selectedStartMinute, selectedEndHour, selectedEndMinute, selectedDays, allDaySwitch.isChecked());

            // Turns the pickers back on in case the all-day switch had turned them off.
            this.startTimePicker.setEnabled(true);
            this.endTimePicker.setEnabled(true);
        }

        if (v.getId() == R.id.bReset) {
            this.dismiss();

            // Reset passes no values. Clearing any stored range is left to the listener.
            listener.onReset();
        }


        if (v.getId() == R.id.btn_list_day){

            Boolean multiListDay = true;
            // Opens a multi-select list with the current labels and selection.
            DayListDialog dlstTel = new DayListDialog(getActivity(), dayLabels, selectedDays, "", multiListDay);

            dlstTel.setCallback(new DayListDialog.DayListCallback() {
                @Override
                public void onDaysSelected(ArrayList<Integer> selectedValues) {

                    // The returned list replaces the shared selection instead of being merged into
                    // it.
                    selectedDays = selectedValues;
                    updateDayButtons();
                }
            });


            try {
                // show declares IOException. It is only logged, and the dialog stays open.
                dlstTel.show();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.day_and_timerange_picker_dialog, container, false);
        Dialog dialog = this.getDialog();
        // The no-title feature has to be requested before the fragment's view becomes the dialog
        // content. requestFeature throws once content has been added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        tabHost = (TabHost) layout.findViewById(R.id.tabHost);
        setTimeRangeButton = (Button) layout.findViewById(R.id.bSetTimeRange);
        resetButton = (Button) layout.findViewById(R.id.bReset);
        listDaysButton = (Button) layout.findViewById(R.id.btn_list_day);

        startTimePicker = (TimePicker) layout.findViewById(R.id.startTimePicker);
        startTimePicker.setIs24HourView(is24HourView);

        everyDayCheck = (CheckBox) layout.findViewById(R.id.check_every_day);
        allDaySwitch = (Switch) layout.findViewById(R.id.allDaySwitch);
        mondayButton = (Button) layout.findViewById(R.id.btn_monday);
        tuesdayButton = (Button) layout.findViewById(R.id.btn_tuesday);
        wednesdayButton = (Button) layout.findViewById(R.id.btn_wednesday);
        thursdayButton = (Button) layout.findViewById(R.id.btn_thursday);
        fridayButton = (Button) layout.findViewById(R.id.btn_friday);
        saturdayButton = (Button) layout.findViewById(R.id.btn_saturday);
        sundayButton = (Button) layout.findViewById(R.id.btn_sunday);

        // Set onclick listeners
        mondayButton.setOnClickListener(new DayToggleListener(mondayValue));
        tuesdayButton.setOnClickListener(new DayToggleListener(tuesdayValue));
        wednesdayButton.setOnClickListener(new DayToggleListener(wednesdayValue));
        thursdayButton.setOnClickListener(new DayToggleListener(thursdayValue));
        fridayButton.setOnClickListener(new DayToggleListener(fridayValue));
        saturdayButton.setOnClickListener(new DayToggleListener(saturdayValue));
        sundayButton.setOnClickListener(new DayToggleListener(sundayValue));

        // This listener touches both pickers. It must not fire before endTimePicker is assigned
        // below, which is why setChecked happens at the end.
        allDaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                             @Override
                                             public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                 if (isChecked) {
                                                     DayAndTimeRangePickerDialog.this.startTimePicker.setEnabled(false);
                                                     DayAndTimeRangePickerDialog.this.endTimePicker.setEnabled(false);
                                                 } else {
                                                     DayAndTimeRangePickerDialog.this.startTimePicker.setEnabled(true);
                                                     DayAndTimeRangePickerDialog.this.endTimePicker.setEnabled(true);
                                                 }
                                             }
                                         });

        StringBuffer startSelectionAux = new StringBuffer();
        startSelectionAux.append(startHour + "-" + endHour);
        startSelectionAux = new StringBuffer();
        startSelectionAux.append(startMinute + "-" + endMinute);

        // At -1 the picker keeps its own initial time.
        if (startHour != -1){
            startTimePicker.setCurrentHour(startHour);
            startTimePicker.setCurrentMinute(startMinute);
        }

        updateDayButtons();

        endTimePicker = (TimePicker) layout.findViewById(R.id.endTimePicker);
        endTimePicker.setIs24HourView(is24HourView);
        if (endHour != -1) {
            endTimePicker.setCurrentHour(endHour);
            endTimePicker.setCurrentMinute(endMinute);
        }

        setTimeRangeButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        listDaysButton.setOnClickListener(this);

        // Setup tab host.
        TabHost mainTabHost = (TabHost) tabHost.findViewById(R.id.tabHost);
        // setup is required before addTab when the TabHost is not hosted by a TabActivity.
        mainTabHost.setup();
        TabSpec startSpec = mainTabHost.newTabSpec("one");
        startSpec.setContent(R.id.startTimeGroup);
        startSpec.setIndicator(getActivity().getResources().getString(R.string.tab_start));
        TabSpec endSpec = mainTabHost.newTabSpec("two");
        endSpec.setContent(R.id.endTimeGroup);
        endSpec.setIndicator(getActivity().getResources().getString(R.string.tab_end));
        mainTabHost.addTab(startSpec);
        mainTabHost.addTab(endSpec);

        updateDayButtons();

        // Only true is applied, so false leaves the switch as the layout defines it. Setting it
        // checked also disables both pickers through the listener above.
        if (DayAndTimeRangePickerDialog.allDay){
            this.allDaySwitch.setChecked(DayAndTimeRangePickerDialog.allDay);
        }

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
            // Full width with wrapped height. This is applied in onStart because the dialog window
            // exists by then.
            int dialogWidth = ActionBar.LayoutParams.MATCH_PARENT;
            getDialog().getWindow().setLayout(dialogWidth, ActionBar.LayoutParams.WRAP_CONTENT);
        }
    }
}
