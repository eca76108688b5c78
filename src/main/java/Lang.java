/*
 * Loads the whole /lang.txt resource, decodes it as UTF-8 and splits it at '\n' into key=text
 * lines that fill a Hashtable; get looks a text up by its key.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The interface texts, read from the UTF-8 resource /lang.txt of key=text lines.
 */
final class Lang {

    private final Hashtable texts = new Hashtable();

    Lang() throws IOException {
        InputStream input = getClass().getResourceAsStream("/lang.txt");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int read;
        while ((read = input.read()) != -1) {
            bytes.write(read);
        }
        input.close();
        String all = new String(bytes.toByteArray(), "UTF-8");
        int start = 0;
        while (start < all.length()) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = all.length();
            }
            String line = all.substring(start, end);
            int equals = line.indexOf('=');
            // A line needs an '=' after at least one character; the key is kept untrimmed, the
            // text trimmed (which also drops a trailing '\r'), and a repeated key keeps its last
            // text.
            if (equals > 0) {
                texts.put(line.substring(0, equals), line.substring(equals + 1).trim());
            }
            start = end + 1;
        }
    }

    String get(String key) {
        return (String) texts.get(key);
    }
}
