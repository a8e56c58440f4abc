package unnamed;

import java.util.ArrayList;

/**
 * The fields of one form. validate() checks every field, so each shows its own error, and the first
 * invalid field takes the focus.
 */
public final class FormValidator {

    private final ArrayList<TextFieldWrapper> fields = new ArrayList<TextFieldWrapper>();

    public void addField(TextFieldWrapper field) {
        fields.add(field);
    }

    /**
     * True when every field passes.
     */
    public boolean validate() {
        boolean valid = true;
        for (TextFieldWrapper field : fields) {
            if (!field.validate()) {
                if (valid) {
                    field.getField().requestFocus();
                }
                valid = false;
            }
        }
        return valid;
    }

    /**
     * Same as validate().
     */
    public boolean isValid() {
        return validate();
    }
}
