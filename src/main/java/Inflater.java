/*
 * Decodes a raw DEFLATE stream block by block into an output array of known size. Each block
 * header gives a last-block bit and a type: stored blocks are copied after aligning to a byte,
 * while fixed and dynamic blocks decode literal, length and distance symbols through
 * HuffmanTree.decodeSymbol over a BitInput. Back-references copy earlier output bytes, so the
 * output array also serves as the window. readBits and readSymbol turn BitInput's -1 end marker
 * into an IOException.
 */
import java.io.IOException;

/**
 * Inflates raw DEFLATE data: stored blocks, and blocks coded by HuffmanTree's fixed trees or by
 * trees built from a dynamic block's code lengths.
 */
final class Inflater {

    // Lengths 257..285 and distances 0..29: a base and a number of extra bits each.
    private static final int[] LENGTH_BASE = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258 };
    private static final int[] LENGTH_EXTRA = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0 };
    private static final int[] DISTANCE_BASE = { 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577 };
    // The order in which a dynamic block gives the code lengths of the code-length alphabet.
    private static final int[] ORDER = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };

    // Inflates data[offset..end) into size bytes.
    static byte[] inflate(byte[] data, int offset, int end, int size) throws IOException {
        BitInput input = new BitInput(data, offset, end);
        // The whole result is allocated at the given size up front; count is the index of the next
        // byte to write.
        byte[] output = new byte[size];
        int count = 0;
        boolean last;
        do {
            last = readBits(input, 1) == 1;
            int type = readBits(input, 2);
            if (type == 0) {
                // A stored block starts at a byte boundary with its length and the length's complement.
                input.skipBits(input.availableBits & 7);
                int length = readBits(input, 16);
                // The second 16 bits hold the length's complement and are read past.
                readBits(input, 16);
                while (length-- > 0) {
                    output[count++] = (byte) readBits(input, 8);
                }
                // In a do-while, continue jumps to the while test, so a stored block with the last
                // bit set ends the loop.
                continue;
            }
            HuffmanTree literals = HuffmanTree.fixedLiteralTree;
            HuffmanTree distances = HuffmanTree.fixedDistanceTree;
            if (type == 2) {
                // Example: 5 bits reading 29 give 286 literal/length codes, and 4 bits reading 15
                // give all 19 code-length codes.
                int literalCount = readBits(input, 5) + 257;
                int distanceCount = readBits(input, 5) + 1;
                int orderCount = readBits(input, 4) + 4;
                byte[] lengths = new byte[19];
                // Lengths not given stay 0, so those code-length symbols get no code.
                for (int i = 0; i < orderCount; i++) {
                    lengths[ORDER[i]] = (byte) readBits(input, 3);
                }
                HuffmanTree lengthTree = new HuffmanTree(lengths, 19);
                lengths = new byte[literalCount + distanceCount];
                // Literal and distance lengths are decoded as one sequence, so a repeat may run
                // across from one to the other; i advances inside the repeat loop.
                for (int i = 0; i < lengths.length;) {
                    int symbol = readSymbol(input, lengthTree);
                    if (symbol < 16) {
                        lengths[i++] = (byte) symbol;
                    } else {
                        // 16 repeats the previous length 3..6 times, 17 and 18 repeat zero 3..10 and 11..138 times.
                        byte value = symbol == 16 ? lengths[i - 1] : 0;
                        int repeat = symbol == 16 ? 3 + readBits(input, 2) : symbol == 17 ? 3 + readBits(input, 3) : 11 + readBits(input, 7);
                        while (repeat-- > 0) {
                            lengths[i++] = value;
                        }
                    }
                }
                literals = new HuffmanTree(lengths, literalCount);
                byte[] distanceLengths = new byte[distanceCount];
                System.arraycopy(lengths, literalCount, distanceLengths, 0, distanceCount);
                // The distance lengths begin at literalCount in the combined array and are copied
                // into their own array for their tree.
                distances = new HuffmanTree(distanceLengths, distanceCount);
            } else if (type != 1) {
                throw new IOException("Неверный тип блока");
            }
            int symbol;
            // Symbol 256 ends the block; below it is a literal byte, above it a length code.
            while ((symbol = readSymbol(input, literals)) != 256) {
                if (symbol < 256) {
                    output[count++] = (byte) symbol;
                } else {
                    symbol -= 257;
                    // Example: symbol 265 becomes index 8, base 11 with 1 extra bit, so the length
                    // is 11 or 12.
                    int length = LENGTH_BASE[symbol] + readBits(input, LENGTH_EXTRA[symbol]);
                    symbol = readSymbol(input, distances);
                    // Distance codes 4 and up take (code - 2) / 2 extra bits.
                    int distance = DISTANCE_BASE[symbol] + readBits(input, symbol < 4 ? 0 : (symbol - 2) / 2);
                    // Bytes are copied one at a time so a distance shorter than the length repeats
                    // output just written: distance 1 with length 5 writes the previous byte five
                    // times.
                    while (length-- > 0) {
                        output[count] = output[count - distance];
                        count++;
                    }
                }
            }
        } while (!last);
        return output;
    }

    private static int readBits(BitInput input, int n) throws IOException {
        int bits = input.peekBits(n);
        if (bits < 0) {
            throw new IOException("Неожиданный конец данных");
        }
        input.skipBits(n);
        return bits;
    }

    private static int readSymbol(BitInput input, HuffmanTree tree) throws IOException {
        int symbol = tree.decodeSymbol(input);
        if (symbol < 0) {
            throw new IOException("Неожиданный конец данных");
        }
        return symbol;
    }
}
