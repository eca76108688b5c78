import java.io.IOException;
import java.util.Vector;

/**
 * Reads a ZIP or JAR archive held in memory through its central directory.
 */
final class ZipReader {

    /**
     * Walks the central directory, adds every entry name to names when names is not null, and
     * returns the bytes of the entry called name (stored ones copied, deflated ones inflated), or
     * null when there is none.
     */
    static byte[] read(byte[] zip, String name, Vector names) throws IOException {
        // The end-of-central-directory record is the last 22 bytes, unless a comment follows it.
        int end = zip.length - 22;
        while (end >= 0 && readInt(zip, end) != 0x06054b50) {
            end--;
        }
        if (end < 0) {
            throw new IOException("Это не ZIP-архив");
        }
        int count = readShort(zip, end + 10);
        int entry = readInt(zip, end + 16);
        for (int i = 0; i < count; i++) {
            int method = readShort(zip, entry + 10);
            int nameLength = readShort(zip, entry + 28);
            String entryName = new String(zip, entry + 46, nameLength, "UTF-8");
            if (names != null) {
                names.addElement(entryName);
            }
            if (entryName.equals(name)) {
                int size = readInt(zip, entry + 24);
                int local = readInt(zip, entry + 42);
                int start = local + 30 + readShort(zip, local + 26) + readShort(zip, local + 28);
                if (method == 8) {
                    return Inflater.inflate(zip, start, start + readInt(zip, entry + 20), size);
                }
                if (method != 0) {
                    throw new IOException("Неизвестный метод сжатия: " + method);
                }
                byte[] data = new byte[size];
                System.arraycopy(zip, start, data, 0, size);
                return data;
            }
            entry += 46 + nameLength + readShort(zip, entry + 30) + readShort(zip, entry + 32);
        }
        return null;
    }

    private static int readShort(byte[] data, int offset) {
        return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8;
    }

    private static int readInt(byte[] data, int offset) {
        return readShort(data, offset) | readShort(data, offset + 2) << 16;
    }
}
