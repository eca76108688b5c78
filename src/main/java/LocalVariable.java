/*
 * Holds one LocalVariableTable entry as five u2 values, read and written in one order, so each
 * entry takes ten bytes.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One LocalVariableTable entry: the variable lives in slot index from startPc for length bytes.
 */
final class LocalVariable {

    int startPc;
    int length;
    int nameIndex;
    int descriptorIndex;
    int index;

    LocalVariable(DataInputStream stream) throws IOException {
        startPc = stream.readUnsignedShort();
        length = stream.readUnsignedShort();
        nameIndex = stream.readUnsignedShort();
        descriptorIndex = stream.readUnsignedShort();
        index = stream.readUnsignedShort();
    }

    /**
     * Writes the values in the order the constructor reads them, so an unchanged entry writes back
     * identically.
     */
    void write(DataOutputStream stream) throws IOException {
        stream.writeShort(startPc);
        stream.writeShort(length);
        stream.writeShort(nameIndex);
        stream.writeShort(descriptorIndex);
        stream.writeShort(index);
    }
}
