import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A Code attribute. Its code, exception table and sub-attributes are kept as read; the entries of
 * its LocalVariableTable are read into localVariables and written back from there.
 */
final class CodeAttribute extends Attribute {

    int maxStack;
    int maxLocals;
    LocalVariable[] localVariables;
    private int localVariableCount;
    private Attribute localVariableTable;
    private byte[] code = new byte[0];
    private byte[] exceptionTable = new byte[0];
    private Attribute[] attributes = new Attribute[0];

    // An empty Code attribute for a new method.
    CodeAttribute(int nameIndex) {
        super(nameIndex, null);
    }

    CodeAttribute(int nameIndex, DataInputStream stream, ClassLayout[] layouts) throws IOException {
        super(nameIndex, null);
        maxStack = stream.readUnsignedShort();
        maxLocals = stream.readUnsignedShort();
        code = new byte[stream.readInt()];
        stream.readFully(code);
        // Each exception table entry is four u2 values.
        exceptionTable = new byte[stream.readUnsignedShort() * 8];
        stream.readFully(exceptionTable);
        attributes = readAll(stream, layouts);
        for (int i = 0; i < attributes.length; i++) {
            if (isNamed(layouts, attributes[i].nameIndex, "LocalVariableTable")) {
                localVariableTable = attributes[i];
                DataInputStream table = new DataInputStream(new ByteArrayInputStream(localVariableTable.data));
                localVariables = new LocalVariable[localVariableCount = table.readUnsignedShort()];
                for (int j = 0; j < localVariableCount; j++) {
                    localVariables[j] = new LocalVariable(table);
                }
            }
        }
    }

    // The first count entries of variables become the LocalVariableTable that a save writes.
    void setLocalVariables(LocalVariable[] variables, int count) {
        localVariables = variables;
        localVariableCount = count;
    }

    // Variables that start at offset 0 hold the parameters (and this), so their slots are marked.
    void markSlots(int[] slots, int offset) {
        for (int i = 0; i < localVariableCount; i++) {
            if (localVariables[i].startPc == 0) {
                slots[offset + localVariables[i].index] = 1;
            }
        }
    }

    byte[] body() throws IOException {
        if (localVariableTable != null) {
            ByteArrayOutputStream table = new ByteArrayOutputStream();
            DataOutputStream tableStream = new DataOutputStream(table);
            tableStream.writeShort(localVariableCount);
            for (int i = 0; i < localVariableCount; i++) {
                localVariables[i].write(tableStream);
            }
            localVariableTable.data = table.toByteArray();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(bytes);
        stream.writeShort(maxStack);
        stream.writeShort(maxLocals);
        stream.writeInt(code.length);
        stream.write(code);
        stream.writeShort(exceptionTable.length / 8);
        stream.write(exceptionTable);
        writeAll(stream, attributes, attributes.length);
        return bytes.toByteArray();
    }
}
