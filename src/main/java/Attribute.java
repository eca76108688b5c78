import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An attribute of a class, field, method or Code attribute. Code is read into a CodeAttribute;
 * any other attribute keeps its bytes and is written back as it was.
 */
class Attribute {

    int nameIndex;
    byte[] data;

    Attribute(int nameIndex, byte[] data) {
        this.nameIndex = nameIndex;
        this.data = data;
    }

    static Attribute read(DataInputStream stream, ClassLayout[] layouts) throws IOException {
        int nameIndex = stream.readUnsignedShort();
        byte[] data = new byte[stream.readInt()];
        stream.readFully(data);
        if (isNamed(layouts, nameIndex, "Code")) {
            return new CodeAttribute(nameIndex, new DataInputStream(new ByteArrayInputStream(data)), layouts);
        }
        return new Attribute(nameIndex, data);
    }

    static Attribute[] readAll(DataInputStream stream, ClassLayout[] layouts) throws IOException {
        Attribute[] attributes = new Attribute[stream.readUnsignedShort()];
        for (int i = 0; i < attributes.length; i++) {
            attributes[i] = read(stream, layouts);
        }
        return attributes;
    }

    static void writeAll(DataOutputStream stream, Attribute[] attributes, int count) throws IOException {
        stream.writeShort(count);
        for (int i = 0; i < count; i++) {
            byte[] body = attributes[i].body();
            stream.writeShort(attributes[i].nameIndex);
            stream.writeInt(body.length);
            stream.write(body);
        }
    }

    static boolean isNamed(ClassLayout[] layouts, int index, String name) {
        return layouts[index] instanceof Utf8Constant && ((Utf8Constant) layouts[index]).value.equals(name);
    }

    // The bytes after the attribute's length.
    byte[] body() throws IOException {
        return data;
    }
}
