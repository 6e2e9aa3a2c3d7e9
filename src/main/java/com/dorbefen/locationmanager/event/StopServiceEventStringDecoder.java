package com.dorbefen.locationmanager.event;

public class StopServiceEventStringDecoder
{
    // [0] S-box, [1..4] round tables, [5] round keys, [6] initial counter, [7] caller frame index
    private static Object[] state;

    // Substitutes each byte of offset through the S-box and packs the results into one word
    private static final int substituteWord(final byte[] input, final int offset)
        {
            final int fallback = input[14] << 16;
            try {
                final int low = ((input[offset & 0xFF] & 0xFF) | (input[offset >> 8 & 0xFF] & 0xFF) << 8 | (input[offset >> 16 & 0xFF] & 0xFF) << 16);
                return input[offset >> 24 & 0xFF] << 24 | low;
            }
            catch (Exception ex) {
            }
            try {
                return (input[offset & 0x7F] >> 8);
            }
            catch (Exception ex2) {
            }
            return fallback;
        }
    
    private static final int rotateRight(final int n, final int n2) {
        return n >>> n2 | n << -n2;
    }

    // Builds the AES S-box, round tables and expanded key, then locates the caller frame
    private static final void initTables() {
        final int[] array = new int[256];
        final byte[] array2 = new byte[256];
        final int[] array3 = new int[256];
        final int[] array4 = new int[256];
        final int[] array5 = new int[256];
        final int[] array6 = new int[256];
        final int[] array7 = new int[30];
        int n = 1;
        for (int j = 0; j < 256; ++j) {
            array[j] = n;
            // Multiplies by 3 in GF(2^8) with 283 as the reduction polynomial, so array[j] is 3^j:
            // 1, 3, 5, 15, and so on.
            n ^= n << 1 ^ (n >>> 7) * 283;
        }
        array2[0] = 99;
        for (int l = 0; l < 255; ++l) {
            // Because 3^255 is 1, array[255 - l] is the inverse of array[l]. Zero has no inverse,
            // which is why entry 0 is set to 99 separately.
            int n2 = array[255 - l];
            n2 = n2 | n2 << 8;
            array2[array[l]] = (byte)(n2 ^ (n2 >> 4 ^ n2 >> 5 ^ n2 >> 6 ^ n2 >> 7) ^ 0x63);
        }
        for (int l = 0; l < 256; ++l) {
            final int n9 = (array2[l] & 0xFF);
            final int n10 = (n9 << 1 ^ (n9 >>> 7) * 283);
            // Packs the column (2s, s, s, 3s) with 2s in the low byte. The three tables below are
            // byte rotations of it.
            final int n3 = n9 << 8 ^ ((n9 ^ n10) << 24 ^ n9 << 16) ^ n10;
            array3[l] = n3;
            array4[l] = n3 << 8 | n3 >>> 24;
            array5[l] = n3 << 16 | n3 >>> 16;
            array6[l] = (n3 >>> 8 | n3 << 24);
        }
        int n2 = 1;
        for (int l = 0; l < 30; ++l) {
            array7[l] = n2;
            // Round constants are successive doublings: 1, 2, 4, ..., 0x80, 0x1B. Only the first
            // ten are read, since m / 4 - 1 never exceeds 9.
            n2 = (n2 >>> 7) * 283 ^ n2 << 1;
        }
        // AES-128 key
        final byte[] array8 = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        final int[] array9 = new int[44];
        for (int m = 0, offset = 0; offset < 16; offset += 4, ++m) {
            // Little-endian packing. The last byte needs no mask because the shift by 24 drops its
            // sign extension.
            array9[m] = (array8[offset] & 0xFF) | (array8[offset + 1] & 0xFF) << 8
                    | (array8[offset + 2] & 0xFF) << 16 | array8[offset + 3] << 24;
        }
        for (int m = 4; m < 44; ++m) {
            int word = array9[m - 1];
            if (m % 4 == 0) {
                // Every fourth word gets the rotate, S-box and round-constant step.
                word = substituteWord(array2, rotateRight(word, 8)) ^ array7[m / 4 - 1];
            }
            array9[m] = word ^ array9[m - 4];
        }
        final int[] array10 = { 0, 0, 0, 0 };
        final Object[] objects = new Object[8];
        objects[0] = array2;
        objects[1] = array3;
        objects[2] = array4;
        objects[3] = array5;
        objects[4] = array6;
        objects[5] = array9;
        objects[6] = array10;
        state = objects;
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
        final int hashCode = (stackTrace[((Integer)state[7]).intValue()].getClassName() + stackTrace[((Integer)state[7]).intValue()].getMethodName()).hashCode();
        // Each of the four counter words is offset by the same caller hash.
        int intValue = hashCode ^ ((int[])state[6])[0];
        int intValue2 = hashCode ^ ((int[])state[6])[1];
        int intValue3 = hashCode ^ ((int[])state[6])[2];
        int intValue4 = hashCode ^ ((int[])state[6])[3];
        final int[] array = (int[])state[5];
        final int[] array2 = (int[])state[1];
        final int[] array3 = (int[])state[2];
        final int[] array4 = (int[])state[3];
        final int[] array5 = (int[])state[4];
        final byte[] sbox = (byte[])state[0];
        final char[] charArray = s.toCharArray();
        for (int i = 0, length = charArray.length; i < length; ++i) {
            // Every 8 chars the counter block is replaced by its AES encryption
            if (i % 8 == 0) {
                int n5 = intValue ^ array[0];
                int n6 = intValue2 ^ array[1];
                int n7 = intValue3 ^ array[2];
                int n8 = array[3] ^ intValue4;
                int j;
                // Two rounds per pass
                for (j = 4; j < 36; j += 4) {
                    final int n9 = array2[n5 & 0xFF] ^ array3[n6 >> 8 & 0xFF] ^ array4[n7 >> 16 & 0xFF] ^ array5[n8 >>> 24] ^ array[j];
                    final int n10 = array2[n6 & 0xFF] ^ array3[n7 >> 8 & 0xFF] ^ array4[n8 >> 16 & 0xFF] ^ array5[n5 >>> 24] ^ array[j + 1];
                    final int n11 = array2[n7 & 0xFF] ^ array3[n8 >> 8 & 0xFF] ^ array4[n5 >> 16 & 0xFF] ^ array5[n6 >>> 24] ^ array[j + 2];
                    final int n12 = array2[n8 & 0xFF] ^ array3[n5 >> 8 & 0xFF] ^ array4[n6 >> 16 & 0xFF] ^ array5[n7 >>> 24] ^ array[j + 3];
                    j += 4;
                    n5 = array2[n9 & 0xFF] ^ array3[n10 >> 8 & 0xFF] ^ array4[n11 >> 16 & 0xFF] ^ array5[n12 >>> 24] ^ array[j];
                    n6 = array2[n10 & 0xFF] ^ array3[n11 >> 8 & 0xFF] ^ array4[n12 >> 16 & 0xFF] ^ array5[n9 >>> 24] ^ array[j + 1];
                    n7 = array2[n11 & 0xFF] ^ array3[n12 >> 8 & 0xFF] ^ array4[n9 >> 16 & 0xFF] ^ array5[n10 >>> 24] ^ array[j + 2];
                    n8 = array2[n12 & 0xFF] ^ array3[n9 >> 8 & 0xFF] ^ array4[n10 >> 16 & 0xFF] ^ array5[n11 >>> 24] ^ array[j + 3];
                }
                final int n14 = array2[n5 & 0xFF] ^ array3[n6 >> 8 & 0xFF] ^ array4[n7 >> 16 & 0xFF] ^ array5[n8 >>> 24] ^ array[j];
                final int n15 = array2[n6 & 0xFF] ^ array3[n7 >> 8 & 0xFF] ^ array4[n8 >> 16 & 0xFF] ^ array5[n5 >>> 24] ^ array[j + 1];
                final int n16 = array2[n7 & 0xFF] ^ array3[n8 >> 8 & 0xFF] ^ array4[n5 >> 16 & 0xFF] ^ array5[n6 >>> 24] ^ array[j + 2];
                final int n17 = array2[n8 & 0xFF] ^ array3[n5 >> 8 & 0xFF] ^ array4[n6 >> 16 & 0xFF] ^ array5[n7 >>> 24] ^ array[j + 3];
                final int k = j + 4;
                // Final round: S-box only
                intValue = array[k + 0] ^ ((sbox[n14 & 0xFF] & 0xFF) ^ (sbox[n15 >> 8 & 0xFF] & 0xFF) << 8 ^ (sbox[n16 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[n17 >>> 24] << 24);
                intValue2 = array[k + 1] ^ ((sbox[n15 & 0xFF] & 0xFF) ^ (sbox[n16 >> 8 & 0xFF] & 0xFF) << 8 ^ (sbox[n17 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[n14 >>> 24] << 24);
                intValue3 = array[k + 2] ^ ((sbox[n16 & 0xFF] & 0xFF) ^ (sbox[n17 >> 8 & 0xFF] & 0xFF) << 8 ^ (sbox[n14 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[n15 >>> 24] << 24);
                intValue4 = array[k + 3] ^ ((sbox[n17 & 0xFF] & 0xFF) ^ (sbox[n14 >> 8 & 0xFF] & 0xFF) << 8 ^ (sbox[n15 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[n16 >>> 24] << 24);
            }
            switch (i % 8) {
                case 0: {
                    // Even positions take the high 16 bits of a word and odd positions the low 16
                    // bits, since the char cast truncates. XOR makes the call its own inverse for
                    // the same caller.
                    charArray[i] = (char)(intValue >> 16 ^ charArray[i]);
                    break;
                }
                case 1: {
                    charArray[i] ^= intValue;
                    break;
                }
                case 2: {
                    charArray[i] = (char)(intValue2 >> 16 ^ charArray[i]);
                    break;
                }
                case 3: {
                    charArray[i] ^= intValue2;
                    break;
                }
                case 4: {
                    charArray[i] = (char)(intValue3 >> 16 ^ charArray[i]);
                    break;
                }
                case 5: {
                    charArray[i] ^= intValue3;
                    break;
                }
                case 6: {
                    charArray[i] = (char)(intValue4 >> 16 ^ charArray[i]);
                    break;
                }
                case 7: {
                    charArray[i] ^= intValue4;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        return new String(charArray);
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
