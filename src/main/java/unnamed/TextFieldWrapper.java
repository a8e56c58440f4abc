package unnamed;

import android.widget.EditText;

import java.util.ArrayList;

/**
 * An EditText with its rules. validate() checks them in the order they were added and shows the
 * first failing rule's message on the field.
 */
public final class TextFieldWrapper {

    private final EditText field;

    private final ArrayList<FieldValidator> validators = new ArrayList<FieldValidator>();

    public TextFieldWrapper(EditText field) {
        this.field = field;
    }

    public void addValidator(FieldValidator validator) {
        validators.add(validator);
    }

    public EditText getField() {
        return field;
    }

    /**
     * True when every rule passes (and clears the field's error); otherwise the first failing rule's
     * message is set as the field's error and false is returned. A field without rules is valid.
     */
    public boolean validate() {
        String value = field.getText().toString();
        for (FieldValidator validator : validators) {
            if (!validator.isValid(value)) {
                field.setError(validator.getMessage());
                return false;
            }
        }
        field.setError(null);
        return true;
    }
}
