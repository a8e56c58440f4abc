// Stand-in for okio's Sink, the type the unused CloseableDelegate in package unnamed forwards to.
// Members as used only.
package unnamed;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

/**
 * Where bytes are written to.
 */
public interface Sink extends Closeable, Flushable {

    @Override
    void flush() throws IOException;

    @Override
    void close() throws IOException;
}
