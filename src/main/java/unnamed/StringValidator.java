package unnamed;

/**
 * Whether a string is usable as a value: not null and more than white space.
 */
public final class StringValidator {

    public static boolean isValid(String value) {
        return value != null && value.trim().length() > 0;
    }
}
