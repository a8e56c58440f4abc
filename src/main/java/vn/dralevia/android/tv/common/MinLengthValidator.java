/*
 * Field validator that accepts text whose trimmed length reaches a minimum of 1 (required-field
 * message) or 6 (password message).
 */
package vn.dralevia.android.tv.common;

import android.content.Context;
import android.text.TextUtils;

import tv.belteren.R;

import unnamed.FieldValidator;

public final class MinLengthValidator extends FieldValidator {

    private int minLength = 1;

    public MinLengthValidator(Context context) {
        super(context, R.string.field_required);
    }

    public MinLengthValidator(Context context, byte passwordFlag) {
        super(context, R.string.max_length_password);
        minLength = 6;
    }

    @Override
    public boolean isValid(String s) {
        // Blank text fails because "   " trims to length 0. With the minimum of 6, " abc12 " trims
        // to 5 characters and fails.
        return !TextUtils.isEmpty(s) && s != null && s.trim().length() >= minLength;
    }
}
