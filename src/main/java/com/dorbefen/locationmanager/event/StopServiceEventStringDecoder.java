package com.dorbefen.locationmanager.event;

public class StopServiceEventStringDecoder
{
    // [0] S-box, [1..4] round tables, [5] round keys, [6] initial counter, [7] caller frame index
    private static Object[] state;

    // Substitutes each byte of word through the S-box and packs the results into one word
    private static final int substituteWord(final byte[] sbox, final int word)
        {
            final int fallback = sbox[14] << 16;
            try {
                final int low = ((sbox[word & 0xFF] & 0xFF) | (sbox[word >> 8 & 0xFF] & 0xFF) << 8 | (sbox[word >> 16 & 0xFF] & 0xFF) << 16);
                return sbox[word >> 24 & 0xFF] << 24 | low;
            }
            catch (Exception ex) {
            }
            try {
                return (sbox[word & 0x7F] >> 8);
            }
            catch (Exception ex2) {
            }
            return fallback;
        }
    
    private static final int rotateRight(final int value, final int distance) {
        return value >>> distance | value << -distance;
    }

    // Builds the AES S-box, round tables and expanded key, then locates the caller frame
    private static final void initTables() {
        final int[] powers = new int[256];
        final byte[] sbox = new byte[256];
        final int[] table0 = new int[256];
        final int[] table1 = new int[256];
        final int[] table2 = new int[256];
        final int[] table3 = new int[256];
        final int[] rcon = new int[30];
        int value = 1;
        for (int j = 0; j < 256; ++j) {
            powers[j] = value;
            // Multiplies by 3 in GF(2^8) with 283 as the reduction polynomial, so powers[j] is 3^j:
            // 1, 3, 5, 15, and so on.
            value ^= value << 1 ^ (value >>> 7) * 283;
        }
        sbox[0] = 99;
        for (int l = 0; l < 255; ++l) {
            // Because 3^255 is 1, powers[255 - l] is the inverse of powers[l]. Zero has no inverse,
            // which is why entry 0 is set to 99 separately.
            int inverse = powers[255 - l];
            inverse = inverse | inverse << 8;
            sbox[powers[l]] = (byte)(inverse ^ (inverse >> 4 ^ inverse >> 5 ^ inverse >> 6 ^ inverse >> 7) ^ 0x63);
        }
        for (int l = 0; l < 256; ++l) {
            final int substituted = (sbox[l] & 0xFF);
            final int twice = (substituted << 1 ^ (substituted >>> 7) * 283);
            // Packs the column (2s, s, s, 3s) with 2s in the low byte. The three tables below are
            // byte rotations of it.
            final int column = substituted << 8 ^ ((substituted ^ twice) << 24 ^ substituted << 16) ^ twice;
            table0[l] = column;
            table1[l] = column << 8 | column >>> 24;
            table2[l] = column << 16 | column >>> 16;
            table3[l] = (column >>> 8 | column << 24);
        }
        int roundConstant = 1;
        for (int l = 0; l < 30; ++l) {
            rcon[l] = roundConstant;
            // Round constants are successive doublings: 1, 2, 4, ..., 0x80, 0x1B. Only the first
            // ten are read, since m / 4 - 1 never exceeds 9.
            roundConstant = (roundConstant >>> 7) * 283 ^ roundConstant << 1;
        }
        // AES-128 key
        final byte[] key = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        final int[] roundKeys = new int[44];
        for (int m = 0, offset = 0; offset < 16; offset += 4, ++m) {
            // Little-endian packing. The last byte needs no mask because the shift by 24 drops its
            // sign extension.
            roundKeys[m] = (key[offset] & 0xFF) | (key[offset + 1] & 0xFF) << 8
                    | (key[offset + 2] & 0xFF) << 16 | key[offset + 3] << 24;
        }
        for (int m = 4; m < 44; ++m) {
            int word = roundKeys[m - 1];
            if (m % 4 == 0) {
                // Every fourth word gets the rotate, S-box and round-constant step.
                word = substituteWord(sbox, rotateRight(word, 8)) ^ rcon[m / 4 - 1];
            }
            roundKeys[m] = word ^ roundKeys[m - 4];
        }
        final int[] seed = { 0, 0, 0, 0 };
        final Object[] tables = new Object[8];
        tables[0] = sbox;
        tables[1] = table0;
        tables[2] = table1;
        tables[3] = table2;
        tables[4] = table3;
        tables[5] = roundKeys;
        tables[6] = seed;
        state = tables;
        findCaller();
    }
    
    static final String decode(String s) {
        // The tables are built once, on the first call, and reused afterwards.
        if (state == null) {
            initTables();
        }
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The keystream seed depends on the class and method name of the frame at the index findCaller
        // recorded during initialization, so the same input decodes differently from a different
        // caller.
        final int callerHash = (stackTrace[((Integer)state[7]).intValue()].getClassName() + stackTrace[((Integer)state[7]).intValue()].getMethodName()).hashCode();
        // Each of the four counter words is offset by the same caller hash.
        int counter0 = callerHash ^ ((int[])state[6])[0];
        int counter1 = callerHash ^ ((int[])state[6])[1];
        int counter2 = callerHash ^ ((int[])state[6])[2];
        int counter3 = callerHash ^ ((int[])state[6])[3];
        final int[] roundKeys = (int[])state[5];
        final int[] table0 = (int[])state[1];
        final int[] table1 = (int[])state[2];
        final int[] table2 = (int[])state[3];
        final int[] table3 = (int[])state[4];
        final byte[] sbox = (byte[])state[0];
        final char[] chars = s.toCharArray();
        for (int i = 0, length = chars.length; i < length; ++i) {
            // Every 8 chars the counter block is replaced by its AES encryption
            if (i % 8 == 0) {
                int s0 = counter0 ^ roundKeys[0];
                int s1 = counter1 ^ roundKeys[1];
                int s2 = counter2 ^ roundKeys[2];
                int s3 = roundKeys[3] ^ counter3;
                int j;
                // Two rounds per pass
                for (j = 4; j < 36; j += 4) {
                    final int r0 = table0[s0 & 0xFF] ^ table1[s1 >> 8 & 0xFF] ^ table2[s2 >> 16 & 0xFF] ^ table3[s3 >>> 24] ^ roundKeys[j];
                    final int r1 = table0[s1 & 0xFF] ^ table1[s2 >> 8 & 0xFF] ^ table2[s3 >> 16 & 0xFF] ^ table3[s0 >>> 24] ^ roundKeys[j + 1];
                    final int r2 = table0[s2 & 0xFF] ^ table1[s3 >> 8 & 0xFF] ^ table2[s0 >> 16 & 0xFF] ^ table3[s1 >>> 24] ^ roundKeys[j + 2];
                    final int r3 = table0[s3 & 0xFF] ^ table1[s0 >> 8 & 0xFF] ^ table2[s1 >> 16 & 0xFF] ^ table3[s2 >>> 24] ^ roundKeys[j + 3];
                    j += 4;
                    s0 = table0[r0 & 0xFF] ^ table1[r1 >> 8 & 0xFF] ^ table2[r2 >> 16 & 0xFF] ^ table3[r3 >>> 24] ^ roundKeys[j];
                    s1 = table0[r1 & 0xFF] ^ table1[r2 >> 8 & 0xFF] ^ table2[r3 >> 16 & 0xFF] ^ table3[r0 >>> 24] ^ roundKeys[j + 1];
                    s2 = table0[r2 & 0xFF] ^ table1[r3 >> 8 & 0xFF] ^ table2[r0 >> 16 & 0xFF] ^ table3[r1 >>> 24] ^ roundKeys[j + 2];
                    s3 = table0[r3 & 0xFF] ^ table1[r0 >> 8 & 0xFF] ^ table2[r1 >> 16 & 0xFF] ^ table3[r2 >>> 24] ^ roundKeys[j + 3];
                }
                final int r0 = table0[s0 & 0xFF] ^ table1[s1 >> 8 & 0xFF] ^ table2[s2 >> 16 & 0xFF] ^ table3[s3 >>> 24] ^ roundKeys[j];
                final int r1 = table0[s1 & 0xFF] ^ table1[s2 >> 8 & 0xFF] ^ table2[s3 >> 16 & 0xFF] ^ table3[s0 >>> 24] ^ roundKeys[j + 1];
                final int r2 = table0[s2 & 0xFF] ^ table1[s3 >> 8 & 0xFF] ^ table2[s0 >> 16 & 0xFF] ^ table3[s1 >>> 24] ^ roundKeys[j + 2];
                final int r3 = table0[s3 & 0xFF] ^ table1[s0 >> 8 & 0xFF] ^ table2[s1 >> 16 & 0xFF] ^ table3[s2 >>> 24] ^ roundKeys[j + 3];
                final int last = j + 4;
                // Final round: S-box only
                counter0 = roundKeys[last + 0] ^ ((sbox[r0 & 0xFF] & 0xFF) ^ (sbox[r1 >> 8 & 0xFF] & 0xFF) << 8 ^ (sbox[r2 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[r3 >>> 24] << 24);
                counter1 = roundKeys[last + 1] ^ ((sbox[r1 & 0xFF] & 0xFF) ^ (sbox[r2 >> 8 & 0xFF] & 0xFF) << 8 ^ (sbox[r3 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[r0 >>> 24] << 24);
                counter2 = roundKeys[last + 2] ^ ((sbox[r2 & 0xFF] & 0xFF) ^ (sbox[r3 >> 8 & 0xFF] & 0xFF) << 8 ^ (sbox[r0 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[r1 >>> 24] << 24);
                counter3 = roundKeys[last + 3] ^ ((sbox[r3 & 0xFF] & 0xFF) ^ (sbox[r0 >> 8 & 0xFF] & 0xFF) << 8 ^ (sbox[r1 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[r2 >>> 24] << 24);
            }
            switch (i % 8) {
                case 0: {
                    // Even positions take the high 16 bits of a word and odd positions the low 16
                    // bits, since the char cast truncates. XOR makes the call its own inverse for
                    // the same caller.
                    chars[i] = (char)(counter0 >> 16 ^ chars[i]);
                    break;
                }
                case 1: {
                    chars[i] ^= counter0;
                    break;
                }
                case 2: {
                    chars[i] = (char)(counter1 >> 16 ^ chars[i]);
                    break;
                }
                case 3: {
                    chars[i] ^= counter1;
                    break;
                }
                case 4: {
                    chars[i] = (char)(counter2 >> 16 ^ chars[i]);
                    break;
                }
                case 5: {
                    chars[i] ^= counter2;
                    break;
                }
                case 6: {
                    chars[i] = (char)(counter3 >> 16 ^ chars[i]);
                    break;
                }
                case 7: {
                    chars[i] ^= counter3;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        return new String(chars);
    }
    
    // Finds the stack frame index whose class and method name hash to the expected value
    private static final void findCaller() {
        try {
            final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            // Starts at 1 to skip the getStackTrace frame. Only the first matching frame is
            // recorded. If none matches, state[7] is left unset.
            for (int i = 1, length = stackTrace.length; i < length; ++i) {
                final StringBuilder builder = new StringBuilder();
                try {
                    builder.append(stackTrace[i].getClassName()).append(stackTrace[i].getMethodName());
                }
                catch (Exception ex) {
                    state[7] = 4;
                }
                if (builder.toString().hashCode() == -7471654) {
                    state[7] = i;
                    return;
                }
            }
        }
        catch (Exception ex) {
            state[7] = 3;
        }
    }
}
