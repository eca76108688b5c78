/*
 * Holds one method entry of a class file: access flags, name and descriptor indices, and its
 * attributes, either read from a stream or given directly. Helpers find the method's first
 * CodeAttribute and forward slot marking and local-variable work to it.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class MethodInfo {

    public int accessFlags;
    public int nameIndex;
    public int descriptorIndex;
    public int attributeCount;
    public Attribute[] attributes;
    LocalVariable[] localVariables;

    /**
     * The stream must be at the method's access flags; four unsigned shorts are read, then exactly
     * attributeCount attributes through Attribute.read.
     */
    public MethodInfo(DataInputStream stream, ClassLayout[] layouts) throws IOException {
        accessFlags = stream.readUnsignedShort();
        nameIndex = stream.readUnsignedShort();
        descriptorIndex = stream.readUnsignedShort();
        attributeCount = stream.readUnsignedShort();
        attributes = new Attribute[attributeCount];
        for (int i = 0; i < attributeCount; i++) {
            attributes[i] = Attribute.read(stream, layouts);
        }
    }

    /**
     * attributeCount is fixed at 2, so newAttributes must hold at least two entries, and any
     * further ones are ignored by the loops here.
     */
    public MethodInfo(int newAccessFlags, int newNameIndex, int newDescriptorIndex, Attribute[] newAttributes) {
        accessFlags = newAccessFlags;
        nameIndex = newNameIndex;
        descriptorIndex = newDescriptorIndex;
        attributeCount = 2;
        attributes = newAttributes;
    }

    // Scans the descriptor up to its ')' and then lets the Code attribute mark the slots.
    public final void markParameterSlots(int[] slots, int offset, ClassFile classFile) {
        String s = classFile.getUtf8(descriptorIndex);
        for (int i = 0; i < s.length(); i++) {
            switch (s.charAt(i)) {
                // Object and array types are skipped whole, so letters inside a class name are not
                // taken as type codes; primitive codes match no case.
                case 'L':
                    do {
                        i++;
                    } while (s.charAt(i) != ';');
                    break;

                case '[':
                    char c;
                    do {
                        i++;
                    } while ((c = s.charAt(i)) == '[');
                    if (c == 'L') {
                        do {
                            i++;
                        } while (s.charAt(i) != ';');
                    }
                    break;

                // Only the first CodeAttribute marks slots; without one, slots stay untouched. A
                // descriptor with no ')' throws.
                case ')':
                    for (int j = 0; j < attributeCount; j++) {
                        if (attributes[j] instanceof CodeAttribute) {
                            ((CodeAttribute) attributes[j]).markSlots(slots, offset);
                            return;
                        }
                    }
                    return;
            }
        }

        throw new IllegalStateException("Неверный дескриптор метода");
    }

    /**
     * Returns the first CodeAttribute's localVariables, or null when the method has none.
     */
    public final LocalVariable[] getLocalVariables() {
        for (int i = 0; i < attributeCount; i++) {
            if (attributes[i] instanceof CodeAttribute) {
                return ((CodeAttribute) attributes[i]).localVariables;
            }
        }

        return null;
    }
    
    /**
     * Does nothing when the method has no CodeAttribute.
     */
    public final void setLocalVariables(LocalVariable[] aLocalVariables, int newLocalVariableCount) {
        for (int i = 0; i < attributeCount; i++) {
            if (attributes[i] instanceof CodeAttribute) {
                ((CodeAttribute) attributes[i]).setLocalVariables(aLocalVariables, newLocalVariableCount);
                return;
            }
        }
    }
}
