/*
 * Builds the app's custom popups (tutorial, alert, confirm and credits) from layout resources,
 * plus a channel number lookup. The AlertDialog variants inflate a layout and call builder.show(),
 * and only then set the window width to dialogWidth and center it. The confirm variants dismiss
 * the dialog before calling the ConfirmCallback from the ok or cancel button. They also store that
 * callback in a shared static field, which the next confirm call overwrites.
 */
package vn.dralevia.android.tv.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import tv.belteren.R;

import vn.dralevia.android.tv.model.ProgramItem;
import vn.dralevia.android.tv.model.TvAlarmItem;

public final class PopupDialogs {
    /**
     * Holds the callback from the most recent confirm call of any variant; it is shared across
     * callers and replaced on every such call.
     */
    public static ConfirmCallback callback = null;
	/**
	 * Window width in pixels, applied to each dialog once it is shown. The field is public and
	 * mutable, so a change affects every dialog shown afterwards from any caller.
	 */
	public static int dialogWidth = 600;
    
    /**
     * The tutorial key is marked as shown through AppPreferences only if the box is ticked at the
     * moment OK is pressed. Closing the dialog any other way records nothing, so it appears again.
     */
    public static void showTutorialDialog(final Activity activity, final int tutorialKey, final String text) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View layout = inflater.inflate(R.layout.dialog_tutorial, (ViewGroup) activity.findViewById(R.id.dialog_root_layout));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(layout);
        
        TextView textDetail = (TextView) layout.findViewById(R.id.details_description);
        final CheckBox checkBox = (CheckBox) layout.findViewById(R.id.check_dont_show_next_time);
        textDetail.setText(text);
        
        // builder.show() creates and displays the dialog; the width and gravity below are applied
        // to the window that is already visible.
        final AlertDialog dialog = builder.show();

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = dialogWidth;
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        
        Button btn = (Button) layout.findViewById(R.id.btn_ok);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBox.isChecked()) {
                    AppPreferences.setDialogTutorialShown(activity, tutorialKey);
                }
                dialog.dismiss();
            }
        });
    }
    
    /**
     * A null or empty title leaves the layout's own title text, while the body text is always set.
     * The only action is OK, which just dismisses the dialog.
     */
    public static void showAlertDialog(final Activity activity, final String title, String text) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View layout = inflater.inflate(R.layout.dialog_alert_custom, (ViewGroup) activity.findViewById(R.id.dialog_root_layout));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(layout);
        
        TextView textDetail = (TextView) layout.findViewById(R.id.details_description);
        textDetail.setText(text);
        
        TextView titleView = (TextView) layout.findViewById(R.id.popup_title);
        if (title != null && title.length() > 0) {
            titleView.setText(title);
        }
        final AlertDialog dialog = builder.show();

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = dialogWidth;
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);

        Button btn = (Button) layout.findViewById(R.id.btn_ok);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * The callback is also stored in the static field, but the handlers below use the one passed
     * to this call. It must be non-null or the click throws.
     */
    public static void showConfirmDialog(final Activity activity, final String title, final String text,
            final int dialogId, final ConfirmCallback callback) {
    	PopupDialogs.callback = callback;
        LayoutInflater inflater = LayoutInflater.from(activity);
        View layout = inflater.inflate(R.layout.dialog_confirm_custom, (ViewGroup) activity.findViewById(R.id.dialog_root_layout));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(layout);

        TextView textDetail = (TextView) layout.findViewById(R.id.details_description);
        textDetail.setText(text);
        
        TextView titleView = (TextView) layout.findViewById(R.id.popup_title);
        if (title != null && title.length() > 0) {
            titleView.setText(title);
        }
        final AlertDialog dialog = builder.show();
        
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = dialogWidth;
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        
        // Each button dismisses first and then calls the callback, so a callback that opens
        // another dialog does so after this one is gone.
        Button ok = (Button) layout.findViewById(R.id.btn_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callback.onConfirm();
            }
        });
        
        final Button cancel = (Button) layout.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callback.onCancel();
            }
        });
    }

    /**
     * Same flow as showConfirmDialog, with the ok and cancel labels replaced by the given strings
     * before the listeners are attached.
     */
    public static void showConfirmDialogWithButtons(final Activity activity, final String title, final String text,
            final int dialogId, final ConfirmCallback callback, final String okButtonText,
            final String cancelButtonText) {
    	PopupDialogs.callback = callback;
    	LayoutInflater inflater = LayoutInflater.from(activity);
        View layout = inflater.inflate(R.layout.dialog_confirm_custom, (ViewGroup) activity.findViewById(R.id.dialog_root_layout));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(layout);

        TextView textDetail = (TextView) layout.findViewById(R.id.details_description);
        textDetail.setText(text);
        
        TextView titleView = (TextView) layout.findViewById(R.id.popup_title);
        if (title != null && title.length() > 0) {
            titleView.setText(title);
        }
        final AlertDialog dialog = builder.show();
        
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = dialogWidth;
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        
        Button ok = (Button) layout.findViewById(R.id.btn_ok);
        ok.setText(okButtonText);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callback.onConfirm();
            }
        });
        
        Button cancel = (Button) layout.findViewById(R.id.btn_cancel);
        cancel.setText(cancelButtonText);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callback.onCancel();
            }
        });
    }

    /**
     * Uses a plain Dialog without a title bar, so it needs only a Context rather than an Activity.
     * setLayout first sizes the window to wrap content, and then the width is replaced by
     * dialogWidth. The dialog is shown last, after both listeners are attached.
     */
    public static void showCustomConfirmDialog(final Context context, final String title, final String text,
            final ConfirmCallback callback) {
    	PopupDialogs.callback = callback;
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm_custom);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        TextView textDetail = (TextView) dialog.findViewById(R.id.details_description);
        textDetail.setText(text);
        
        TextView titleView = (TextView) dialog.findViewById(R.id.popup_title);
        if (title != null && title.length() > 0) {
            titleView.setText(title);
        }

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = dialogWidth;
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        
        Button ok = (Button) dialog.findViewById(R.id.btn_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callback.onConfirm();
            }
        });
        
        final Button cancel = (Button) dialog.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callback.onCancel();
            }
        });
        dialog.show();
    }

    /**
     * The dialog is shown only when credits are non-empty; otherwise it is built but never
     * displayed. Each "|" and "," becomes a line break and each colon is followed by one. For
     * example, "Cast:A,B|Dir:C" becomes "Cast:", "A", "B", "Dir:" and "C" on separate lines.
     */
    public static void showCreditsDialog(final Context context, final ProgramItem programInfo) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_list_actor);
        TextView actorTextView = (TextView) dialog.findViewById(R.id.details_actor);
        if (programInfo.credits != null && programInfo.credits.length() > 0) {
            actorTextView.setText(
                    programInfo.credits.replace("|", "\n").replace(":", ":\n").replace(",", "\n"));
            dialog.show();
        }
    }

    /**
     * Same formatting and empty-credits rule as the ProgramItem overload, but the credits come
     * from a TvAlarmItem.
     */
    public static void showCreditsDialog(final Context context, final TvAlarmItem programInfo) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_list_actor);
        TextView actorTextView = (TextView) dialog.findViewById(R.id.details_actor);
        if (programInfo.credits != null && programInfo.credits.length() > 0) {
            actorTextView.setText(
                    programInfo.credits.replace("|", "\n").replace(":", ":\n").replace(",", "\n"));
            dialog.show();
        }
    }

    /**
     * Maps numbers 1 through 47 by position in the table: 1 gives 10 and 47 gives 62. Zero,
     * negatives and anything above 47 fail the bounds test and are returned unchanged.
     */
    public static int mapChannelNumber(int number) {
        int index = number - 1;
        int[] numbers = new int[] { 10, 22, 20, 17, 18, 19, 21, 26, 28, 25, 29, 27, 23, 24, 31,
                37, 34, 36, 32, 30, 39, 35, 33, 38, 45, 41, 40, 42, 44, 43, 49, 48, 47, 46, 50, 53,
                52, 51, 54, 55, 61, 57, 56, 60, 59, 58, 62 };
        return (index >= 0 && index < numbers.length) ? numbers[index] : number;
    }
}
