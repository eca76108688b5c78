import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A UTF-8 constant. readUTF and writeUTF use the modified UTF-8 of class files.
 */
final class Utf8Constant extends ClassLayout {

    final String value;

    Utf8Constant(String value) {
        super(1, null);
        this.value = value;
    }

    void write(DataOutputStream stream) throws IOException {
        stream.writeByte(tag);
        stream.writeUTF(value);
    }
}
