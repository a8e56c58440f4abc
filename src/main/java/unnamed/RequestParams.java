package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Named string parameters for an HttpRequestTask: form fields of a POST, or the query string of a
 * GET. Entries keep the order they were put in; putting a name again replaces its value.
 */
public final class RequestParams {

    private final Map<String, String> params = new LinkedHashMap<String, String>();

    /**
     * A null name or value is ignored.
     */
    public void put(String name, String value) {
        if (name != null && value != null) {
            params.put(name, value);
        }
    }

    final List<NameValuePair> toNameValuePairs() {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        return pairs;
    }

    /**
     * "a=1&b=x+y" style, UTF-8 URL-encoded; empty when there are no parameters.
     */
    final String toQueryString() {
        StringBuilder builder = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return toQueryString();
    }
}
