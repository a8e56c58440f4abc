/*
 * Handles an Apache HttpClient response by reading a 200 body as text and passing it to a
 * TextCallback, unzipping the first entry when the content type mentions zip. Any failure,
 * including a non-200 status or an exception from the callback, is caught and kept instead of
 * thrown, so a caller must check getError after execute; handleResponse always returns null.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;

public final class HttpContentLoader {
  public interface TextCallback {

    void onText(String text) throws Throwable;
  }
  
  
  static final class ContentResponseHandler implements ResponseHandler<Void> {
    private Throwable error;
    private final TextCallback callback;

    public ContentResponseHandler(TextCallback callback) {
      this.callback = callback;
    }

    /**
     * Lines are joined without separators, so "a\nb" becomes "ab", and bytes are decoded with the
     * platform default charset; on an IOException the text read so far is returned. Closing the
     * reader also closes the stream passed in.
     */
    private static String readBody(InputStream is) {
      BufferedReader reader = null;
      StringBuilder responseBody = new StringBuilder();
      try {
        reader = new BufferedReader(new InputStreamReader(is));
        String line = null;
        while ((line = reader.readLine()) != null) {
          responseBody.append(line);
        }
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        if (reader != null) {
          try {
            reader.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
      return responseBody.toString();
    }
    
    
    /**
     * Only status 200 is accepted; any other code, even 204, becomes an HttpResponseException
     * stored in error.
     */
    private Void handleHttpResponse(HttpResponse response) throws ClientProtocolException, IOException {
      try {
        final int statusCode = response.getStatusLine().getStatusCode();
        if(statusCode == 200) {
          if(isZipResponse(response)) {
            InputStream binaryStream = response.getEntity().getContent();
            ZipInputStream zipInput = new ZipInputStream(binaryStream);
            // An archive with no entries is reported as an IOException through error.
            if(zipInput.getNextEntry() == null) {
              throw new IOException("Empty ZIP");
            }
            try {
              // The first entry's text is what the callback receives, as with a plain body.
              final String responseBody = readBody(zipInput);
              callback.onText(responseBody);
            } finally {
              // Each close is guarded separately because readBody has already closed the stream
              // through its reader, and one failing close must not skip the others.
              try { zipInput.closeEntry(); } catch(Exception ex) {}
              try { zipInput.close(); } catch(Exception ex) {}
              try { binaryStream.close(); } catch(Exception ex) {}              
            }
          } else {
            final InputStream binaryStream = response.getEntity().getContent();
            final String responseBody = readBody(binaryStream);
            try {
              callback.onText(responseBody);
            } finally {
              try { binaryStream.close(); } catch(Exception ex) {}              
            }
          }
        } else {
          throw new HttpResponseException(statusCode, "DL failure");
        }
      } catch(Throwable ex) {
        error = ex;
      }
      return null;
    }

    public final Throwable getError() {
      return error;
    }

    
    // overrides
    
    @Override
    public final Void handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
      return handleHttpResponse(response);
    }
    
    
    // implementation details
    
    private static boolean isZipResponse(HttpResponse response) {
      final Header ctype = response.getEntity().getContentType();
      final String value;
      if(ctype == null || (value = ctype.getValue()) == null) {
        return false;
      }
      return value.contains("zip");
    }
  }
}
