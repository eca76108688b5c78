import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One constant-pool entry: a UTF-8 one is a Utf8Constant, any other keeps its tag and raw bytes.
 * Long and Double take two slots, so the slot after them stays null.
 */
class ClassLayout {

    // Bytes after the tag, indexed by tag; zero marks a tag that is not a constant.
    private static final int[] SIZES = { 0, 0, 0, 4, 4, 8, 8, 2, 2, 4, 4, 4, 4, 0, 0, 3, 2, 4, 4, 2, 2 };

    final int tag;
    private final byte[] data;

    ClassLayout(int tag, byte[] data) {
        this.tag = tag;
        this.data = data;
    }

    static ClassLayout read(DataInputStream stream) throws IOException {
        int tag = stream.readUnsignedByte();
        if (tag == 1) {
            return new Utf8Constant(stream.readUTF());
        }
        if (tag >= SIZES.length || SIZES[tag] == 0) {
            throw new IOException("Неизвестная константа: " + tag);
        }
        byte[] data = new byte[SIZES[tag]];
        stream.readFully(data);
        return new ClassLayout(tag, data);
    }

    void write(DataOutputStream stream) throws IOException {
        stream.writeByte(tag);
        stream.write(data);
    }
}
