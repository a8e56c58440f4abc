package unnamed;

import java.lang.reflect.Array;

/**
 * Copy-on-change helpers for arrays: each returns a new array and leaves the given one as it was.
 */
public final class ArrayUtils {

    /**
     * The array without the first element equal to element (equals, or both null). When there is no
     * such element a copy of the array is returned; a null array gives null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] remove(T[] array, T element) {
        if (array == null) {
            return null;
        }
        int index = -1;
        for (int i = 0; i < array.length; i++) {
            if (element == null ? array[i] == null : element.equals(array[i])) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            return array.clone();
        }
        T[] result = (T[]) Array.newInstance(array.getClass().getComponentType(), array.length - 1);
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index + 1, result, index, array.length - index - 1);
        return result;
    }

    /**
     * As remove: the first equal string is taken out.
     */
    public static String[] removeElement(String[] array, String element) {
        return remove(array, element);
    }

    /**
     * Same as removeElement.
     */
    public static String[] removeItem(String[] array, String element) {
        return removeElement(array, element);
    }

    /**
     * The array with element inserted at index (0 to length), later elements moved up by one. A null
     * array counts as empty.
     *
     * @throws IndexOutOfBoundsException when index is outside 0 to length
     */
    public static String[] add(String[] array, int index, String element) {
        int length = array == null ? 0 : array.length;
        if (index < 0 || index > length) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Length: " + length);
        }
        String[] result = new String[length + 1];
        if (length > 0) {
            System.arraycopy(array, 0, result, 0, index);
            System.arraycopy(array, index, result, index + 1, length - index);
        }
        result[index] = element;
        return result;
    }
}
