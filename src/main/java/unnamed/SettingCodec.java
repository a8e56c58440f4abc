package unnamed;

/**
 * Carries a stored text (a my-area file, its label) inside the backup's JSON as one escaped line:
 * backslash, quote, line breaks, tabs and other control characters, and every character outside
 * printable ASCII become escapes (\\, \", \n, \r, \t, \b, \f, \\uXXXX). decode reverses encode and
 * leaves text without escapes as it is, so plain text restored from a backup passes through.
 */
public final class SettingCodec {

    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\': out.append("\\\\"); break;
                case '"': out.append("\\\""); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                default:
                    if (c < 0x20 || c > 0x7e) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        return out.toString();
    }

    /**
     * An unknown or cut-off escape is kept as written.
     */
    public static String decode(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c != '\\' || i + 1 >= text.length()) {
                out.append(c);
                i++;
                continue;
            }
            char next = text.charAt(i + 1);
            switch (next) {
                case '\\': out.append('\\'); i += 2; break;
                case '"': out.append('"'); i += 2; break;
                case '\'': out.append('\''); i += 2; break;
                case 'n': out.append('\n'); i += 2; break;
                case 'r': out.append('\r'); i += 2; break;
                case 't': out.append('\t'); i += 2; break;
                case 'b': out.append('\b'); i += 2; break;
                case 'f': out.append('\f'); i += 2; break;
                case 'u':
                    if (i + 6 <= text.length()) {
                        try {
                            out.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
                            i += 6;
                            break;
                        } catch (NumberFormatException e) {
                            // kept as written
                        }
                    }
                    out.append(c);
                    i++;
                    break;
                default:
                    out.append(c);
                    i++;
            }
        }
        return out.toString();
    }
}
