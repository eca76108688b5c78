/**
 * Reverses the low 16 bits of a value: a code kept left-aligned in 16 bits becomes the index
 * that DEFLATE's least-significant-bit-first order reads.
 */
final class BitReverser {

    static int reverse(int value) {
        int reversed = 0;
        for (int i = 0; i < 16; i++) {
            reversed = reversed << 1 | value & 1;
            value >>= 1;
        }
        return reversed;
    }
}
