package unnamed;

/**
 * Picks labels by index, e.g. the day names of the chosen days.
 */
public final class LabelSelector {

    /**
     * The labels at the given indexes, in the order of indexes; indexes outside labels are skipped.
     * Null indexes give null.
     */
    public static String[] select(String[] labels, int[] indexes) {
        if (indexes == null) {
            return null;
        }
        int count = 0;
        String[] picked = new String[indexes.length];
        for (int index : indexes) {
            if (labels != null && index >= 0 && index < labels.length) {
                picked[count++] = labels[index];
            }
        }
        if (count == picked.length) {
            return picked;
        }
        String[] result = new String[count];
        System.arraycopy(picked, 0, result, 0, count);
        return result;
    }
}
