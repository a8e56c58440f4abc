/*
 * Settings screen for alarm notifications. onCreateView inflates the layout, reads each stored
 * setting from AppPreferences into fields, draws checkboxes, weekday button backgrounds and
 * description texts from those fields, and then wires the click handlers. Reminder offsets and
 * weekday flags are flipped through ToggleClickListener, which writes both whole lists back on
 * every click. Sound mode, volume, vibration, LED and binding rows open list dialogs whose
 * listener classes set the field, save the preference and call back into this fragment's update
 * methods. A NotifierThread running from onResume to onPause collects offset changes and restarts
 * NotifierService once the taps settle.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalreza.AdstirTerminate;
import com.ixletec.fragmenttabstudy.base.AppMainTabActivity;
import com.ixletec.fragmenttabstudy.base.BaseTabFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tv.calleza.NotifierService;
import tv.belteren.R;
import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.common.PopupDialogs;
import vn.dralevia.android.tv.widget.ListActionDialog;
import vn.dralevia.android.tv.widget.ListChoiceDialog;

/**
 * Most state lives in plain fields that onCreateView fills once and that click handlers and the
 * package-level listener classes then change. That is why several int fields are package-private
 * rather than private. The inherited mainActivity is the Context passed to every AppPreferences
 * read and write and to every dialog.
 */
public final class AlarmPrefFragment extends BaseTabFragment {
    /**
     * Each reminder row is a pair: the row view takes the clicks, and its CheckBox only mirrors
     * the matching notify flag through syncTimeCheckboxes.
     */
    private View time24hourView;
    private CheckBox time24hourCheck;
    private View time12hourView;
    private CheckBox time12hourCheck;
    private View time6hourView;
    private CheckBox time6hourCheck;
    private View time60minView;
    private CheckBox time60minCheck;
    private View time30minView;
    private CheckBox time30minCheck;
    private View time10minView;
    private CheckBox time10minCheck;
    private View time5minView;
    private CheckBox time5minCheck;
    private View time1minView;
    private CheckBox time1minCheck;
    private View enableSoundView;
    private CheckBox enableSoundCheck;
    /**
     * Sound and LED rows keep their title and description views as separate fields so
     * setSoundOptionsEnabled and setLedOptionsEnabled can disable each part. The description
     * TextViews also receive their text from the update methods below.
     */
    private View soundDefaultView;
    private View soundDefaultTitle;
    private TextView soundDefaultDescription;
    private View soundSilentModeView;
    private View soundSilentModeTitle;
    private TextView soundSilentModeDescription;
    private View soundCallView;
    private View soundCallTitle;
    private TextView soundCallDescription;
    private View soundTypeView;
    private View soundVolumeView;
    private View soundVolumeTitle;
    private TextView soundVolumeDescription;
    private View vibTypeView;
    private View ledEnableView;
    private CheckBox ledEnableCheck;
    private View ledColorView;
    private View ledColorTitle;
    private TextView ledColorDescription;
    private View ledFlashView;
    private View ledFlashTitle;
    private TextView ledFlashDescription;
    private View ledTestView;
    private View ledTestTitle;
    private View ledTestDescription;
    private View notificationBindingView;
    private Button mondayButton;
    private Button tuesdayButton;
    private Button wednesdayButton;
    private Button thursdayButton;
    private Button fridayButton;
    private Button saturdayButton;
    private Button sundayButton;
    private View stationExcludeView;

    /**
     * One flag per reminder offset, in minutes before start: 24h is 1440, 12h is 720, 6h is 360,
     * then 60, 30, 10, 5 and 1. They start false and are set only from the stored list, so an
     * offset missing from AppPreferences stays off.
     */
    private boolean notify24hEnabled = false;
    private boolean notify12hEnabled = false;
    private boolean notify6hEnabled = false;
    private boolean notify60minEnabled = false;
    private boolean notify30minEnabled = false;
    private boolean notify10minEnabled = false;
    private boolean notify5minEnabled = false;
    private boolean notify1minEnabled = false;

    /**
     * One flag per weekday. A set flag puts that day into the array given to setDayNotAlarm, which
     * uses 0 for Sunday and 1 to 6 for Monday to Saturday.
     */
    private boolean mondayEnabled = false;
    private boolean tuesdayEnabled = false;
    private boolean wednesdayEnabled = false;
    private boolean thursdayEnabled = false;
    private boolean fridayEnabled = false;
    private boolean saturdayEnabled = false;
    private boolean sundayEnabled = false;

    private boolean soundEnabled;
    /**
     * Sound modes are stored 1-based, 1 to 4, one per entry of alarm_pref_alarm_mode. The dialogs
     * work with 0-based indices, so the click handlers subtract 1 and SoundModeListener adds it
     * back.
     */
    int defaultSoundMode;
    int silentModeSoundMode;
    int callSoundMode;
    private Uri ringtoneUri;
    /**
     * soundVolume is 0 to 4 and is used directly as an index into alarm_pref_volume_type.
     * vibPattern, ledColor and ledPattern are likewise 0-based indices into their arrays.
     */
    int soundVolume;
    int vibPattern;
    private boolean ledEnabled;
    int ledColor;
    int ledPattern;
    /**
     * Defaults to 1 until onCreateView loads the stored value. The binding dialog offers only 0
     * and 1.
     */
    int bindingMode = 1;

    /**
     * Created in onResume and dropped in onPause. ToggleClickListener calls touch on it, so offset
     * and weekday clicks rely on it being set.
     */
    private NotifierThread notifierThread;

    View rootView;

    /**
     * Picks ic_stat_onesignal_default on Lollipop and later and icon_notification before that. On
     * Lollipop and later it also calls setColor(32768) on the builder, so calling it changes the builder
     * as well as returning an id.
     */
    private static int chooseNotificationIcon(NotificationCompat.Builder builder) {
        int iconId;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            iconId = R.drawable.ic_stat_onesignal_default;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setColor(32768);
            } else {
                builder.setColor(32768);
            }
        } else {
            iconId = R.drawable.icon_notification;
        }

        return iconId;
    }

    /**
     * Pushes the eight notify flags into their CheckBoxes. It is called after loading and after
     * every toggle, because the toggles change only the fields, not the views.
     */
    private void syncTimeCheckboxes() {
        time24hourCheck.setChecked(notify24hEnabled);
        time12hourCheck.setChecked(notify12hEnabled);
        time6hourCheck.setChecked(notify6hEnabled);
        time60minCheck.setChecked(notify60minEnabled);
        time30minCheck.setChecked(notify30minEnabled);
        time10minCheck.setChecked(notify10minEnabled);
        time5minCheck.setChecked(notify5minEnabled);
        time1minCheck.setChecked(notify1minEnabled);
    }

    /**
     * A day whose flag is set gets bg_button and any other day gets bg_selec. The whole week is
     * redrawn on each call, so one click cannot leave another button's background stale.
     */
    private void updateDayButtons() {
        if (mondayEnabled)
            mondayButton.setBackgroundResource(R.drawable.bg_button);
        else
            mondayButton.setBackgroundResource(R.drawable.bg_selec);

        if (tuesdayEnabled)
            tuesdayButton.setBackgroundResource(R.drawable.bg_button);
        else
            tuesdayButton.setBackgroundResource(R.drawable.bg_selec);

        if (wednesdayEnabled)
            wednesdayButton.setBackgroundResource(R.drawable.bg_button);
        else
            wednesdayButton.setBackgroundResource(R.drawable.bg_selec);

        if (thursdayEnabled)
            thursdayButton.setBackgroundResource(R.drawable.bg_button);
        else
            thursdayButton.setBackgroundResource(R.drawable.bg_selec);

        if (fridayEnabled)
            fridayButton.setBackgroundResource(R.drawable.bg_button);
        else
            fridayButton.setBackgroundResource(R.drawable.bg_selec);

        if (saturdayEnabled)
            saturdayButton.setBackgroundResource(R.drawable.bg_button);
        else
            saturdayButton.setBackgroundResource(R.drawable.bg_selec);

        if (sundayEnabled)
            sundayButton.setBackgroundResource(R.drawable.bg_button);
        else
            sundayButton.setBackgroundResource(R.drawable.bg_selec);
    }

    /**
     * Disables every sound row together with its title and description. enableSoundView is never
     * included, so the user can turn sound back on. Disabled views do not invoke their click
     * listeners, which keeps the mode, ringtone, volume and vibration dialogs from opening while
     * sound is off.
     */
    private void setSoundOptionsEnabled(boolean enabled) {
        soundDefaultView.setEnabled(enabled);
        soundDefaultTitle.setEnabled(enabled);
        soundDefaultDescription.setEnabled(enabled);

        soundSilentModeView.setEnabled(enabled);
        soundSilentModeTitle.setEnabled(enabled);
        soundSilentModeDescription.setEnabled(enabled);

        soundCallView.setEnabled(enabled);
        soundCallTitle.setEnabled(enabled);
        soundCallDescription.setEnabled(enabled);

        soundTypeView.setEnabled(enabled);

        soundVolumeView.setEnabled(enabled);
        soundVolumeTitle.setEnabled(enabled);
        soundVolumeDescription.setEnabled(enabled);

        vibTypeView.setEnabled(enabled);
    }

    /**
     * Looks up each stored mode (1 to 4) in a SparseArray keyed by that mode, so mode 2 shows
     * values[1], and puts it in place of #current# in the shared format. A mode outside 1 to 4
     * finds no entry and String.replace then throws on the null; an array shorter than four throws
     * earlier. Either way the catch ends the method, and descriptions not yet written keep their
     * old text.
     */
    final void updateSoundDescriptions() {
        try {
            String[] values = getResources().getStringArray(R.array.alarm_pref_alarm_mode);
            SparseArray<String> map = new SparseArray<>(values.length);
            map.put(1, values[0]);
            map.put(2, values[1]);
            map.put(3, values[2]);
            map.put(4, values[3]);

            String format = mainActivity.getString(R.string.alarm_pref_sound_mode_description_format);
            soundDefaultDescription.setText(format.replace("#current#", map.get(defaultSoundMode)));
            soundSilentModeDescription.setText(format.replace("#current#", map.get(silentModeSoundMode)));
            soundCallDescription.setText(format.replace("#current#", map.get(callSoundMode)));
        } catch (Throwable tr) {
        }
    }

    /**
     * Same lookup for the volume, but here keys 0 to 4 equal the array positions, so volume 3
     * shows values[3]. An unknown value or a shorter array ends in the catch and leaves the text
     * unchanged.
     */
    final void updateVolumeDescription() {
        try {
            String[] values = getResources().getStringArray(R.array.alarm_pref_volume_type);
            SparseArray<String> map = new SparseArray<>(values.length);
            map.put(0, values[0]);
            map.put(1, values[1]);
            map.put(2, values[2]);
            map.put(3, values[3]);
            map.put(4, values[4]);

            String format = mainActivity.getString(R.string.alarm_pref_sound_volume_description_format);
            soundVolumeDescription.setText(format.replace("#current#", map.get(soundVolume)));
        } catch (Throwable tr) {
        }
    }

    /**
     * Mirrors setSoundOptionsEnabled for the LED color, flash and test rows. ledEnableView is left
     * out so the LED can be switched back on.
     */
    private void setLedOptionsEnabled(boolean enabled) {
        ledColorTitle.setEnabled(enabled);
        ledColorDescription.setEnabled(enabled);

        ledFlashTitle.setEnabled(enabled);
        ledFlashDescription.setEnabled(enabled);

        ledTestTitle.setEnabled(enabled);
        ledTestDescription.setEnabled(enabled);

        ledColorView.setEnabled(enabled);
        ledFlashView.setEnabled(enabled);
        ledTestView.setEnabled(enabled);
    }

    /**
     * Uses ledColor directly as an index into alarm_pref_led_color and falls back to the literal
     * label ERROR when the index is negative or past the end, for example 5 with five choices.
     * Unlike the sound methods it has no catch, so a failing resource lookup or missing view
     * reaches the caller.
     */
    final void updateLedColorDescription() {
        String[] choices = getResources().getStringArray(R.array.alarm_pref_led_color);
        String label = "ERROR";
        if (ledColor >= 0 && ledColor < choices.length) {
            label = choices[ledColor];
        }

        String format = mainActivity.getString(R.string.alarm_pref_led_color_description_format);
        ledColorDescription.setText(format.replace("#current#", label));
    }

    /**
     * Same bounds check for ledPattern against alarm_pref_led_pattern, with ERROR shown for an
     * out-of-range index.
     */
    final void updateLedPatternDescription() {
        String[] choices = getResources().getStringArray(R.array.alarm_pref_led_pattern);
        String label = "ERROR";
        if (ledPattern >= 0 && ledPattern < choices.length) {
            label = choices[ledPattern];
        }

        String format = mainActivity.getString(R.string.alarm_pref_led_flash_description_format);
        ledFlashDescription.setText(format.replace("#current#", label));
    }

    /**
     * Debounces offset changes. Clicks only stamp a time, and this thread restarts NotifierService
     * once no click has arrived for more than a second. A burst of taps therefore leads to one
     * start2 call instead of one per tap.
     */
    private class NotifierThread extends Thread {
        /**
         * Both fields are volatile because the UI thread writes them while run reads them. touch
         * is not synchronized, so volatile is what makes its timestamp visible to the loop.
         */
        private volatile boolean stopRequested = false;
        private volatile long lastTouchMillis = 0;

        /**
         * Synchronized because notifyAll needs the monitor. It wakes run out of its wait at once,
         * so a pending touch is sent without waiting out the 250 ms timeout.
         */
        public final synchronized void requestStop() {
            stopRequested = true;
            notifyAll();
        }

        public final void touch() {
            lastTouchMillis = System.currentTimeMillis();
        }

        /**
         * Polls every 250 ms. wait releases the monitor, which is the only point where requestStop
         * can enter, since run holds it the rest of the time. Example: taps at 0 and 600 ms leave
         * lastTouchMillis at 600; the poll near 1650 ms sees 1050 > 1000, calls start2 once and
         * clears the stamp. After requestStop the loop body still runs once more, and the
         * stopRequested test sends a pending touch immediately before the loop exits.
         */
        @Override
        public final synchronized void run() {
            try {
                while (!stopRequested) {
                    try {
                        // An interrupt is treated as an early wake-up; only requestStop ends the
                        // loop.
                        wait(250);
                    } catch (InterruptedException interruptedException) {
                    }

                    long now = System.currentTimeMillis();
                    // A zero stamp means nothing is pending, and it is also the value written
                    // after each send, so start2 runs at most once per batch of touches.
                    if (lastTouchMillis != 0) {
                        if ((now - lastTouchMillis > 1000) || stopRequested) {
                            NotifierService.start2(mainActivity.getApplicationContext());
                            lastTouchMillis = 0;
                        }
                    }
                }
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Base class for the reminder-offset and weekday click handlers. Subclasses only flip one
     * fragment flag in toggle; onClick then saves both whole lists and redraws the views,
     * whichever flag changed. As a static nested class it holds its own fragment reference instead
     * of the outer instance.
     */
    private abstract static class ToggleClickListener implements View.OnClickListener {
        protected final AlarmPrefFragment fragment;

        public ToggleClickListener(AlarmPrefFragment fragment) {
            this.fragment = fragment;
        }

        protected abstract void toggle();

        @Override
        public void onClick(View view) {
            toggle();

            {
                // Rebuilds the full offset list from the flags in descending order. With 24h and 5
                // min set, the stored array is [1440, 5]; with none set, an empty array is saved.
                List<Integer> beforeStartList = new ArrayList<>();
                if (fragment.notify24hEnabled) {
                    beforeStartList.add(1440);
                }
                if (fragment.notify12hEnabled) {
                    beforeStartList.add(720);
                }
                if (fragment.notify6hEnabled) {
                    beforeStartList.add(360);
                }
                if (fragment.notify60minEnabled) {
                    beforeStartList.add(60);
                }
                if (fragment.notify30minEnabled) {
                    beforeStartList.add(30);
                }
                if (fragment.notify10minEnabled) {
                    beforeStartList.add(10);
                }
                if (fragment.notify5minEnabled) {
                    beforeStartList.add(5);
                }
                if (fragment.notify1minEnabled) {
                    beforeStartList.add(1);
                }
                int[] beforeStart = new int[beforeStartList.size()];
                for (int i = 0; i < beforeStart.length; ++i) {
                    beforeStart[i] = beforeStartList.get(i);
                }

                AppPreferences.setAlarmBeforeStart(fragment.mainActivity, beforeStart);

                // Runs for weekday clicks as well, since every click goes through both blocks. The
                // thread turns a series of touches into one NotifierService restart.
                fragment.notifierThread.touch();
            }

            {
                // Weekdays are written Monday to Saturday as 1 to 6 and Sunday last as 0, so
                // Monday plus Sunday gives [1, 0]. onCreateView reads back with the same
                // numbering.
                List<Integer> dayList = new ArrayList<>();
                if (fragment.mondayEnabled) {
                    dayList.add(1);
                }
                if (fragment.tuesdayEnabled) {
                    dayList.add(2);
                }
                if (fragment.wednesdayEnabled) {
                    dayList.add(3);
                }
                if (fragment.thursdayEnabled) {
                    dayList.add(4);
                }
                if (fragment.fridayEnabled) {
                    dayList.add(5);
                }
                if (fragment.saturdayEnabled) {
                    dayList.add(6);
                }
                if (fragment.sundayEnabled) {
                    dayList.add(0);
                }
                int[] outDays = new int[dayList.size()];
                for (int i = 0; i < outDays.length; ++i) {
                    outDays[i] = dayList.get(i);
                }

                AppPreferences.setDayNotAlarm(fragment.mainActivity, outDays);
            }

            // Redraws after saving so the views match the fields for both lists.
            fragment.syncTimeCheckboxes();
            fragment.updateDayButtons();
        }
    }


    public AlarmPrefFragment() {
        super();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one the sound type row uses to open the system ringtone picker;
        // any other code goes to the base class. On OK the picked URI is kept in ringtoneUri, so
        // the next picker opens on it, and its string form is saved.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                ringtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                AppPreferences.setAlarmSoundUri(mainActivity, ringtoneUri.toString());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.pref_alarm, container, false);

        // Everything after inflation runs in one try. If any lookup, cast or preference read
        // throws, the rest of the setup, including later listeners, is skipped, and the inflated
        // view is still returned.
        try {
            Configuration configuration = getResources().getConfiguration();
            // Any orientation other than portrait switches the whole activity window to
            // fullscreen.
            if (configuration.orientation != Configuration.ORIENTATION_PORTRAIT) {
                mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            // Tutorial 5 is shown when AppPreferences.isDialogTutorialShown returns true for that
            // id.
            if (AppPreferences.isDialogTutorialShown(mainActivity, 5)) {
                PopupDialogs.showTutorialDialog(mainActivity, 5, mainActivity.getString(R.string.tut_setting_alarm));
            }


            // Views must be found before the load blocks below, because syncTimeCheckboxes,
            // updateDayButtons and the description methods write into them.
            this.time24hourView = rootView.findViewById(R.id.time24hour);
            this.time24hourCheck = (CheckBox) rootView.findViewById(R.id.time24hour_check);
            this.time12hourView = rootView.findViewById(R.id.time12hour);
            this.time12hourCheck = (CheckBox) rootView.findViewById(R.id.time12hour_check);
            this.time6hourView = rootView.findViewById(R.id.time6hour);
            this.time6hourCheck = (CheckBox) rootView.findViewById(R.id.time6hour_check);
            this.time60minView = rootView.findViewById(R.id.time60min);
            this.time60minCheck = (CheckBox) rootView.findViewById(R.id.time60min_check);
            this.time30minView = rootView.findViewById(R.id.time30min);
            this.time30minCheck = (CheckBox) rootView.findViewById(R.id.time30min_check);
            this.time10minView = rootView.findViewById(R.id.time10min);
            this.time10minCheck = (CheckBox) rootView.findViewById(R.id.time10min_check);
            this.time5minView = rootView.findViewById(R.id.time5min);
            this.time5minCheck = (CheckBox) rootView.findViewById(R.id.time5min_check);
            this.time1minView = rootView.findViewById(R.id.time1min);
            this.time1minCheck = (CheckBox) rootView.findViewById(R.id.time1min_check);
            this.enableSoundView = rootView.findViewById(R.id.enable_sound);
            this.enableSoundCheck = (CheckBox) rootView.findViewById(R.id.enable_sound_check);
            this.soundDefaultView = rootView.findViewById(R.id.sound_on_default);
            this.soundDefaultTitle = rootView.findViewById(R.id.sound_on_default_title);
            this.soundDefaultDescription = (TextView) rootView.findViewById(R.id.sound_on_default_description);
            this.soundSilentModeView = rootView.findViewById(R.id.sound_on_silentmode);
            this.soundSilentModeTitle = rootView.findViewById(R.id.sound_on_silentmode_title);
            this.soundSilentModeDescription = (TextView) rootView.findViewById(R.id.sound_on_silentmode_description);
            this.soundCallView = rootView.findViewById(R.id.sound_on_call);
            this.soundCallTitle = rootView.findViewById(R.id.sound_on_call_title);
            this.soundCallDescription = (TextView) rootView.findViewById(R.id.sound_on_call_description);
            this.soundTypeView = rootView.findViewById(R.id.sound_type);
            this.soundVolumeView = rootView.findViewById(R.id.sound_volume);
            this.soundVolumeTitle = rootView.findViewById(R.id.sound_volume_title);
            this.soundVolumeDescription = (TextView) rootView.findViewById(R.id.sound_volume_description);
            this.vibTypeView = rootView.findViewById(R.id.vib_type);
            this.ledEnableView = rootView.findViewById(R.id.enable_led);
            this.ledEnableCheck = (CheckBox) rootView.findViewById(R.id.enable_led_check);

            this.ledColorView = rootView.findViewById(R.id.led_color);
            this.ledColorTitle = rootView.findViewById(R.id.led_color_title);
            this.ledColorDescription = (TextView) rootView.findViewById(R.id.led_color_description);
            this.ledFlashView = rootView.findViewById(R.id.led_flash);
            this.ledFlashTitle = rootView.findViewById(R.id.led_flash_title);
            this.ledFlashDescription = (TextView) rootView.findViewById(R.id.led_flash_description);
            this.ledTestView = rootView.findViewById(R.id.led_test);
            this.ledTestTitle = rootView.findViewById(R.id.led_test_title);
            this.ledTestDescription = rootView.findViewById(R.id.led_test_description);
            this.notificationBindingView = rootView.findViewById(R.id.notification_binding);
            this.stationExcludeView = rootView.findViewById(R.id.txt_station_exclude);
            this.mondayButton = (Button) rootView.findViewById(R.id.btn_monday);
            this.tuesdayButton = (Button) rootView.findViewById(R.id.btn_tuesday);
            this.wednesdayButton = (Button) rootView.findViewById(R.id.btn_wednesday);
            this.thursdayButton = (Button) rootView.findViewById(R.id.btn_thursday);
            this.fridayButton = (Button) rootView.findViewById(R.id.btn_friday);
            this.saturdayButton = (Button) rootView.findViewById(R.id.btn_saturday);
            this.sundayButton = (Button) rootView.findViewById(R.id.btn_sunday);


            // Load notify time settings
            {
                // Each stored minute value switches on its matching flag. Values other than the
                // eight known offsets are ignored, and a duplicate just sets the same flag again.
                // This switch and ToggleClickListener must use the same minute numbers.
                int[] beforeStart = AppPreferences.getAlarmBeforeStart(mainActivity);
                for (int it : beforeStart) {
                    switch (it) {
                        case 1440:
                            notify24hEnabled = true;
                            break;
                        case 720:
                            notify12hEnabled = true;
                            break;
                        case 360:
                            notify6hEnabled = true;
                            break;
                        case 60:
                            notify60minEnabled = true;
                            break;
                        case 30:
                            notify30minEnabled = true;
                            break;
                        case 10:
                            notify10minEnabled = true;
                            break;
                        case 5:
                            notify5minEnabled = true;
                            break;
                        case 1:
                            notify1minEnabled = true;
                            break;
                    }
                }
            }

            // Load day of week settings
            {
                // Day numbers use 0 for Sunday through 6 for Saturday, matching what
                // ToggleClickListener writes; any other number is ignored.
                int[] days = AppPreferences.getDayNotAlarm(mainActivity);
                for (int it : days) {
                    switch (it) {
                        case 0:
                            sundayEnabled = true;
                            break;
                        case 1:
                            mondayEnabled = true;
                            break;
                        case 2:
                            tuesdayEnabled = true;
                            break;
                        case 3:
                            wednesdayEnabled = true;
                            break;
                        case 4:
                            thursdayEnabled = true;
                            break;
                        case 5:
                            fridayEnabled = true;
                            break;
                        case 6:
                            saturdayEnabled = true;
                            break;
                    }
                }
            }

            // Called only after both loops, so the views show the stored state rather than the
            // all-false defaults.
            syncTimeCheckboxes();
            updateDayButtons();


            // Load sound settings
            {
                // Each mode field is read before updateSoundDescriptions, because that method
                // formats from the fields and not from AppPreferences.
                this.soundEnabled = AppPreferences.getEnableAlarmSound(mainActivity);

                this.defaultSoundMode = AppPreferences.getAlarmModeOnDefault(mainActivity);
                this.silentModeSoundMode = AppPreferences.getAlarmModeOnMannerMode(mainActivity);
                this.callSoundMode = AppPreferences.getAlarmModeOnCall(mainActivity);

                this.updateSoundDescriptions();

                // A null stored string leaves ringtoneUri null, and the sound type row then
                // preselects the default notification sound in the picker. A parse failure is
                // ignored and leaves the field as it was.
                String uriStr = AppPreferences.getAlarmSoundUri(mainActivity);
                try {
                    this.ringtoneUri = uriStr != null ? Uri.parse(uriStr) : null;
                } catch (Throwable tr) {
                }

                this.soundVolume = AppPreferences.getAlarmSoundVolume(mainActivity);
                this.updateVolumeDescription();

                this.vibPattern = AppPreferences.getAlarmVibrationPattern(mainActivity);

                this.ledEnabled = AppPreferences.getEnableAlarmLed(mainActivity);
                this.ledColor = AppPreferences.getAlarmLedColor(mainActivity);
                this.ledPattern = AppPreferences.getAlarmLedPattern(mainActivity);

                this.bindingMode = AppPreferences.getNotificationBindingMode(mainActivity);

                // The enable flags drive both the CheckBox and whether the dependent rows accept
                // clicks, so a sound or LED setting that is off disables its rows from the first
                // draw.
                this.enableSoundCheck.setChecked(soundEnabled);
                this.setSoundOptionsEnabled(soundEnabled);

                this.ledEnableCheck.setChecked(ledEnabled);
                // ledColor and ledPattern are loaded above before these calls, because the
                // descriptions read the fields.
                this.updateLedColorDescription();
                this.updateLedPatternDescription();
                this.setLedOptionsEnabled(ledEnabled);
            }

            // Named copy of this that the anonymous listeners use to reach the fragment's fields.
            // Each time row and weekday button gets a ToggleClickListener whose toggle flips only
            // its own flag; saving and redrawing are shared in ToggleClickListener.onClick.
            final AlarmPrefFragment fragment = this;


            // Hook up click listeners

            time24hourView.setOnClickListener(new ToggleClickListener(this) {
                @Override
                protected final void toggle() {
                    fragment.notify24hEnabled = !fragment.notify24hEnabled;
                }
            });
            time12hourView.setOnClickListener(new ToggleClickListener(this) {
                @Override
                protected final void toggle() {
                    fragment.notify12hEnabled = !fragment.notify12hEnabled;
                }
            });
            time6hourView.setOnClickListener(new ToggleClickListener(this) {
                @Override
                protected final void toggle() {
                    fragment.notify6hEnabled = !fragment.notify6hEnabled;
                }
            });
            time60minView.setOnClickListener(new ToggleClickListener(this) {
                @Override
                protected final void toggle() {
                    fragment.notify60minEnabled = !fragment.notify60minEnabled;
                }
            });
            time30minView.setOnClickListener(new ToggleClickListener(this) {
                @Override
                protected final void toggle() {
                    fragment.notify30minEnabled = !fragment.notify30minEnabled;
                }
            });
            time10minView.setOnClickListener(new ToggleClickListener(this) {
                @Override
                protected final void toggle() {
                    fragment.notify10minEnabled = !fragment.notify10minEnabled;
                }
            });
            time5minView.setOnClickListener(new ToggleClickListener(this) {
                @Override
                protected final void toggle() {
                    fragment.notify5minEnabled = !fragment.notify5minEnabled;
                }
            });
            time1minView.setOnClickListener(new ToggleClickListener(this) {
                @Override
                protected final void toggle() {
                    fragment.notify1minEnabled = !fragment.notify1minEnabled;
                }
            });

            mondayButton.setOnClickListener(new ToggleClickListener(this) {
                @Override
                protected final void toggle() {
                    fragment.mondayEnabled = !fragment.mondayEnabled;
                }
            });
            tuesdayButton.setOnClickListener(new ToggleClickListener(this) {
                @Override
                protected final void toggle() {
                    fragment.tuesdayEnabled = !fragment.tuesdayEnabled;
                }
            });
            wednesdayButton.setOnClickListener(new ToggleClickListener(this) {
                @Override
                protected final void toggle() {
                    fragment.wednesdayEnabled = !fragment.wednesdayEnabled;
                }
            });
            thursdayButton.setOnClickListener(new ToggleClickListener(this) {
                @Override
                protected final void toggle() {
                    fragment.thursdayEnabled = !fragment.thursdayEnabled;
                }
            });
            fridayButton.setOnClickListener(new ToggleClickListener(this) {
                @Override
                protected final void toggle() {
                    fragment.fridayEnabled = !fragment.fridayEnabled;
                }
            });
            saturdayButton.setOnClickListener(new ToggleClickListener(this) {
                @Override
                protected final void toggle() {
                    fragment.saturdayEnabled = !fragment.saturdayEnabled;
                }
            });
            sundayButton.setOnClickListener(new ToggleClickListener(this) {
                @Override
                protected final void toggle() {
                    fragment.sundayEnabled = !fragment.sundayEnabled;
                }
            });

            enableSoundView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Flips the sound flag and saves it at once, then updates the CheckBox and
                    // enables or disables the dependent sound rows to match.
                    fragment.soundEnabled = !fragment.soundEnabled;
                    AppPreferences.setEnableAlarmSound(fragment.mainActivity, fragment.soundEnabled);
                    fragment.enableSoundCheck.setChecked(fragment.soundEnabled);
                    fragment.setSoundOptionsEnabled(fragment.soundEnabled);
                }
            });

            soundDefaultView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    final Integer[] integers = new Integer[]{1, 2, 3, 4};
                    String[] values = fragment.getResources().getStringArray(R.array.alarm_pref_alarm_mode);

                    // mode starts at 0, so the switch takes the default branch and uses
                    // defaultSoundMode with its title. The silent-mode and call rows repeat this
                    // code with 1 and 2.
                    int mode = 0;
                    String title;
                    switch (mode) {
                        case 1: {
                            mode = fragment.silentModeSoundMode;
                            title = fragment.mainActivity.getString(R.string.alarm_pref_sound_mode_on_silentmode);
                        }
                        break;
                        case 2: {
                            mode = fragment.callSoundMode;
                            title = fragment.mainActivity.getString(R.string.alarm_pref_sound_mode_on_call);
                        }
                        break;
                        case 0:
                        default: {
                            mode = fragment.defaultSoundMode;
                            title = fragment.mainActivity.getString(R.string.alarm_pref_sound_mode_default);
                        }
                        break;
                    }

                    for (Integer it : integers) {
                        if (it == mode) {
                            break;
                        }
                    }

                    // Stored modes are 1-based, dialog indices 0-based
                    --mode;

                    // The dialog preselects the 0-based index: defaultSoundMode 3 preselects index
                    // 2. SoundModeListener built with row 0 adds 1 back when it saves a pick.
                    try {
                        new ListChoiceDialog(fragment.mainActivity, mode, values, title)
                                .setListener(new SoundModeListener(fragment, 0))
                                .show();
                    } catch (Throwable tr) {
                    }
                }
            });

            soundSilentModeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    final Integer[] integers = new Integer[]{1, 2, 3, 4};
                    String[] values = fragment.getResources().getStringArray(R.array.alarm_pref_alarm_mode);

                    // Starts at 1, so the switch reads silentModeSoundMode and the silent-mode
                    // title. The listener below gets the same 1, so the pick goes to that field.
                    int mode = 1;
                    String title;
                    switch (mode) {
                        case 1: {
                            mode = fragment.silentModeSoundMode;
                            title = fragment.mainActivity.getString(R.string.alarm_pref_sound_mode_on_silentmode);
                        }
                        break;
                        case 2: {
                            mode = fragment.callSoundMode;
                            title = fragment.mainActivity.getString(R.string.alarm_pref_sound_mode_on_call);
                        }
                        break;
                        case 0:
                        default: {
                            mode = fragment.defaultSoundMode;
                            title = fragment.mainActivity.getString(R.string.alarm_pref_sound_mode_default);
                        }
                        break;
                    }

                    for (Integer it : integers) {
                        if (it == mode) {
                            break;
                        }
                    }

                    // Stored modes are 1-based, dialog indices 0-based
                    --mode;

                    try {
                        new ListChoiceDialog(fragment.mainActivity, mode, values, title)
                                .setListener(new SoundModeListener(fragment, 1))
                                .show();
                    } catch (Throwable tr) {
                    }
                }
            });

            soundCallView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    final Integer[] integers = new Integer[]{1, 2, 3, 4};
                    String[] values = fragment.getResources().getStringArray(R.array.alarm_pref_alarm_mode);

                    // Starts at 2 for the call row. The switch reads callSoundMode, and the
                    // listener gets 2, so the pick is saved through setAlarmModeOnCall.
                    int mode = 2;
                    String title;
                    switch (mode) {
                        case 1: {
                            mode = fragment.silentModeSoundMode;
                            title = fragment.mainActivity.getString(R.string.alarm_pref_sound_mode_on_silentmode);
                        }
                        break;
                        case 2: {
                            mode = fragment.callSoundMode;
                            title = fragment.mainActivity.getString(R.string.alarm_pref_sound_mode_on_call);
                        }
                        break;
                        case 0:
                        default: {
                            mode = fragment.defaultSoundMode;
                            title = fragment.mainActivity.getString(R.string.alarm_pref_sound_mode_default);
                        }
                        break;
                    }

                    for (Integer it : integers) {
                        if (it == mode) {
                            break;
                        }
                    }

                    // Stored modes are 1-based, dialog indices 0-based
                    --mode;

                    try {
                        new ListChoiceDialog(fragment.mainActivity, mode, values, title)
                                .setListener(new SoundModeListener(fragment, 2))
                                .show();
                    } catch (Throwable tr) {
                    }
                }
            });

            soundTypeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // The system default notification sound fills the picker's default entry and,
                    // when no ringtone has been chosen yet, also the current selection.
                    Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, fragment.mainActivity.getString(R.string.alarm_pref_sound_select));
                    // Lists alarm, notification and ringtone sounds together. Silent is hidden and
                    // the default entry is shown.
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM
                            | RingtoneManager.TYPE_NOTIFICATION
                            | RingtoneManager.TYPE_RINGTONE);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, uri);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, fragment.ringtoneUri != null ? fragment.ringtoneUri : uri);
                    // Request code 1 is the value onActivityResult checks for.
                    fragment.mainActivity.startActivityForResult(intent, 1);
                }
            });

            soundVolumeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    final Integer[] integers = new Integer[]{0, 1, 2, 3, 4};
                    String[] values = (fragment.getResources()).getStringArray(R.array.alarm_pref_volume_type);

                    // Stored volumes 0 to 4 equal their list positions, so the stored value is
                    // used as the preselected index without conversion.
                    int mode = fragment.soundVolume;
                    for (Integer it : integers) {
                        if (it == mode) {
                            break;
                        }
                    }

                    try {
                        new ListChoiceDialog(fragment.mainActivity, mode, values,
                                fragment.getString(R.string.alarm_pref_sound_volume))
                                .setListener(new VolumeListener(fragment))
                                .show();
                    } catch (Throwable tr) {
                    }
                }
            });

            vibTypeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    final Integer[] integers = new Integer[]{0, 1, 2, 3};
                    String[] values = (fragment.getResources()).getStringArray(R.array.alarm_pref_vib_pattern);

                    try {
                        // The dialog starts on the saved vibPattern. The four resource ids are in
                        // list order, so VibrationListener can play the pattern of whichever entry
                        // is toggled.
                        new ListActionDialog(fragment.mainActivity, fragment.vibPattern, values,
                                fragment.getString(R.string.alarm_pref_vib_select))
                                .setListener(new VibrationListener(fragment, new int[]{
                                        R.array.vib_pattern_0, R.array.vib_pattern_1, R.array.vib_pattern_2, R.array.vib_pattern_3}))
                                .show();
                    } catch (Throwable tr) {
                    }
                }
            });

            ledEnableView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Same steps as the sound switch: flip, save, then update the CheckBox and the
                    // LED rows.
                    fragment.ledEnabled = !fragment.ledEnabled;
                    AppPreferences.setEnableAlarmLed(fragment.mainActivity, fragment.ledEnabled);
                    fragment.ledEnableCheck.setChecked(fragment.ledEnabled);
                    fragment.setLedOptionsEnabled(fragment.ledEnabled);
                }
            });

            ledColorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    String[] choices = fragment.getResources().getStringArray(R.array.alarm_pref_led_color);

                    Integer[] indices = new Integer[choices.length];
                    // Preselects the entry whose index equals ledColor. If ledColor is outside the
                    // choices, for example 7 with five colors, mode stays 0 and the first color is
                    // preselected.
                    int mode = 0;
                    for (int i = 0; i < indices.length; ++i) {
                        indices[i] = i;
                        if (indices[i] == fragment.ledColor) {
                            mode = i;
                        }
                    }

                    try {
                        new ListChoiceDialog(fragment.mainActivity, mode, choices,
                                fragment.getString(R.string.alarm_pref_led_color_title))
                                .setListener(new LedColorListener(fragment))
                                .show();
                    } catch (Throwable tr) {
                    }
                }
            });

            ledFlashView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    String[] choices = fragment.getResources().getStringArray(R.array.alarm_pref_led_pattern);

                    Integer[] indices = new Integer[choices.length];
                    // Same search for ledPattern, falling back to the first pattern when it is out
                    // of range.
                    int mode = 0;
                    for (int i = 0; i < indices.length; ++i) {
                        indices[i] = i;
                        if (indices[i] == fragment.ledPattern) {
                            mode = i;
                        }
                    }

                    try {
                        new ListChoiceDialog(fragment.mainActivity, mode, choices,
                                fragment.getString(R.string.alarm_pref_led_flash_title))
                                .setListener(new LedPatternListener(fragment))
                                .show();
                    } catch (Throwable tr) {
                    }
                }
            });

            ledTestView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    Intent intent = new Intent("null");
                    PendingIntent.getBroadcast(fragment.mainActivity, 0, intent, PendingIntent.FLAG_IMMUTABLE);

                    NotificationManager manager = (NotificationManager) fragment.mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);

                    // On Android O and later a notification needs a channel. This one has low
                    // importance, its sound cleared, and lights and vibration on.
                    // NotifierService.applyChannelLed runs before createNotificationChannel
                    // because an app cannot change a channel's light settings after the channel is
                    // created.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        int importance = NotificationManager.IMPORTANCE_LOW;
                        NotificationChannel channel = new NotificationChannel("my_channel_01_tvjp_1", "my_channel_tvjp", importance);
                        channel.setSound(null, null);
                        channel.setDescription("This is my channel tvjp");
                        channel.enableLights(true);
                        channel.enableVibration(true);
                        channel.setShowBadge(false);

                        NotifierService.applyChannelLed(fragment.mainActivity, channel);

                        manager.createNotificationChannel(channel);
                    }

                    // Uses the same channel id as above; before O the system ignores the channel
                    // id.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(fragment.mainActivity, "my_channel_01_tvjp_1");

                    builder.setSmallIcon(chooseNotificationIcon(builder));
                    builder.b();

                    builder.setContentTitle(fragment.mainActivity.getString(R.string.app_name));
                    builder.setContentText(fragment.mainActivity.getString(R.string.alarm_pref_led_test_notification));
                    // The icon and color are set a second time after the title and text, with the
                    // same result as the first call.
                    builder.setSmallIcon(chooseNotificationIcon(builder));
                    builder.a();

                    // Content is set before the builder goes to NotifierService.applyLedToBuilder,
                    // and build comes after it, so whatever that call adds is part of the posted
                    // notification.
                    NotifierService.applyLedToBuilder(fragment.mainActivity, builder);

                    // Notification id 0 is cancelled and then posted again, so each tap replaces
                    // the previous test notification with a freshly posted one.
                    manager.cancel(0);
                    manager.notify(0, builder.build());
                }
            });

            notificationBindingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    final Integer[] integers = new Integer[]{0, 1};
                    String[] values = fragment.getResources().getStringArray(R.array.alarm_pref_notification_binding_mode);

                    // Preselects 1 unless bindingMode is 0 or 1, the only entries offered. A
                    // stored 5, for example, shows entry 1 preselected.
                    int mode = 1;
                    boolean contains = false;
                    for (Integer it : integers) {
                        if (it == fragment.bindingMode) {
                            contains = true;
                            break;
                        }
                    }

                    if (contains) {
                        mode = fragment.bindingMode;
                    }

                    try {
                        new ListChoiceDialog(fragment.mainActivity, mode, values,
                                fragment.getString(R.string.alarm_pref_notification_binding))
                                .setListener(new BindingModeListener(fragment))
                                .show();
                    } catch (Throwable tr) {
                    }
                }
            });

            stationExcludeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Station exclusion and the day-and-time-range screen open as fragments inside
                    // the current tab, while the time-range screen below is launched as its own
                    // activity.
                    fragment.mainActivity.showFragment(
                            fragment.mainActivity.getCurrentTabId(), new AppTabStationExcludeFragment(), true, true);
                }
            });

            // The no-alarm slots with days (read by NotifierService) and the no-alarm time ranges
            // have their own screens.
            rootView.findViewById(R.id.txt_day_time_range_not_alarm).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    fragment.mainActivity.showFragment(fragment.mainActivity.getCurrentTabId(),
                            new DayAndTimeRangeSelecterActivityFragment(), true, true);
                }
            });
            rootView.findViewById(R.id.txt_time_range_not_alarm).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    fragment.mainActivity.startActivity(new Intent(fragment.mainActivity, TimeRangeSelecterActivity.class));
                }
            });


        } catch (Throwable tr) {
        }

        return rootView;
    }

    /**
     * When returnToMyAreaList is set, the screen is popped straight away and no notifier thread starts.
     * Otherwise closeSettingsPagesOnResume is cleared and a new thread is started on every resume.
     */
    @Override
    public final void onResume() {
        if (AppMainTabActivity.returnToMyAreaList) {
            super.onResume();
            mainActivity.popFragment();
        } else {
            AppMainTabActivity.closeSettingsPagesOnResume = false;
            super.onResume();

            try {
                // Creates a fresh thread on each resume, because onPause stops the previous one
                // and a Java Thread cannot be started twice.
                notifierThread = new NotifierThread();
                notifierThread.start();
            } catch (Exception exception) {
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();

        if (notifierThread != null) {
            // requestStop wakes the thread, which still sends any pending touch to NotifierService
            // before exiting. Dropping the reference lets the next onResume create a new thread.
            notifierThread.requestStop();
            notifierThread = null;
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        try {
            AdstirTerminate.a(mainActivity);
        } catch (Exception exception) {
        }
    }

    public final int typeOne = 1;
    public final int typeTwo = 2;
    public final int typeThree = 3;
    private int defaultMode = this.typeOne;

    final com.github.jjobes.slidedaytimepicker.b timePicker = new com.github.jjobes.slidedaytimepicker.b() {
        @Override
        public final void a(Date date) {
        }

        @Override
        public final void b(Date date) {
        }
    };
}
