/*
 * Declares a callback that takes an int index and a value of any type.
 */
package unnamed;

public interface IndexedValueCallback {

    <T> void onValue(int index, T value);

}
