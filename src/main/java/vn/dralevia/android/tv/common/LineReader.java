/*
 * Reads one line from a Reader one character at a time, dropping the newline and stopping after
 * 4096 characters.
 */
package vn.dralevia.android.tv.common;

import java.io.IOException;
import java.io.Reader;

public final class LineReader {

    public static String readLine(Reader r) throws IOException {
        StringBuffer sb = new StringBuffer();
        int value;
        while (true) {
            value = r.read();
            if (value == -1 || (char)value == '\n') { 
                break;
            }
            sb.append((char) value);
            // Lines are cut at 4096 characters
            if (sb.length() == 4096) {
                break;
            }
        }
        // Returns null only at end of stream with nothing read, and an empty line gives "". A line
        // cut at 4096 continues on the next call, and a carriage return stays in the text.
        if (value != -1 || sb.length() != 0) {
            return sb.toString();
        }
        else {
            return null;
        }
    }

}
