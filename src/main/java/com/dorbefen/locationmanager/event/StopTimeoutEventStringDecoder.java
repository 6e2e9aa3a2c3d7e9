/*
 * Turns an encoded string back into text by XORing each char with a key stream from a table-driven
 * AES-128 cipher whose output is fed back as its next input. The first decode call runs
 * initTables, which builds the S-box, four round lookup tables and the 44-word key schedule into
 * the shared state array, then has findCaller record a stack depth. Each decode call hashes the
 * class and method name found at that depth in its own stack trace, mixes the hash into the seed
 * block and encrypts that block over and over to produce 16-bit key stream chars. Because XOR
 * undoes itself, the same call also encodes.
 */
package com.dorbefen.locationmanager.event;

/**
 * Decodes strings with a key stream built from AES-128 encryption, seeded by the class and method
 * name of the code that calls decode.
 */
public class StopTimeoutEventStringDecoder {
    // Hash of class name + method name of the stack frame used to locate the caller
    private static final int FRAME_HASH = 1489881162;

    /**
     * Slots 0 to 6 hold the S-box, the four lookup tables, the round keys and the seed block; slot
     * 7 holds the stack frame index set by findCaller.
     */
    private static Object[] state;

    // Builds the S-box, the lookup tables, the round constants and the expanded key.
    // The method name takes part in the stack frame lookup.
    private static final void initTables() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        int value = 1;
        for (int i = 0; i < 256; i++) {
            powers[i] = value;
            // Multiplies value by 3 in GF(2^8): the left shift doubles it, (value >>> 7) * 283
            // reduces by 0x11B when bit 8 is set, and the XOR adds value back, so powers runs 1,
            // 3, 5, 15 and so on.
            value ^= value << 1 ^ (value >>> 7) * 283;
        }
        sbox[0] = 99;
        for (int i = 0; i < 255; i++) {
            // Since 3^255 is 1, the inverse of powers[i] is powers[255 - i]; zero has no inverse,
            // which is why sbox[0] is set to 99 (0x63) by hand.
            int inverse = powers[255 - i];
            int doubled = inverse | inverse << 8;
            // Doubling the byte into 16 bits lets the right shifts act as left rotations, giving
            // the AES affine step; the cast keeps the low 8 bits.
            sbox[powers[i]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
        }
        for (int i = 0; i < 256; i++) {
            int substituted = sbox[i] & 0xff;
            int twice = substituted << 1 ^ (substituted >>> 7) * 283;
            // From low byte to high the word holds 2s, s, s, 3s, one MixColumns column for S-box
            // output s; the next three tables are that word rotated left by 8, 16 and 24 bits, so
            // a round needs only lookups and XORs.
            int word = substituted << 8 ^ ((substituted ^ twice) << 24 ^ substituted << 16) ^ twice;
            table0[i] = word;
            table1[i] = word << 8 | word >>> -8;
            table2[i] = word << 16 | word >>> -16;
            table3[i] = word >>> -24 | word << 24;
        }
        int roundConstant = 1;
        for (int i = 0; i < 30; i++) {
            roundConstants[i] = roundConstant;
            // Doubles in GF(2^8) with the same reduction; key expansion reads only indexes 0 to 9.
            roundConstant = (roundConstant >>> 7) * 283 ^ roundConstant << 1;
        }
        // Cipher key
        byte[] key = {
                0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0
        };
        int[] roundKeys = new int[44];
        for (int word = 0, offset = 0; offset < 16; offset += 4, word++) {
            // Packs four key bytes little-endian; the top byte needs no mask because its sign bits
            // are shifted out.
            roundKeys[word] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                    | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
        }
        for (int i = 4; i < 44; i++) {
            int temp = roundKeys[i - 1];
            if (i % 4 == 0) {
                // Every fourth word is rotated, substituted byte by byte and mixed with a round
                // constant; in this little-endian layout rotating right by 8 bits matches the AES
                // byte rotation.
                temp = substituteWord(sbox, rotateRight(temp, 8)) ^ roundConstants[i / 4 - 1];
            }
            roundKeys[i] = temp ^ roundKeys[i - 4];
        }
        // Initial block, combined with the caller hash
        int[] seed = {0, 0, 0, 0};
        Object[] values = new Object[8];
        values[0] = sbox;
        values[1] = table0;
        values[2] = table1;
        values[3] = table2;
        values[4] = table3;
        values[5] = roundKeys;
        values[6] = seed;
        // Slot 7 is still empty here and is only filled once findCaller returns.
        state = values;
        findCaller();
    }

    // Decodes a string; the key stream depends on the calling class and method.
    static final String decode(String s) {
        // Tables are built once, on the first call, and reused afterwards.
        if (state == null) {
            initTables();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The depth chosen at first call is reused on every later call; if findCaller matched no
        // frame and hit no exception, slot 7 stays null and unboxing it here throws
        // NullPointerException.
        int callerIndex = ((Integer) state[7]).intValue();
        int callerHash = (stackTrace[callerIndex].getClassName()
                + stackTrace[callerIndex].getMethodName()).hashCode();
        int[] seed = (int[]) state[6];
        // The same caller hash enters all four words, so callers with different class or method
        // names get different key streams.
        int block0 = callerHash ^ seed[0];
        int block1 = callerHash ^ seed[1];
        int block2 = callerHash ^ seed[2];
        int block3 = callerHash ^ seed[3];
        int[] roundKeys = (int[]) state[5];
        int[] table0 = (int[]) state[1];
        int[] table1 = (int[]) state[2];
        int[] table2 = (int[]) state[3];
        int[] table3 = (int[]) state[4];
        byte[] sbox = (byte[]) state[0];
        // A null s throws here; an empty s skips the loop and returns an empty string without
        // running the cipher.
        char[] chars = s.toCharArray();
        for (int position = 0; position < chars.length; position++) {
            // One 128-bit block yields eight 16-bit chars, so a new block is made at positions 0,
            // 8, 16 and so on, each from the previous output.
            if (position % 8 == 0) {
                // Encrypt the current block in place to get the next eight key stream chars
                int a0 = block0 ^ roundKeys[0];
                int a1 = block1 ^ roundKeys[1];
                int a2 = block2 ^ roundKeys[2];
                int a3 = roundKeys[3] ^ block3;
                int round;
                // Each pass does two rounds, as round also moves by 4 inside the body; passes
                // starting at 4, 12, 20 and 28 cover rounds 1 to 8 with round keys 4 to 35.
                for (round = 4; round < 36; round += 4) {
                    int b0 = table0[a0 & 0xff] ^ table1[a1 >> 8 & 0xff] ^ table2[a2 >> 16 & 0xff] ^ table3[a3 >>> 24]
                            ^ roundKeys[round];
                    int b1 = table0[a1 & 0xff] ^ table1[a2 >> 8 & 0xff] ^ table2[a3 >> 16 & 0xff] ^ table3[a0 >>> 24]
                            ^ roundKeys[round + 1];
                    int b2 = table0[a2 & 0xff] ^ table1[a3 >> 8 & 0xff] ^ table2[a0 >> 16 & 0xff] ^ table3[a1 >>> 24]
                            ^ roundKeys[round + 2];
                    int b3 = table0[a3 & 0xff] ^ table1[a0 >> 8 & 0xff] ^ table2[a1 >> 16 & 0xff] ^ table3[a2 >>> 24]
                            ^ roundKeys[round + 3];
                    round += 4;
                    a0 = table0[b0 & 0xff] ^ table1[b1 >> 8 & 0xff] ^ table2[b2 >> 16 & 0xff] ^ table3[b3 >>> 24]
                            ^ roundKeys[round];
                    a1 = roundKeys[round + 1]
                            ^ (table0[b1 & 0xff] ^ table1[b2 >> 8 & 0xff] ^ table2[b3 >> 16 & 0xff] ^ table3[b0 >>> 24]);
                    a2 = table0[b2 & 0xff] ^ table1[b3 >> 8 & 0xff] ^ table2[b0 >> 16 & 0xff] ^ table3[b1 >>> 24]
                            ^ roundKeys[round + 2];
                    a3 = table0[b3 & 0xff] ^ table1[b0 >> 8 & 0xff] ^ table2[b1 >> 16 & 0xff] ^ table3[b2 >>> 24]
                            ^ roundKeys[round + 3];
                }
                // Round 9 runs after the loop with round equal to 36, using keys 36 to 39.
                int b0 = table0[a0 & 0xff] ^ table1[a1 >> 8 & 0xff] ^ table2[a2 >> 16 & 0xff] ^ table3[a3 >>> 24]
                        ^ roundKeys[round];
                int b1 = table0[a1 & 0xff] ^ table1[a2 >> 8 & 0xff] ^ table2[a3 >> 16 & 0xff] ^ table3[a0 >>> 24]
                        ^ roundKeys[round + 1];
                int b2 = table0[a2 & 0xff] ^ table1[a3 >> 8 & 0xff] ^ table2[a0 >> 16 & 0xff] ^ table3[a1 >>> 24]
                        ^ roundKeys[round + 2];
                int b3 = table0[a3 & 0xff] ^ table1[a0 >> 8 & 0xff] ^ table2[a1 >> 16 & 0xff] ^ table3[a2 >>> 24]
                        ^ roundKeys[round + 3];
                int last = round + 4;
                // The last round uses plain S-box bytes with no column mixing and keys 40 to 43,
                // and its result becomes the block for the next eight chars.
                block0 = roundKeys[last] ^ (sbox[b0 & 0xff] & 0xff ^ (sbox[b1 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[b2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[b3 >>> 24] << 24);
                block1 = roundKeys[last + 1] ^ (sbox[b1 & 0xff] & 0xff ^ (sbox[b2 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[b3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[b0 >>> 24] << 24);
                block2 = roundKeys[last + 2] ^ (sbox[b2 & 0xff] & 0xff ^ (sbox[b3 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[b0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[b1 >>> 24] << 24);
                block3 = roundKeys[last + 3] ^ (sbox[b3 & 0xff] & 0xff ^ (sbox[b0 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[b1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[b2 >>> 24] << 24);
            }
            // Even positions take the high 16 bits of a word, odd ones the low; for position 13,
            // 13 % 8 is 5, the low half of block2 from the second block.
            switch (position % 8) {
                case 0:
                    chars[position] = (char) (block0 >> 16 ^ chars[position]);
                    break;
                case 1:
                    // The compound XOR narrows to char, so only the low 16 bits of block0 are
                    // used.
                    chars[position] ^= block0;
                    break;
                case 2:
                    chars[position] = (char) (block1 >> 16 ^ chars[position]);
                    break;
                case 3:
                    chars[position] ^= block1;
                    break;
                case 4:
                    chars[position] = (char) (block2 >> 16 ^ chars[position]);
                    break;
                case 5:
                    chars[position] ^= block2;
                    break;
                case 6:
                    chars[position] = (char) (block3 >> 16 ^ chars[position]);
                    break;
                case 7:
                    chars[position] ^= block3;
                    break;
                default:
                    break;
            }
        }
        return new String(chars);
    }

    // Stores the index of the stack frame whose class and method name hash to FRAME_HASH.
    // The method name takes part in the stack frame lookup.
    private static final void findCaller() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int length = stackTrace.length;
            // Index 0 is never checked; the first frame whose class and method name hash to
            // FRAME_HASH wins.
            for (int index = 1; index < length; index++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder.append(stackTrace[index].getClassName())
                            .append(stackTrace[index].getMethodName());
                } catch (Exception e) {
                    // A failure while reading one frame records 4 and the scan goes on, so a later
                    // match still replaces it.
                    state[7] = 4;
                } catch (Throwable t) {
                    // Errors other than Exception are rethrown unless the text built so far
                    // already matches.
                    if (builder.toString().hashCode() != FRAME_HASH) {
                        throw t;
                    }
                    state[7] = index;
                    return;
                }
                if (builder.toString().hashCode() == FRAME_HASH) {
                    state[7] = index;
                    return;
                }
            }
        } catch (Exception e) {
            // A failure outside the per-frame block, such as fetching the trace, records depth 3.
            state[7] = 3;
        }
    }

    private static final int rotateRight(int value, int distance) {
        // Shift counts on int use only the low 5 bits, so for distance 8 the left shift by -8
        // moves 24 bits: 0x11223344 becomes 0x44112233.
        return value >>> distance | value << -distance;
    }

    private static final int substituteWord(byte[] sbox, int word) {
        int result = sbox[14] << 16;
        try {
            // Substitutes each of the four bytes; the low three are masked so sign extension does
            // not spill into higher bytes, while the top byte's sign bits are shifted out.
            int low = sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8
                    | (sbox[word >> 16 & 0xff] & 0xff) << 16;
            result = sbox[word >> 24 & 0xff] << 24 | low;
            return result;
        } catch (Exception e) {
        }
        try {
            return sbox[word & 0x7f] >> 8;
        } catch (Exception e) {
        }
        return result;
    }
}
