/*
 * Transforms a string by XORing its chars with keystream from a table-driven block cipher on four
 * 32-bit words. The cipher runs nine table rounds and one S-box round under 44 round-key words.
 * The first decrypt call runs initTables, which fills the S-box, four lookup tables, round
 * constants and round keys, publishes them in the shared array and then calls locateCaller to fix
 * a stack depth. Each decrypt seeds the cipher state with the hash of the class and method names
 * found at that depth, so the result depends on the calling frame as well as on src.
 */
package com.dorbefen.locationmanager.security;

public class DecryptTables {
    /**
     * The slots hold: 0 the S-box, 1 to 4 the round lookup tables, 5 the 44 round-key words, 6
     * four words mixed with the caller hash, and 7 the frame depth. The array stays null until the
     * first decrypt call builds it.
     */
    private static Object[] tables;

    // Finds the stack depth of the frame whose class and method name seed the keystream
    static private final void locateCaller() {
        // Walks the frames from index 1 and stores in tables[7] the first index whose class name
        // plus method name hashes to the fixed target. If reading the trace throws, the retry
        // stores 3. If appending names throws, 4 is stored and the partly built name is still
        // tested. When no frame matches, tables[7] keeps whatever it held.
        boolean failed = false;
        while (true) {
            if (failed) {
                tables[7] = 3;
                return;
            }
            try {
                StackTraceElement[] traces = Thread.currentThread().getStackTrace();
                int length = traces.length;
                for (int i = 1; i < length; i++) {
                    StringBuilder builder = new StringBuilder();
                    boolean appendFailed = false;
                    appendBlock: {
                        StringBuilder appended;
                        try {
                            while (true) {
                                if (appendFailed) {
                                    tables[7] = 4;
                                    break appendBlock;
                                }
                                try {
                                    appended = builder.append(traces[i].getClassName())
                                            .append(traces[i].getMethodName());
                                    break;
                                } catch (Exception appendError) {
                                    appendFailed = true;
                                }
                            }
                        } catch (Throwable th) {
                            // A Throwable that is not an Exception gets past the inner catch. It
                            // is rethrown unless the name built so far already hashes to the
                            // target.
                            if (builder.toString().hashCode() != 321576075) {
                                throw th;
                            }
                            tables[7] = i;
                            return;
                        }
                        if (appended.toString().hashCode() == 321576075) {
                            tables[7] = i;
                            return;
                        }
                        continue;
                    }
                    if (builder.toString().hashCode() == 321576075) {
                        tables[7] = i;
                        return;
                    }
                }
            } catch (Exception e2) {
                failed = true;
                continue;
            }
            return;
        }
    }

    static final String decrypt(String src) {
        if (tables == null) {
            initTables();
        }
        // A new trace is taken on every call, but the depth in tables[7] was fixed during the
        // first call. A caller sitting at another depth therefore reads another frame and gets
        // different keystream.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        String name = stackTrace[((Integer) tables[7]).intValue()].getClassName();
        int inst = (name + stackTrace[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
        int[] key = (int[]) tables[6];
        // The state starts as the caller hash XORed into each of the four key words, so the same
        // src comes out differently for different calling methods.
        int k0 = inst ^ key[0];
        int k1 = inst ^ key[1];
        int k2 = inst ^ key[2];
        int k3 = inst ^ key[3];
        int[] tbl = (int[]) tables[5];
        int[] t0 = (int[]) tables[1];
        int[] t1 = (int[]) tables[2];
        int[] t2 = (int[]) tables[3];
        int[] t3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        char[] input = src.toCharArray();
        try {
            int length = input.length;
            int i = 0;
            while (i < length) {
                // Every 8 chars the state is run through the block cipher for fresh keystream
                if (i % 8 == 0) {
                    int a0 = k0 ^ tbl[0];
                    int a1 = k1 ^ tbl[1];
                    int a2 = k2 ^ tbl[2];
                    int a3 = tbl[3] ^ k3;
                    int round;
                    for (round = 4; round < 36; round += 4) {
                        // Output word j takes byte 0 of word j, byte 1 of word j+1, byte 2 of word
                        // j+2 and byte 3 of word j+3. The >> shifts need & 0xff to drop copied
                        // sign bits, while >>> 24 already yields 0 to 255.
                        int b0 = t0[a0 & 0xff] ^ t1[a1 >> 8 & 0xff] ^ t2[a2 >> 16 & 0xff] ^ t3[a3 >>> 24]
                                ^ tbl[round];
                        int b1 = t0[a1 & 0xff] ^ t1[a2 >> 8 & 0xff] ^ t2[a3 >> 16 & 0xff] ^ t3[a0 >>> 24]
                                ^ tbl[round + 1];
                        int b2 = t0[a2 & 0xff] ^ t1[a3 >> 8 & 0xff] ^ t2[a0 >> 16 & 0xff] ^ t3[a1 >>> 24]
                                ^ tbl[round + 2];
                        int b3 = t0[a3 & 0xff] ^ t1[a0 >> 8 & 0xff] ^ t2[a1 >> 16 & 0xff] ^ t3[a2 >>> 24]
                                ^ tbl[round + 3];
                        // With this extra step each iteration covers two rounds, a into b and then
                        // b into a. The loop runs with round at 4, 12, 20 and 28, uses round keys
                        // 4 to 35 and exits with round at 36.
                        round += 4;
                        a0 = t0[b0 & 0xff] ^ t1[b1 >> 8 & 0xff] ^ t2[b2 >> 16 & 0xff] ^ t3[b3 >>> 24]
                                ^ tbl[round];
                        int n = t0[b1 & 0xff] ^ t1[b2 >> 8 & 0xff] ^ t2[b3 >> 16 & 0xff] ^ t3[b0 >>> 24];
                        a1 = tbl[round + 1] ^ n;
                        a2 = t0[b2 & 0xff] ^ t1[b3 >> 8 & 0xff] ^ t2[b0 >> 16 & 0xff] ^ t3[b1 >>> 24]
                                ^ tbl[round + 2];
                        a3 = t0[b3 & 0xff] ^ t1[b0 >> 8 & 0xff] ^ t2[b1 >> 16 & 0xff] ^ t3[b2 >>> 24]
                                ^ tbl[round + 3];
                    }
                    int b0 = t0[a0 & 0xff] ^ t1[a1 >> 8 & 0xff] ^ t2[a2 >> 16 & 0xff] ^ t3[a3 >>> 24]
                            ^ tbl[round];
                    int b1 = t0[a1 & 0xff] ^ t1[a2 >> 8 & 0xff] ^ t2[a3 >> 16 & 0xff] ^ t3[a0 >>> 24]
                            ^ tbl[round + 1];
                    int b2 = t0[a2 & 0xff] ^ t1[a3 >> 8 & 0xff] ^ t2[a0 >> 16 & 0xff] ^ t3[a1 >>> 24]
                            ^ tbl[round + 2];
                    int b3 = t0[a3 & 0xff] ^ t1[a0 >> 8 & 0xff] ^ t2[a1 >> 16 & 0xff] ^ t3[a2 >>> 24]
                            ^ tbl[round + 3];
                    // After a ninth table round on keys 36 to 39, the final round uses only the
                    // S-box and keys 40 to 43. Its output becomes both the next state and this
                    // block's keystream.
                    int last = round + 4;
                    int s0 = sbox[b0 & 0xff] & 0xff ^ (sbox[b1 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[b2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[b3 >>> 24] << 24;
                    k0 = tbl[last + 0] ^ s0;
                    int s1 = sbox[b1 & 0xff] & 0xff ^ (sbox[b2 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[b3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[b0 >>> 24] << 24;
                    k1 = tbl[last + 1] ^ s1;
                    int s2 = sbox[b2 & 0xff] & 0xff ^ (sbox[b3 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[b0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[b1 >>> 24] << 24;
                    k2 = tbl[last + 2] ^ s2;
                    int s3 = sbox[b3 & 0xff] & 0xff ^ (sbox[b0 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[b1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[b2 >>> 24] << 24;
                    k3 = tbl[last + 3] ^ s3;
                }
                try {
                    // Each state word covers two chars: even positions use its high 16 bits and
                    // odd positions its low 16 bits. For example, position 5 uses the low half of
                    // k2 and position 6 the high half of k3. A 10-char src runs the cipher at
                    // positions 0 and 8, the second time on the state the first run produced.
                    switch (i % 8) {
                        case 0:
                            // The arithmetic shift copies sign bits into the top, but the char
                            // cast keeps only the low 16 bits, which hold the word's high half.
                            input[i] = (char) (k0 >> 16 ^ input[i]);
                            break;
                        case 1:
                            input[i] ^= k0;
                            break;
                        case 2:
                            input[i] = (char) (k1 >> 16 ^ input[i]);
                            break;
                        case 3:
                            input[i] ^= k1;
                            break;
                        case 4:
                            input[i] = (char) (k2 >> 16 ^ input[i]);
                            break;
                        case 5:
                            input[i] ^= k2;
                            break;
                        case 6:
                            input[i] = (char) (k3 >> 16 ^ input[i]);
                            break;
                        case 7:
                            input[i] ^= k3;
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                }
                i++;
            }
        } catch (Exception e3) {
        }
        return new String(input);
    }

    /**
     * Passes each byte of word through the S-box and puts each result back in the same byte
     * position. The second loop is reached only if the first attempt throws.
     */
    static private final int substituteWord(byte[] sbox, int word) {
        boolean complete = false;
        int output = sbox[14] << 16;

        while (!complete) {
            complete = true;
            try {
                output = sbox[(word >> 24) & 0xff] << 24 | ((sbox[word & 0xff] & 0xff) | (sbox[(word >> 8) & 0xff] & 0xff) << 8 | (sbox[(word >> 16) & 0xff] & 0xff) << 16);
                return output;
            } catch (Exception e) {}
        }
        complete = false;
        while (!complete) {
            complete = true;
            try {
                return (sbox[word & 0x7f] >> 8);
            } catch (Exception e) {}
        }
        return output;
    }

    /**
     * Java takes shift counts mod 32, so << -x equals << (32 - x). For example, rotating
     * 0x11223344 by 8 gives 0x44112233.
     */
    private static final int rotateRight(int word, int x) {
        int shifted = x + word >> 24;
        return word >>> x | word << -x;
    }

    /**
     * Exceptions inside the table and key steps are caught and dropped, so any entry not yet
     * written stays zero.
     */
    static private final void initTables() {
        int[] expTable = new int[256];
        byte[] sbox = new byte[256];
        int[] t0 = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];
        int[] rcon = new int[30];
        int x = 1;
        for (int n = 0; n < 256; n++) {
            expTable[n] = x;
            // This computes x ^ 2x starting from 1, giving 1, 3, 5, 15, 17 and so on. When x is
            // 128 or more, (x >>> 7) is 1 and XORing 283 clears the bit pushed past bit 7, so x
            // stays below 256.
            x ^= x << 1 ^ (x >>> 7) * 283;
        }
        sbox[0] = 99;
        try {
            for (int n = 0; n < 255; n++) {
                int inv = expTable[255 - n];
                // Copying the byte into bits 8 to 15 makes each right shift by 4 to 7 act as a
                // rotation of the original byte within the low byte that the cast keeps.
                int inv2 = inv | inv << 8;
                sbox[expTable[n]] = (byte) (inv2 ^ (inv2 >> 4 ^ inv2 >> 5 ^ inv2 >> 6 ^ inv2 >> 7) ^ 0x63);
            }
            for (int n = 0; n < 256; n++) {
                // b is a doubled with the same fold as expTable. t0 packs b, a, a and a ^ b from
                // the low byte up, and t1 to t3 hold that word rotated left by 8, 16 and 24 bits.
                int a = sbox[n] & 0xff;
                int b = a << 1 ^ (a >>> 7) * 283;
                int word = (a << 8 ^ ((a ^ b) << 24 ^ a << 16) ^ b) & ~0;
                t0[n] = word;
                t1[n] = word << 8 | word >>> -8;
                t2[n] = word << 16 | word >>> -16;
                t3[n] = word >>> -24 | word << 24;
            }
            int r = 1;
            for (int n = 0; n < 30; n++) {
                rcon[n] = r;
                // Each constant doubles the previous one with the fold: 1, 2, 4 and so on up to
                // 128, then 27, since 256 ^ 283 = 27. Key expansion reads only the first ten.
                r = (r >>> 7) * 283 ^ r << 1;
            }
        } catch (Exception e4) {
        }
        byte[] k = new byte[16];
        try {
            k[0] = 0;
            k[1] = 0;
            k[2] = 0;
            k[3] = 0;
            k[4] = 0;
            k[5] = 0;
            k[6] = 0;
            k[7] = 0;
        } catch (Exception e) {
        } finally {
            k[8] = 0;
            k[9] = 0;
            k[10] = 0;
            k[11] = 0;
            k[12] = 0;
            k[13] = 0;
            k[14] = 0;
            k[15] = 0;
        }
        // Key expansion into 44 round-key words
        int[] roundKeys = new int[44];
        int kI = 0;
        int kWordI = 0;
        try {
            while (kI < 16) {
                // For word indices 0 to 3 this equals kWordI, so the 16 key bytes fill round-key
                // words 0 to 3 in order, lowest byte first.
                int l = ((kWordI >> 2) * 4 + kWordI) & 3;
                roundKeys[l] = (k[kI] & 255) | ((k[kI + 1] & 255) << 8) | ((k[kI + 2] & 255) << 16) | (k[kI + 3] << 24);
                kI += 4;
                kWordI++;
            }
        } catch (Exception e2) {
        }
        try {
            // Each new word is the previous word XORed with the word four places back. At every
            // fourth index the previous word is first rotated, substituted and XORed with a
            // constant, e.g. word 8 = substituteWord(rotateRight(word 7, 8)) ^ rcon[1] ^ word 4.
            for (int i8 = 4; i8 < 44; i8++) {
                int t = roundKeys[(((i8 - 1) >> 2) * 4 + ((i8 - 1) & 3))];
                if (i8 % 4 == 0) {
                    t = substituteWord(sbox, rotateRight(t, 8)) ^ rcon[(i8 / 4 - 1)];
                }
                roundKeys[(((i8 >> 2) * 4) + (i8 & 3))] = t ^ roundKeys[(((i8 - 4) >> 2) * 4) + ((i8 - 4) & 3)];
            }
        } catch (Exception e3) {
        }
        int[] key = {0, 0, 0, 0};
        Object[] built = new Object[8];
        built[0] = sbox;
        built[1] = t0;
        built[2] = t1;
        built[3] = t2;
        built[4] = t3;
        built[5] = roundKeys;
        built[6] = key;
        // The array is published before locateCaller runs, because that method writes slot 7.
        tables = built;
        locateCaller();
    }
}
