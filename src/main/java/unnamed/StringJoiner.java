package unnamed;

/**
 * Joins strings with a separator, e.g. join({"1", "2", "3"}, ",") gives "1,2,3".
 */
public final class StringJoiner {

    /**
     * Null elements count as empty strings; an empty array gives "" and a null array null.
     */
    public static String join(String[] items, String separator) {
        if (items == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                builder.append(separator);
            }
            if (items[i] != null) {
                builder.append(items[i]);
            }
        }
        return builder.toString();
    }
}
