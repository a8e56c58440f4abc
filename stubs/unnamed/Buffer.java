// Stand-in for okio's Buffer, named by a field of the unused CloseableDelegate in package unnamed.
// No member of it is used.
package unnamed;

public final class Buffer {
}
