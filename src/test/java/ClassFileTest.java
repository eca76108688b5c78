/*
 * Tests the class-file model, the inflater and the Huffman table builder, using the compiled
 * Sample class and data packed by java.util.zip.Deflater. The static helpers read, parse, write
 * and search that class, and MainTest reuses sampleBytes, parse and write.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Deflater;

import org.junit.Test;

import static org.junit.Assert.*;

public class ClassFileTest {

    static byte[] sampleBytes() throws Exception {
        DataInputStream input = new DataInputStream(ClassFileTest.class.getResourceAsStream("Sample.class"));
        // The array is sized by available(), and readFully throws EOFException if the stream ends
        // before filling it.
        byte[] data = new byte[input.available()];
        input.readFully(data);
        return data;
    }

    static ClassFile parse(byte[] data) throws Exception {
        return new ClassFile(new DataInputStream(new ByteArrayInputStream(data)));
    }

    static byte[] write(ClassFile classFile) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        classFile.write(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    static MethodInfo method(ClassFile classFile, String name) {
        for (int i = 0; i < classFile.methodCount; i++) {
            // Names are resolved through the constant pool; when no method matches, null comes
            // back and the caller fails with a NullPointerException.
            if (classFile.getUtf8(classFile.methods[i].nameIndex).equals(name)) {
                return classFile.methods[i];
            }
        }
        return null;
    }

    @Test
    public void writesBackByteForByteAndKeepsGivenLocalVariables() throws Exception {
        byte[] data = sampleBytes();
        ClassFile classFile = parse(data);
        assertArrayEquals(data, write(classFile));

        LocalVariable[] variables = method(classFile, "total").getLocalVariables();
        String[] names = new String[variables.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = classFile.getUtf8(variables[i].nameIndex);
        }
        assertEquals(Arrays.asList("first", "second", "third", "sum"), Arrays.asList(names));

        // A count of 2 keeps first and second and drops third and sum, as the reparse below
        // confirms.
        method(classFile, "total").setLocalVariables(variables, 2);
        ClassFile saved = parse(write(classFile));
        assertEquals(2, method(saved, "total").getLocalVariables().length);
        assertEquals("second", saved.getUtf8(method(saved, "total").getLocalVariables()[1].nameIndex));
    }

    @Test
    public void marksParameterSlotsAndRejectsDescriptorWithoutEnd() throws Exception {
        ClassFile classFile = parse(sampleBytes());
        MethodInfo total = method(classFile, "total");
        int[] slots = new int[7];
        total.markParameterSlots(slots, 1, classFile);
        // first, second (a long: two slots) and third; sum is no parameter.
        assertArrayEquals(new int[] { 0, 1, 1, 0, 1, 0, 0 }, slots);

        // addConstant returns the new pool index; this descriptor has no closing parenthesis, so
        // marking must throw.
        total.descriptorIndex = classFile.addConstant(new Utf8Constant("(ILjava/lang/String;J"));
        try {
            total.markParameterSlots(slots, 0, classFile);
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    // Deflates data at the given level and checks the first block's type before inflating it.
    static void assertInflates(byte[] data, int level, int blockType) throws Exception {
        // The true flag gives raw deflate data with no zlib header, so packed[0] starts the first
        // block: bit 0 is BFINAL, bits 1 and 2 the type (0 stored, 1 fixed, 2 dynamic).
        Deflater deflater = new Deflater(level, true);
        deflater.setInput(data);
        deflater.finish();
        // The extra 1000 bytes leave room for block headers, so one deflate call returns all
        // output and size is its full length.
        byte[] packed = new byte[data.length + 1000];
        int size = deflater.deflate(packed);
        assertEquals(blockType, packed[0] >> 1 & 3);
        assertArrayEquals(data, Inflater.inflate(packed, 0, size, data.length));
    }

    @Test
    public void inflatesStoredFixedAndDynamicBlocks() throws Exception {
        byte[] text = "hello, hello, class file".getBytes("UTF-8");
        assertInflates(text, 0, 0);
        assertInflates(text, 9, 1);
        // Rare bytes get codes longer than nine bits, which HuffmanTree keeps in sub-tables.
        byte[] skewed = new byte[30000];
        Random random = new Random(1);
        for (int i = 0; i < skewed.length; i++) {
            // Seed 1 makes the data repeatable; absolute Gaussian values times 40 cluster near 0,
            // so a byte of 100 needs 2.5 deviations and high bytes are rare.
            skewed[i] = (byte) Math.min(255, Math.abs(random.nextGaussian()) * 40);
        }
        assertInflates(skewed, 9, 2);
    }

    @Test(expected = RuntimeException.class)
    public void codeLengthsThatDoNotFillTheCodeSpaceThrow() {
        // Lengths 1, 2 and 3 fill only 1/2 + 1/4 + 1/8 = 7/8 of the code space, leaving the code
        // incomplete.
        new HuffmanTree(new byte[] { 1, 2, 3 }, 3);
    }
}
