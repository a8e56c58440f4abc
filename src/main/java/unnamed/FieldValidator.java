package unnamed;

import android.content.Context;

/**
 * One rule for a text field (see TextFieldWrapper). A subclass says whether a value passes; the
 * message, a string resource, is what the field shows when it does not.
 */
public abstract class FieldValidator {

    protected final Context context;

    private final int messageResId;

    public FieldValidator(Context context, int messageResId) {
        this.context = context;
        this.messageResId = messageResId;
    }

    public abstract boolean isValid(String value);

    public String getMessage() {
        return context.getString(messageResId);
    }
}
