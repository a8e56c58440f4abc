package unnamed;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The spinner shown while a request to the server runs (backup, restore).
 */
public final class LoadingDialog extends ProgressDialog {

    private LoadingDialog(Context context) {
        super(context);
    }

    public static final class Builder {

        private final Context context;

        private int style = ProgressDialog.STYLE_HORIZONTAL;

        private CharSequence message;

        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * A spinning wheel.
         */
        public Builder withDefaultStyle() {
            style = ProgressDialog.STYLE_SPINNER;
            return this;
        }

        /**
         * "Please wait…" (R.string.loading_message).
         */
        public Builder withDefaultMessage() {
            message = context.getString(R.string.loading_message);
            return this;
        }

        /**
         * Back closes it, as with any dialog; a touch outside does not. The code that started the
         * request dismisses it when the request ends.
         */
        public Builder withDefaultCancelable() {
            cancelable = true;
            return this;
        }

        public LoadingDialog build() {
            LoadingDialog dialog = new LoadingDialog(context);
            dialog.setProgressStyle(style);
            dialog.setIndeterminate(true);
            if (message != null) {
                dialog.setMessage(message);
            }
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }
}
