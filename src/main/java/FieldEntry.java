import java.io.DataInputStream;
import java.io.IOException;

/**
 * One field entry of a class file: access flags, the constant-pool indices of its name and
 * descriptor, and its attributes.
 */
final class FieldEntry {

    int accessFlags;
    int nameIndex;
    int descriptorIndex;
    Attribute[] attributes = new Attribute[0];

    FieldEntry(int accessFlags, int nameIndex, int descriptorIndex) {
        this.accessFlags = accessFlags;
        this.nameIndex = nameIndex;
        this.descriptorIndex = descriptorIndex;
    }

    FieldEntry(DataInputStream stream, ClassLayout[] layouts) throws IOException {
        this(stream.readUnsignedShort(), stream.readUnsignedShort(), stream.readUnsignedShort());
        attributes = Attribute.readAll(stream, layouts);
    }
}
