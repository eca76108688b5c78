/**
 * Builds a lookup table for a canonical prefix code from one bit length per symbol, then decodes
 * symbols from a BitInput with it. The constructor has buildTable fill lookupTable once, and
 * decodeSymbol only reads it. Each decode peeks bits, finds the entry, and skips exactly the
 * matched code's length. Two shared instances are built at class load from DEFLATE's fixed
 * literal/length and distance code lengths.
 */
public final class HuffmanTree {

    /**
     * Entries pack symbol << 4 | code length. Negative entries instead pack -(sub-table offset) <<
     * 4 | the longest code length in that sub-table. The first 512 entries are indexed by the next
     * 9 input bits, and sub-tables follow them.
     */
    private short[] lookupTable;
    public static HuffmanTree fixedLiteralTree;
    public static HuffmanTree fixedDistanceTree;

    static {
        // These lengths fill the code space exactly, as buildTable requires: 144·256 + 112·128 +
        // 24·512 + 8·256 = 65536.
        byte[] literalLengths = new byte[288];
        int i = 0;
        while (i < 144) {
            literalLengths[i++] = 8;
        }
        while (i < 256) {
            literalLengths[i++] = 9;
        }
        while (i < 280) {
            literalLengths[i++] = 7;
        }
        while (i < 288) {
            literalLengths[i++] = 8;
        }
        fixedLiteralTree = new HuffmanTree(literalLengths, 288);
        byte[] distanceLengths = new byte[32];
        int j = 0;
        while (j < 32) {
            distanceLengths[j++] = 5;
        }
        fixedDistanceTree = new HuffmanTree(distanceLengths, 32);
    }

    public HuffmanTree(byte[] codeLengths, int count) {
        buildTable(codeLengths, count);
    }

    private void buildTable(byte[] codeLengths, int count) {
        int[] lengthCounts = new int[16];
        int[] nextCodes = new int[16];
        for (int i = 0; i < count; i++) {
            byte codeLength;
            if ((codeLength = codeLengths[i]) > 0) {
                lengthCounts[codeLength]++;
            }
        }
        // Codes are kept left-aligned in 16 bits, so a code of length len takes 1 << (16 - len) of
        // the space, and a complete code set ends at exactly 65536.
        int currentCode = 0;
        int tableSize = 512;
        for (int len = 1; len <= 15; len++) {
            nextCodes[len] = currentCode;
            currentCode += lengthCounts[len] << (16 - len);
            if (len >= 10) {
                int prevFirstFree = nextCodes[len] & 0x1ff80;
                int currFirstFree = currentCode & 0x1ff80;
                tableSize += (currFirstFree - prevFirstFree) >> (16 - len);
            }
        }
        if (currentCode != 65536) {
            throw new RuntimeException("Длина кода не складывается должным образом.");
        }
        lookupTable = new short[tableSize];
        int nextFree = 512;
        int currentBits = 15;
        // Going from 15 down gives each 9-bit prefix a sub-table sized by its longest code.
        // Placing larger sub-tables first keeps every offset, starting at 512, a multiple of its
        // size, so lookups can join offset and index with |.
        while (currentBits >= 10) {
            int pattern = currentCode & 0x1ff80;
            currentCode -= lengthCounts[currentBits] << (16 - currentBits);
            int newPattern = currentCode & 0x1ff80;
            for (int i = newPattern; i < pattern; i += 128) {
                int reversedPattern = BitReverser.reverse(i);
                // Negative entries point to a sub-table for codes longer than 9 bits
                lookupTable[reversedPattern] = (short) (-nextFree << 4 | currentBits);
                int offset = 1 << (currentBits - 9);
                nextFree += offset;
            }
            currentBits--;
        }
        for (int symbol = 0; symbol < count; symbol++) {
            byte len = codeLengths[symbol];
            if (len == 0) {
                continue;
            }
            int code = nextCodes[len];
            int reversedCode = BitReverser.reverse(code);
            // A short code fills every main entry sharing its low len bits; for example, a 7-bit
            // code fills 4 of the 512 entries.
            if (len <= 9) {
                do {
                    lookupTable[reversedCode] = (short) (symbol << 4 | len);
                } while ((reversedCode += 1 << len) < 512);
            } else {
                // A long code fills the slots in its prefix's sub-table whose upper bits agree;
                // for example, a 10-bit code in a 12-bit sub-table fills 4 of its 8 slots.
                int subTreeIndex = reversedCode & 0x1ff;
                int subTree = lookupTable[subTreeIndex];
                int numBits = subTree & 0xf;
                int numEntries = 1 << numBits;
                int subTreeOffset = -(subTree >> 4);
                do {
                    int index = reversedCode >> 9;
                    int slot = subTreeOffset | index;
                    lookupTable[slot] = (short) (symbol << 4 | len);
                } while ((reversedCode += 1 << len) < numEntries);
            }
            nextCodes[len] = code + (1 << (16 - len));
        }
    }

    /**
     * Returns the symbol, or -1 when the bits at hand don't complete a code; bits are skipped only
     * when a symbol is returned.
     */
    public final int decodeSymbol(BitInput bitInput) {
        int code;
        if ((code = bitInput.peekBits(9)) >= 0) {
            short symbol;
            if ((symbol = lookupTable[code]) >= 0) {
                bitInput.skipBits(symbol & 0xf);
                return symbol >> 4;
            }
            int subtreeCode;
            if ((subtreeCode = bitInput.peekBits(symbol & 0xf)) >= 0) {
                int index = subtreeCode >> 9;
                symbol = lookupTable[-(symbol >> 4) | index];
                bitInput.skipBits(symbol & 0xf);
                return symbol >> 4;
            }
            // When the full-width peek fails, availableBits is used instead, and the entry is
            // accepted only if its length fits in those bits.
            int bits = bitInput.availableBits;
            subtreeCode = bitInput.peekBits(bits);
            int index;
            if (((symbol = lookupTable[-(symbol >> 4) | (index = subtreeCode >> 9)]) & 0xf) <= bits) {
                bitInput.skipBits(symbol & 0xf);
                return symbol >> 4;
            }
            return -1;
        }
        int bits = bitInput.availableBits;
        short symbol;
        if (((symbol = lookupTable[code = bitInput.peekBits(bits)]) >= 0) && ((symbol & 0xf) <= bits)) {
            bitInput.skipBits(symbol & 0xf);
            return symbol >> 4;
        }
        return -1;
    }
}
