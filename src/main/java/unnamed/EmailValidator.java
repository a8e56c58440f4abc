package unnamed;

import android.content.Context;
import android.util.Patterns;

/**
 * The field must hold an e-mail address (surrounding white space ignored). An empty field passes;
 * RequiredValidator is the rule for that.
 */
public final class EmailValidator extends FieldValidator {

    public EmailValidator(Context context) {
        super(context, R.string.email_invalid);
    }

    @Override
    public boolean isValid(String value) {
        if (value == null || value.trim().length() == 0) {
            return true;
        }
        return Patterns.EMAIL_ADDRESS.matcher(value.trim()).matches();
    }
}
