import java.io.UnsupportedEncodingException;

/**
 * Percent-encodes text for a URL query: letters, digits and "-_.*" stay, every other byte of the
 * text's UTF-8 form becomes %XX.
 */
final class UrlEncoder {

    static String encode(String text) throws UnsupportedEncodingException {
        byte[] bytes = text.getBytes("UTF-8");
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || "-_.*".indexOf(b) >= 0) {
                buffer.append((char) b);
            } else {
                buffer.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return buffer.toString();
    }
}
