/*
 * Recovers text from an encoded string by XOR-ing each char with 16 bits of a keystream made by
 * running a 128-bit state through AES-128-style rounds again and again. The S-box, four lookup
 * tables, round keys, four seed words and a stack-frame index are built once, lazily, and kept in
 * the shared static tables array. decode seeds its state with the hash of the class and method
 * name at that stored frame index, so its output depends on where it is called from.
 */
package com.dorbefen.locationmanager.location;

public class TSCurrentPositionRequestStringDecoder {

    /**
     * Java uses only the low five bits of a shift distance, so -distance acts as 32 - distance;
     * distance 8 gives value>>>8 | value<<24.
     */
    private static final int rotateRight(int value, int distance) {
        return value >>> distance | value << -distance;
    }

    /**
     * The top byte is left unmasked because shifting it left by 24 pushes the sign-extension bits
     * out of the int.
     */
    private static final int substituteWord(byte[] sbox, int word) {
            return ((sbox[word & 255] & 255)) | ((sbox[(word >> 8) & 255] & 255) << 8)
                    | ((sbox[(word >> 16) & 255] & 255) << 16)
                    | (sbox[(word >> 24) & 255] << 24);
    }

    /**
     * Slot layout: 0 S-box, 1-4 lookup tables, 5 the 44 round-key words, 6 seed words, 7 the boxed
     * frame index. It stays null until the first decode.
     */
    private static Object[] tables;

    // Decodes a string by XOR-ing it with an AES-128 keystream seeded from the caller frame.
    static final String decode(String input) {
        if(tables == null) initTables();
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        // The concatenated class and method name is hashed to one int, which is XOR-ed into all
        // four seed words.
        String keyString = ste[(int)tables[7]].getClassName() + ste[(int)tables[7]].getMethodName();
        int ikey = keyString.hashCode();
        int[] k = (int[])tables[6];
        int k0 = ikey ^ k[0];
        int k1 = ikey ^ k[1];
        int k2 = ikey ^ k[2];
        int k3 = ikey ^ k[3];
        int[] ks = (int[])tables[5];
        int[] t0 = (int[])tables[1];
        int[] t1 = (int[])tables[2];
        int[] t2 = (int[])tables[3];
        int[] t3 = (int[])tables[4];
        final byte[] sbox = (byte[])tables[0];
        char[] inputChars = input.toCharArray();
        int length = inputChars.length;

        for (int i = 0; i < length; i++) {
            // every 8 chars the 128-bit state is encrypted once more
            if (i % 8 == 0) {
                    // The first round-key XOR uses ks[0..3]. Each loop pass below does two rounds,
                    // so the four passes consume ks[4..35].
                    int t7 = k0 ^ ks[0];
                    int t8 = k1 ^ ks[1];
                    int t9 = k2 ^ ks[2];
                    int t10 = k3 ^ ks[3];
                    int offset = 4;
                    for (int i2 = 0; i2 < 4; i2++) {
                        int u8 = t0[t7 & 255] ^ t1[(t8 >> 8) & 255] ^ t2[(t9 >> 16) & 255] ^ t3[t10 >>> 24] ^ ks[offset++];
                        int u9 = t0[t8 & 255] ^ t1[(t9 >> 8) & 255] ^ t2[(t10 >> 16) & 255] ^ t3[t7 >>> 24] ^ ks[offset++];
                        int u10 =  t0[t9 & 255] ^ t1[(t10 >> 8) & 255] ^ t2[(t7 >> 16) & 255] ^ t3[t8 >>> 24] ^ ks[offset++];
                        int u7 = t0[t10 & 255] ^ t1[(t7 >> 8) & 255] ^ t2[(t8 >> 16) & 255] ^ t3[t9 >>> 24] ^ ks[offset++];
                        t7 = t0[u8 & 255] ^ t1[(u9 >> 8) & 255] ^ t2[(u10 >> 16) & 255] ^ t3[u7 >>> 24] ^ ks[offset++];
                        t8 = t0[u9 & 255] ^ t1[(u10 >> 8) & 255] ^ t2[(u7 >> 16) & 255] ^ t3[u8 >>> 24] ^ ks[offset++];
                        t9 = t0[u10 & 255] ^ t1[(u7 >> 8) & 255] ^ t2[(u8 >> 16) & 255] ^ t3[u9 >>> 24] ^ ks[offset++];
                        t10 = t0[u7 & 255] ^ t1[(u8 >> 8) & 255] ^ t2[(u9 >> 16) & 255] ^ t3[u10 >>> 24] ^ ks[offset++];
                    }

                    // The ninth full round uses ks[36..39], leaving offset at 40.
                    int u = t0[t7 & 255] ^ t1[(t8 >> 8) & 255] ^ t2[(t9 >> 16) & 255] ^ t3[t10 >>> 24] ^ ks[offset++];
                    int u2 = t0[t8 & 255] ^ t1[(t9 >> 8) & 255] ^ t2[(t10 >> 16) & 255] ^ t3[t7 >>> 24] ^ ks[offset++];
                    int u3 = t0[t9 & 255] ^ t1[(t10 >> 8) & 255] ^ t2[(t7 >> 16) & 255] ^ t3[t8 >>> 24] ^ ks[offset++];
                    int u4 = t0[t10 & 255] ^ t1[(t7 >> 8) & 255] ^ t2[(t8 >> 16) & 255] ^ t3[t9 >>> 24] ^ ks[offset++];
                    // The last round uses only the S-box and ks[40..43], with no table mixing. Its
                    // output replaces the state, so each 8-char block is encrypted from the
                    // previous block's output.
                    int u5 =    sbox[u & 255] & 255 ^ (sbox[u2 >> 8 & 255] & 255) << 8 ^ (sbox[u3 >> 16 & 255] & 255) << 16 ^ sbox[u4 >>> 24] << 24 ^ ks[40];
                    int u6 = sbox[u2 & 255] & 255 ^ (sbox[u3 >> 8 & 255] & 255) << 8 ^ (sbox[u4 >> 16 & 255] & 255) << 16 ^ sbox[u >>> 24] << 24 ^ ks[41];
                    int u7 = sbox[u3 & 255] & 255 ^ (sbox[u4 >> 8 & 255] & 255) << 8 ^ (sbox[u >> 16 & 255] & 255) << 16 ^ sbox[u2 >>> 24] << 24 ^ ks[42];
                    int u8 = sbox[u4 & 255] & 255 ^ (sbox[u >> 8 & 255] & 255) << 8 ^ (sbox[u2 >> 16 & 255] & 255) << 16 ^ sbox[u3 >>> 24] << 24 ^ ks[43];
                    k0 = u5;
                    k1 = u6;
                    k2 = u7;
                    k3 = u8;
            }
            // Each word gives two chars: first its high 16 bits, then its low 16 bits, since ^= on
            // a char keeps only the low 16 bits. For example, i=5 uses the low half of k2, and i=8
            // starts a new block with the high half of the new k0. XOR undoes itself, so encoding
            // and decoding from the same call site are the same operation.
            switch (i % 8) {
                case 0:
                    inputChars[i] ^= (k0 >> 16);
                    break;
                case 1:
                    inputChars[i] ^= k0;
                    break;
                case 2:
                    inputChars[i] ^= (k1 >> 16);
                    break;
                case 3:
                    inputChars[i] ^= k1;
                    break;
                case 4:
                    inputChars[i] ^= (k2 >> 16);
                    break;
                case 5:
                    inputChars[i] ^= k2;
                    break;
                case 6:
                    inputChars[i] ^= (k3 >> 16);
                    break;
                case 7:
                    inputChars[i] ^= k3;
                    break;
                // Unreachable, because i % 8 is 0..7 for non-negative i.
                default:
                    break;
            }
        }
        // The output is as long as the input. Empty input runs no rounds, but it still builds the
        // tables and reads the stack.
        return new String(inputChars);
    }

    // Builds the AES S-box, encryption T-tables and expanded key.
    private static final void initTables() {
        int d1 = 1;
        int[] exp = new int[256];
        byte[] sbox = new byte[256];
        int[] t0 = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];
        int[] ks = new int[44];
        int i;
        for (i = 0; i < 256; i++) {
            exp[i] = d1;
            // Multiplies d1 by 3 in GF(2^8), reducing by 0x11B, so exp holds powers of 3: 1, 3, 5,
            // 15, ...
            d1 ^= (d1 << 1) ^ (((d1 >>> 7) & 1) * 0x11B);
        }
        // Zero has no inverse, so its entry is set directly.
        sbox[0] = 0x63;
        for (i = 0; i < 255; i++) {
            // exp[255-i] is the inverse of exp[i] because 3 has order 255. Copying the byte to
            // bits 8-15 makes the right shifts act as byte rotations for the affine step.
            int s = exp[255 - i];
            s |= s << 8;
            s ^= (s >> 4) ^ (s >> 5) ^ (s >> 6) ^ (s >> 7);
            sbox[exp[i]] = (byte) (s ^ 0x63);
        }

        for (int c = 0; c < 256; c++) {
            int s = sbox[c] & 255;
            // s2 is s times 2, and s ^ s2 is s times 3. The reduction keeps s2 below 256.
            int s2 = (s << 1) ^ (((s >>> 7) & 1) * 0x11B);
            int t = (s << 8) ^ ((s ^ s2) << 24) ^ (s << 16) ^ s2;
            t0[c] = t;
            // The rotated copies let each byte position of the state use its own lookup table.
            t1[c] = rotateRight(t, 24);
            t2[c] = rotateRight(t, 16);
            t3[c] = rotateRight(t, 8);
        }
        int l;
        int[] rcon = new int[30];
        // Only rcon[0..9] are read, because i/4-1 in the key schedule runs from 0 to 9.
        for (i = 0, l = 1; i < 30; i++) {
            rcon[i] = l;
            l = ((l << 1) ^ (((l >>> 7) & 1) * 0x11B));
        }
        byte[] b = new byte[] {0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0};
        for (i = 0; i < 4; i++) {
            ks[i] = b[4 * i] & 255 | (b[4 * i + 1] & 255) << 8 | (b[4 * i + 2] & 255) << 16 | (b[4 * i + 3] << 24);
        }
        for (i = 4; i < 44; i++) {
            // Given operator precedence, this index works out to i-1. The same holds for i and i-4
            // below.
            int t = ks[i - 1 >> 2 << 2 | i - 1 & 3];
            // On little-endian words, the word rotation is a right rotate by 8. For example, i=4
            // applies rcon[0]=1.
            if (i % 4 == 0) t = substituteWord(sbox, rotateRight(t, 8)) ^ rcon[i / 4 - 1];
            ks[i >> 2 << 2 | i & 3] = ks[i - 4 >> 2 << 2 | i - 4 & 3] ^ t;
        }

        int[] k = new int[] {740515669, -44461933, -1377383201, 1385378949};
        // findCallerIndex writes slot 7, so it must run after this assignment.
        tables = new Object[] {sbox, t0, t1, t2, t3, ks, k, null};
        findCallerIndex();
    }

    // Stores the index of the stack frame whose class and method name give the expected hash.
    private static final void findCallerIndex() {
        try {
            StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            // Frames are scanned outward from index 1, and the first one whose name hash matches
            // the constant is stored.
            for (int p = 1; p < ste.length; p++) {
                StringBuilder keyString = new StringBuilder();
                try {
                    keyString.append(ste[p].getClassName()).append(ste[p].getMethodName());
                } catch (Exception ignored) {
                    // If reading the names fails, 4 is stored, but the scan continues and a later
                    // match overwrites it.
                    tables[7] = 4;
                } catch (Throwable e) {
                    // Other throwables are rethrown unless the partial name collected so far
                    // already matches.
                    if (keyString.toString().hashCode() != -126800315) {
                        throw e;
                    }
                    tables[7] = p;
                    return;
                }
                if (keyString.toString().hashCode() == -126800315) {
                    tables[7] = p;
                    return;
                }
            }
        } catch (Exception e) {
            // If anything else throws during the scan, the index falls back to 3.
            tables[7] = 3;
        }
    }
}
