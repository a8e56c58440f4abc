/*
 * Clamps an int into the range from min to max; e.g. clamp(12, 0, 10) gives 10.
 */
package unnamed;

public final class MathUtils {

    public static int clamp(int value, int min, int max) {
        int result = value;
        // min is checked first, so if min exceeds max, clamp(5, 8, 3) returns 8.
        if (value < min) {
            result = min;
        } else if (value > max) {
            result = max;
        }
        return result;
    }
}
