package unnamed;

import android.content.Context;
import android.text.TextUtils;

/**
 * The field must hold more than white space.
 */
public final class RequiredValidator extends FieldValidator {

    public RequiredValidator(Context context) {
        super(context, R.string.field_required);
    }

    @Override
    public boolean isValid(String value) {
        return !TextUtils.isEmpty(value) && value.trim().length() > 0;
    }
}
