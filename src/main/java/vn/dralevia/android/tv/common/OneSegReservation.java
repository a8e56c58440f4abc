/*
 * Sends program reservation and viewing requests for a station to an external app through implicit
 * intents, with an optional confirmation step remembered in default shared preferences.
 * showOneSegMenu is the entry point: the chosen item reserves with one of two types, opens the
 * external reservation list, or starts viewing on the station's channel. A reservation passes
 * through reserveWithConfirmation, which shows ReserveConfirmDialog unless the user turned it off,
 * and then reserveProgram. Every launch goes through startActivitySafely, which turns a failed
 * launch into a toast and a false result.
 */
package vn.dralevia.android.tv.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import tv.belteren.R;

import vn.dralevia.android.tv.model.ProgramItem;
import vn.dralevia.android.tv.model.TvListStation;

public final class OneSegReservation {
    
    /**
     * The TVShowReservationConfirmation preference defaults to true, so the dialog keeps appearing
     * until the user confirms with the don't-show row ticked.
     */
    static void reserveWithConfirmation(Activity activity, int reservationType, TvListStation station, ProgramItem item) {
        SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (sPrefs.getBoolean("TVShowReservationConfirmation", true)) {
            new ReserveConfirmDialog(activity, reservationType, station, item).show();
        } else {
            reserveProgram(activity, reservationType, station, item);
        }
    }
    
    static void launchOneSegRecording(Activity activity, TvListStation station) {
        Intent intent = new Intent("jp.co.sharp.android.oneseg.view.action.RUN");
        // The external app receives channelNumber2 as the channel to open; showOneSegMenu has
        // already turned away stations where it is 0.
        intent.putExtra("jp.co.sharp.android.oneseg.EXTRA_KEY_CHANNEL_NO", station.channelNumber2);
        startActivitySafely(activity, intent);
    }

    /**
     * Returns without showing anything for a null station or a zero channelNumber2, so the
     * handlers below can read station.channelNumber2 without further checks.
     */
    public static void showOneSegMenu(final Activity activity, final TvListStation station, final ProgramItem programItem) {
        if (station == null) {
            return;
        } else if (station.channelNumber2 == 0) {
            return;
        }

        new AlertDialog.Builder(activity).setItems(R.array.oneseg_submenu_labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // For items 0 and 1 the list position is passed on as the reservation type, so the
                // oneseg_submenu_labels array can only be reordered together with these cases. A
                // position outside 0..3 does nothing.
                switch (which) {
                    case 0:
                        reserveWithConfirmation(activity, which, station, programItem);
                        break;
                    case 1:
                        reserveWithConfirmation(activity, which, station, programItem);
                        break;
                    case 2:
                        openReservationList(activity);
                        break;
                    case 3:
                        launchOneSegRecording(activity, station);
                        break;
                }
            }
        }).show();
    }
    
    /**
     * Returns whether the reservation list launched; on failure startActivitySafely has already
     * shown the toast.
     */
    static boolean openReservationList(Activity activity) {
        Intent intent = new Intent("jp.co.sharp.android.oneseg.reservation.action.VIEW");
        return startActivitySafely(activity, intent);
    }

    /**
     * ActivityNotFoundException, meaning no app handles the action, shows the not-supported
     * message. Any other Throwable, errors included, shows the generic reservation error. Both
     * return false, and a successful launch returns true.
     */
    private static boolean startActivitySafely(Activity activity, Intent intent) {
        boolean result = true;
        try {
            activity.startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            result = false;
            Toast.makeText(activity.getApplicationContext(), R.string.reservation_not_supported, Toast.LENGTH_LONG).show();
        } catch (final Throwable e) {
            result = false;
            Toast.makeText(activity.getApplicationContext(), R.string.reservation_error, Toast.LENGTH_LONG).show();
        }
        return result;
    }

    /**
     * Holds one reservation request while its confirmation dialog is open. dontShowAgain mirrors
     * the custom check row and is the value the yes button reads.
     */
    private static final class ReserveConfirmDialog {
        private final Activity activity;

        private final TvListStation station;

        private final ProgramItem item;

        private final int reservationType;

        private boolean dontShowAgain = false;

        public ReserveConfirmDialog(Activity activity, int type, TvListStation station,
                ProgramItem item) {
            this.activity = activity;
            this.reservationType = type;
            this.station = station;
            this.item = item;
        }

        public void show() {
            final View checkLayout = activity.getLayoutInflater().inflate(
                    R.layout.reserve_confirmation, null);

            final CheckBox checkBox = (CheckBox) checkLayout.findViewById(R.id.dont_show_check);
            // The listener sits on the whole dont_show row. It flips the field first and then
            // copies it into the checkbox, so the field and the box stay in step.
            checkLayout.findViewById(R.id.dont_show).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dontShowAgain = !dontShowAgain;
                            checkBox.setChecked(dontShowAgain);
                        }
                    });

            // Only a yes button is set, so closing the dialog any other way neither reserves nor
            // changes the preference.
            new AlertDialog.Builder(activity).setView(checkLayout)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Stores the inverse of dontShowAgain before reserving. Ticking the
                            // row saves false, so later reservations skip this dialog; leaving it
                            // unticked writes true again.
                            PreferenceManager.getDefaultSharedPreferences(
                                    activity.getApplicationContext()).edit().putBoolean(
                                    "TVShowReservationConfirmation", !dontShowAgain).commit();
                            reserveProgram(activity, reservationType, station, item);
                        }
                    }).show();
        }
    }

    /**
     * Shows a progress dialog that cannot be cancelled, then sends the INSERT action with the
     * type, channel, start, end and title as extras. How the dialog is closed depends on whether
     * the launch succeeded.
     */
    static void reserveProgram(final Activity activity, final int reservationType, final TvListStation station,
            final ProgramItem item) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(activity.getString(R.string.reservation_progress));
        progressDialog.show();

        Intent intent = new Intent("jp.co.sharp.android.oneseg.reservation.action.INSERT");
        intent.putExtra("jp.co.sharp.android.oneseg.EXTRA_KEY_RESERVATION_TYPE", reservationType);
        intent.putExtra("jp.co.sharp.android.oneseg.EXTRA_KEY_RESERVATION_CHANNEL_NO",  station.channelNumber2);
        intent.putExtra("jp.co.sharp.android.oneseg.EXTRA_KEY_RESERVATION_START_DATE", item.start);
        intent.putExtra("jp.co.sharp.android.oneseg.EXTRA_KEY_RESERVATION_END_DATE", item.end);
        intent.putExtra("jp.co.sharp.android.oneseg.EXTRA_KEY_RESERVATION_PROGRAM_NAME", item.title);

        boolean reserved = startActivitySafely(activity, intent);

        // When the launch failed, the progress dialog closes at once and the toast from
        // startActivitySafely explains why.
        if (!reserved) {
            try {
                progressDialog.dismiss();
            } catch (Throwable e) {
            }
        } else {
            // On success, after 1500 ms on the main thread, the progress dialog is closed. The
            // completion text then has #station# and #title# replaced by the station label and
            // program title, and the reservation list is opened. Dismiss failures are ignored so
            // the toast and the list still follow.
            new Handler(activity.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    try {
                        progressDialog.dismiss();
                    } catch (Throwable e) {
                    }
                    String reservedComplete = activity.getString(R.string.reservation_complete);
                    reservedComplete = reservedComplete.replace("#station#", station.label);
                    reservedComplete = reservedComplete.replace("#title#", item.title);
                    Toast.makeText(activity.getApplicationContext(), reservedComplete, Toast.LENGTH_LONG).show();
                    openReservationList(activity);
                };

            }, 1500L);
        }
    }

}
