/*
 * Adapts one ContentCallback to two delivery paths: a stream handler that wraps the bytes in a
 * UTF-8 BufferedReader for onReader, and a TextCallback that forwards an already-read string to
 * onText.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public final class ContentCallbacks {
  public interface ContentCallback {

    public abstract void onText(String s) throws Throwable;

    public abstract void onReader(Reader reader) throws Throwable;
  }
  

  static final class ReaderCallbackAdapter implements BinaryResponseHandlers.StreamHandler {

    private final ContentCallback delegate;

    public ReaderCallbackAdapter(ContentCallback callback) {
      delegate = callback;
    }

    /**
     * The reader, and with it the underlying stream, is closed once onReader returns, so the
     * callback must finish reading inside that call; its exceptions still propagate after the
     * close.
     */
    @Override
    public final void handle(InputStream content) throws Throwable {
      final Reader reader = new BufferedReader(new InputStreamReader(content, "UTF-8"));
      try {
        delegate.onReader(reader);
      } finally {
        reader.close();
      }
    }
  }


  static final class TextCallbackAdapter implements HttpContentLoader.TextCallback {

    private final ContentCallback delegate;

    public TextCallbackAdapter(ContentCallback callback) {
      this.delegate = callback;
    }

    @Override
    public final void onText(String content) throws Throwable {
      delegate.onText(content);
    }
  }  
}
