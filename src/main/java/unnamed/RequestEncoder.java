package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Renders requests for the gateway: format 1 is UTF-8 lines, the request name and then key=value
 * elements whose values are escaped.
 */
public final class RequestEncoder {

    /** The request as bytes, or null for a format that is not supported. */
    public static byte[] encode(String[] payload, int format) throws UnsupportedEncodingException {
        if (format != 1) {
            return null;
        }
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < payload.length; i++) {
            text.append(payload[i]).append('\n');
        }
        return text.toString().getBytes("UTF-8");
    }

    /** Escapes a value so it stays on one line. */
    public String encode(String value) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\') {
                out.append("\\\\");
            } else if (c == '\n') {
                out.append("\\n");
            } else if (c == '\r') {
                out.append("\\r");
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
