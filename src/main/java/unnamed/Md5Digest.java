/*
 * Computes the MD5 hash of a byte stream as a subclass of BlockDigest. processWord takes message
 * bytes four at a time and packs each group little-endian into a 16-word block; when the block
 * fills, processBlock runs the four 16-step rounds and adds the result into the four state words.
 * processLength places the 64-bit bit length in the last two words of the block. doFinal calls
 * finish, writes the state words little-endian as a 16-byte digest at the given position, and
 * resets the object for a new message.
 */
package unnamed;

public final class Md5Digest extends BlockDigest {
    private int stateA;
    private int stateB;
    private int stateC;
    private int stateD;
    private int[] block = new int[16];
    private int blockPos;

    public Md5Digest() {
        reset();
    }

    public static int getDigestLength() {
        return 16;
    }
 
    public final void processWord(byte[] message, int position) {
        // Packs four bytes little-endian, so bytes 01 02 03 04 become the word 0x04030201;
        // position+3 must lie inside the array.
        block[blockPos++] = (message[position] & 0xff) | ((message[position + 1] & 0xff) << 8) | ((message[position + 2] & 0xff) << 16) | ((message[position + 3] & 0xff) << 24);
        // Sixteen words make one 64-byte block, which is compressed at once.
        if (blockPos == 16) {
            processBlock();
        }
    }

    public final void processLength(long length) {
        // If word 14 is already taken, that block is compressed first, so the length lands in a
        // fresh, zeroed block.
        if (blockPos > 14) {
            processBlock();
        }
        // The bit length goes little-endian into the last two words.
        block[14] = (int) (length & 0xffffffff);
        block[15] = (int) (length >>> 32);
    }

    /**
     * Stores the word least significant byte first.
     */
    private static void writeIntLe(int word, byte[] message, int position) {
        message[position] = (byte) word;
        message[position + 1] = (byte) (word >>> 8);
        message[position + 2] = (byte) (word >>> 16);
        message[position + 3] = (byte) (word >>> 24);
    }

    /**
     * Needs 16 bytes of room from position and returns the count written; because of the final
     * reset, the same digest cannot be read twice.
     */
    public final int doFinal(byte[] message, int position) {
        finish();
        writeIntLe(stateA, message, position);
        writeIntLe(stateB, message, position + 4);
        writeIntLe(stateC, message, position + 8);
        writeIntLe(stateD, message, position + 12);
        reset();
        return 16;
    }

    public final void reset() {
        super.reset();
        // The standard MD5 starting values for the four state words.
        stateA = 0x67452301;
        stateB = 0xefcdab89;
        stateC = 0x98badcfe;
        stateD = 0x10325476;
        blockPos = 0;
        // Zeroing the block means any words not written before the length is placed are hashed as
        // zero.
        for (int index = 0; index != block.length; index++) {
            block[index] = 0;
        }
    }

    private static int rotateLeft(int word, int amount) {
        // amount is always between 4 and 23 here, so neither shift is by 0 or 32.
        return (word << amount) | (word >>> (32 - amount));
    }

    /**
     * F takes bits of second where first is 1 and bits of third where first is 0.
     */
    private static int roundF(int first, int second, int third) {
        return (first & second) | (~first & third);
    }

    /**
     * G is the same selection with third as the selector: bits of first where third is 1, of
     * second where it is 0.
     */
    private static int roundG(int first, int second, int third) {
        return (first & third) | (second & ~third);
    }

    /**
     * H is the bitwise parity of the three words.
     */
    private static int roundH(int first, int second, int third) {
        return first ^ second ^ third;
    }

    private static int roundI(int first, int second, int third) {
        return second ^ (first | ~third);
    }

    public final void processBlock() {
        int a, b, c, d;
        a = stateA;
        b = stateB;
        c = stateC;
        d = stateD;
        a = rotateLeft(a + roundF(b, c, d) + block[0] + 0xd76aa478, 7) + b;
        d = rotateLeft(d + roundF(a, b, c) + block[1] + 0xe8c7b756, 12) + a;
        c = rotateLeft(c + roundF(d, a, b) + block[2] + 0x242070db, 17) + d;
        b = rotateLeft(b + roundF(c, d, a) + block[3] + 0xc1bdceee, 22) + c;
        a = rotateLeft(a + roundF(b, c, d) + block[4] + 0xf57c0faf, 7) + b;
        d = rotateLeft(d + roundF(a, b, c) + block[5] + 0x4787c62a, 12) + a;
        c = rotateLeft(c + roundF(d, a, b) + block[6] + 0xa8304613, 17) + d;
        b = rotateLeft(b + roundF(c, d, a) + block[7] + 0xfd469501, 22) + c;
        a = rotateLeft(a + roundF(b, c, d) + block[8] + 0x698098d8, 7) + b;
        d = rotateLeft(d + roundF(a, b, c) + block[9] + 0x8b44f7af, 12) + a;
        c = rotateLeft(c + roundF(d, a, b) + block[10] + 0xffff5bb1, 17) + d;
        b = rotateLeft(b + roundF(c, d, a) + block[11] + 0x895cd7be, 22) + c;
        a = rotateLeft(a + roundF(b, c, d) + block[12] + 0x6b901122, 7) + b;
        d = rotateLeft(d + roundF(a, b, c) + block[13] + 0xfd987193, 12) + a;
        c = rotateLeft(c + roundF(d, a, b) + block[14] + 0xa679438e, 17) + d;
        b = rotateLeft(b + roundF(c, d, a) + block[15] + 0x49b40821, 22) + c;
        // Round two reads the words starting at 1 and stepping by five modulo 16: 1, 6, 11, 0, 5,
        // and so on.
        a = rotateLeft(a + roundG(b, c, d) + block[1] + 0xf61e2562, 5) + b;
        d = rotateLeft(d + roundG(a, b, c) + block[6] + 0xc040b340, 9) + a;
        c = rotateLeft(c + roundG(d, a, b) + block[11] + 0x265e5a51, 14) + d;
        b = rotateLeft(b + roundG(c, d, a) + block[0] + 0xe9b6c7aa, 20) + c;
        a = rotateLeft(a + roundG(b, c, d) + block[5] + 0xd62f105d, 5) + b;
        d = rotateLeft(d + roundG(a, b, c) + block[10] + 0x02441453, 9) + a;
        c = rotateLeft(c + roundG(d, a, b) + block[15] + 0xd8a1e681, 14) + d;
        b = rotateLeft(b + roundG(c, d, a) + block[4] + 0xe7d3fbc8, 20) + c;
        a = rotateLeft(a + roundG(b, c, d) + block[9] + 0x21e1cde6, 5) + b;
        d = rotateLeft(d + roundG(a, b, c) + block[14] + 0xc33707d6, 9) + a;
        c = rotateLeft(c + roundG(d, a, b) + block[3] + 0xf4d50d87, 14) + d;
        b = rotateLeft(b + roundG(c, d, a) + block[8] + 0x455a14ed, 20) + c;
        a = rotateLeft(a + roundG(b, c, d) + block[13] + 0xa9e3e905, 5) + b;
        d = rotateLeft(d + roundG(a, b, c) + block[2] + 0xfcefa3f8, 9) + a;
        c = rotateLeft(c + roundG(d, a, b) + block[7] + 0x676f02d9, 14) + d;
        b = rotateLeft(b + roundG(c, d, a) + block[12] + 0x8d2a4c8a, 20) + c;
        // Round three starts at 5 and steps by three: 5, 8, 11, 14, 1, and so on.
        a = rotateLeft(a + roundH(b, c, d) + block[5] + 0xfffa3942, 4) + b;
        d = rotateLeft(d + roundH(a, b, c) + block[8] + 0x8771f681, 11) + a;
        c = rotateLeft(c + roundH(d, a, b) + block[11] + 0x6d9d6122, 16) + d;
        b = rotateLeft(b + roundH(c, d, a) + block[14] + 0xfde5380c, 23) + c;
        a = rotateLeft(a + roundH(b, c, d) + block[1] + 0xa4beea44, 4) + b;
        d = rotateLeft(d + roundH(a, b, c) + block[4] + 0x4bdecfa9, 11) + a;
        c = rotateLeft(c + roundH(d, a, b) + block[7] + 0xf6bb4b60, 16) + d;
        b = rotateLeft(b + roundH(c, d, a) + block[10] + 0xbebfbc70, 23) + c;
        a = rotateLeft(a + roundH(b, c, d) + block[13] + 0x289b7ec6, 4) + b;
        d = rotateLeft(d + roundH(a, b, c) + block[0] + 0xeaa127fa, 11) + a;
        c = rotateLeft(c + roundH(d, a, b) + block[3] + 0xd4ef3085, 16) + d;
        b = rotateLeft(b + roundH(c, d, a) + block[6] + 0x04881d05, 23) + c;
        a = rotateLeft(a + roundH(b, c, d) + block[9] + 0xd9d4d039, 4) + b;
        d = rotateLeft(d + roundH(a, b, c) + block[12] + 0xe6db99e5, 11) + a;
        c = rotateLeft(c + roundH(d, a, b) + block[15] + 0x1fa27cf8, 16) + d;
        b = rotateLeft(b + roundH(c, d, a) + block[2] + 0xc4ac5665, 23) + c;
        // Round four starts at 0 and steps by seven: 0, 7, 14, 5, 12, and so on.
        a = rotateLeft(a + roundI(b, c, d) + block[0] + 0xf4292244, 6) + b;
        d = rotateLeft(d + roundI(a, b, c) + block[7] + 0x432aff97, 10) + a;
        c = rotateLeft(c + roundI(d, a, b) + block[14] + 0xab9423a7, 15) + d;
        b = rotateLeft(b + roundI(c, d, a) + block[5] + 0xfc93a039, 21) + c;
        a = rotateLeft(a + roundI(b, c, d) + block[12] + 0x655b59c3, 6) + b;
        d = rotateLeft(d + roundI(a, b, c) + block[3] + 0x8f0ccc92, 10) + a;
        c = rotateLeft(c + roundI(d, a, b) + block[10] + 0xffeff47d, 15) + d;
        b = rotateLeft(b + roundI(c, d, a) + block[1] + 0x85845dd1, 21) + c;
        a = rotateLeft(a + roundI(b, c, d) + block[8] + 0x6fa87e4f, 6) + b;
        d = rotateLeft(d + roundI(a, b, c) + block[15] + 0xfe2ce6e0, 10) + a;
        c = rotateLeft(c + roundI(d, a, b) + block[6] + 0xa3014314, 15) + d;
        b = rotateLeft(b + roundI(c, d, a) + block[13] + 0x4e0811a1, 21) + c;
        a = rotateLeft(a + roundI(b, c, d) + block[4] + 0xf7537e82, 6) + b;
        d = rotateLeft(d + roundI(a, b, c) + block[11] + 0xbd3af235, 10) + a;
        c = rotateLeft(c + roundI(d, a, b) + block[2] + 0x2ad7d2bb, 15) + d;
        b = rotateLeft(b + roundI(c, d, a) + block[9] + 0xeb86d391, 21) + c;
        // Adding into the state words, rather than replacing them, chains each block onto those
        // before it; int overflow wraps, which gives the modulo 2^32 sums MD5 needs.
        stateA += a;
        stateB += b;
        stateC += c;
        stateD += d;
        // Resetting blockPos and zeroing the block prepares it for the next 16 words.
        blockPos = 0;
        for (int index = 0; index != block.length; index++) {
            block[index] = 0;
        }
    }
}
