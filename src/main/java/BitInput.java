/**
 * Reads bits from a byte array in DEFLATE's order: each byte from its least significant bit, and
 * the first bit read is bit 0 of a peeked value.
 */
final class BitInput {

    private final byte[] data;
    private int position;
    private int buffer;
    private int bufferedBits;
    // Bits left, buffered ones included.
    int availableBits;

    BitInput(byte[] data, int offset, int end) {
        this.data = data;
        position = offset;
        availableBits = (end - offset) * 8;
    }

    // The next n bits (at most 24) without consuming them, or -1 when fewer than n are left.
    int peekBits(int n) {
        if (n > availableBits) {
            return -1;
        }
        while (bufferedBits < n) {
            buffer |= (data[position++] & 0xff) << bufferedBits;
            bufferedBits += 8;
        }
        return buffer & ((1 << n) - 1);
    }

    void skipBits(int n) {
        peekBits(n);
        buffer >>>= n;
        bufferedBits -= n;
        availableBits -= n;
    }
}
