/*
 * Parses a class file from a stream in its fixed order (magic, version, constant pool, access
 * flags, this and super class, interfaces, fields, methods, class attributes), and write emits the
 * same sequence. The constant pool array is shared with the readers of fields, methods and
 * attributes so they can resolve names such as Code, and addConstant grows it for new entries. The
 * counts fieldCount and methodCount, not the array lengths, decide how many members write emits.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A whole class file, read into its constant pool, fields, methods and attributes and written back
 * in the same order, so an unchanged class writes back byte for byte.
 */
final class ClassFile {

    /**
     * The minor and major version are kept together as one int, the two u2 values after the magic.
     */
    private int version;
    // Slot 0 and the slot after a Long or Double stay null.
    private ClassLayout[] layouts;
    private int accessFlags;
    private int thisClass;
    private int superClass;
    private int[] interfaces;
    FieldEntry[] fields;
    int fieldCount;
    MethodInfo[] methods;
    int methodCount;
    private Attribute[] attributes;

    ClassFile(DataInputStream stream) throws IOException {
        // Every class file begins with the magic 0xCAFEBABE, so anything else is refused before
        // more is read.
        if (stream.readInt() != 0xCAFEBABE) {
            throw new IOException("Это не class-файл");
        }
        version = stream.readInt();
        // The stored count is one more than the last slot index, because slot 0 is never filled,
        // so reading starts at 1.
        layouts = new ClassLayout[stream.readUnsignedShort()];
        for (int i = 1; i < layouts.length; i++) {
            ClassLayout layout = layouts[i] = ClassLayout.read(stream);
            // Tags 5 and 6 are Long and Double, which take two slots, so the next index is skipped
            // and left null.
            if (layout.tag == 5 || layout.tag == 6) {
                i++;
            }
        }
        accessFlags = stream.readUnsignedShort();
        thisClass = stream.readUnsignedShort();
        superClass = stream.readUnsignedShort();
        interfaces = new int[stream.readUnsignedShort()];
        for (int i = 0; i < interfaces.length; i++) {
            interfaces[i] = stream.readUnsignedShort();
        }
        fields = new FieldEntry[fieldCount = stream.readUnsignedShort()];
        for (int i = 0; i < fieldCount; i++) {
            fields[i] = new FieldEntry(stream, layouts);
        }
        methods = new MethodInfo[methodCount = stream.readUnsignedShort()];
        for (int i = 0; i < methodCount; i++) {
            methods[i] = new MethodInfo(stream, layouts);
        }
        attributes = Attribute.readAll(stream, layouts);
    }

    void write(DataOutputStream stream) throws IOException {
        stream.writeInt(0xCAFEBABE);
        stream.writeInt(version);
        // The current array length is written as the count, so constants appended by addConstant
        // are counted too.
        stream.writeShort(layouts.length);
        for (int i = 1; i < layouts.length; i++) {
            // Null slots (slot 0 and those after a Long or Double) write nothing.
            if (layouts[i] != null) {
                layouts[i].write(stream);
            }
        }
        stream.writeShort(accessFlags);
        stream.writeShort(thisClass);
        stream.writeShort(superClass);
        stream.writeShort(interfaces.length);
        for (int i = 0; i < interfaces.length; i++) {
            stream.writeShort(interfaces[i]);
        }
        stream.writeShort(fieldCount);
        for (int i = 0; i < fieldCount; i++) {
            FieldEntry field = fields[i];
            writeMember(stream, field.accessFlags, field.nameIndex, field.descriptorIndex);
            // Fields write every attribute in their array, while methods below write only their
            // first attributeCount.
            Attribute.writeAll(stream, field.attributes, field.attributes.length);
        }
        stream.writeShort(methodCount);
        for (int i = 0; i < methodCount; i++) {
            MethodInfo method = methods[i];
            writeMember(stream, method.accessFlags, method.nameIndex, method.descriptorIndex);
            Attribute.writeAll(stream, method.attributes, method.attributeCount);
        }
        Attribute.writeAll(stream, attributes, attributes.length);
    }

    private static void writeMember(DataOutputStream stream, int accessFlags, int nameIndex, int descriptorIndex) throws IOException {
        stream.writeShort(accessFlags);
        stream.writeShort(nameIndex);
        stream.writeShort(descriptorIndex);
    }

    // Appends the constant to the pool and returns its index; existing entries are never reused.
    int addConstant(ClassLayout layout) {
        // Example: a pool of length 20 (slots 1..19) gets the new constant in slot 20 and becomes
        // length 21.
        ClassLayout[] oldLayouts = layouts;
        layouts = new ClassLayout[oldLayouts.length + 1];
        System.arraycopy(oldLayouts, 0, layouts, 0, oldLayouts.length);
        layouts[oldLayouts.length] = layout;
        return oldLayouts.length;
    }

    String getUtf8(int index) {
        return ((Utf8Constant) layouts[index]).value;
    }
}
