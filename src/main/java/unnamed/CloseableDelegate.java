/*
 * Adapts a Sink to Closeable and Flushable by forwarding each close and flush call straight to it.
 */
package unnamed;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

/**
 * Closes and flushes through to the wrapped delegate.
 */
public final class CloseableDelegate implements Closeable, Flushable {

    /**
     * A null delegate is accepted here but makes close or flush throw NullPointerException.
     */
    private Sink delegate;
    Buffer buffer;

    public CloseableDelegate(Sink delegate) {
        this.delegate = delegate;
    }

    @Override
    public void close() throws IOException {
        delegate.close();
    }

    @Override
    public void flush() throws IOException {
        delegate.flush();
    }
}
