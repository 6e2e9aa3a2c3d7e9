/*
 * XORs each character of a string with a keystream produced by AES-128 in a feedback chain, so
 * applying it twice from the same caller restores the input. The first call to decrypt runs
 * initTables, which builds the S-box, four T-box tables and the expanded round keys from
 * KEY_PLACEHOLDER. initTables then has findCallerIndex record a stack depth, and everything is
 * kept in the shared cipherState array. The starting block comes from the hash of the class and
 * method found at that depth in decrypt's own stack. The same input therefore yields different
 * output for different calling methods.
 */
package com.dorbefen.locationmanager.data.database;

public class StringDecryptor {
    /**
     * Read by initTables as the 16-byte AES-128 cipher key; the four words it yields form the
     * first round key.
     */
    private static final byte[] KEY_PLACEHOLDER = new byte[16];

    /**
     * Slot 0 holds the S-box, 1 to 4 the T-boxes, 5 the 44 round-key words, 6 four words XORed
     * into the starting block, and 7 the stack index of the caller frame.
     */
    private static Object[] cipherState;

    /**
     * Tables are built on the first call only; after that it is one pass over the characters, with
     * a new 128-bit block encrypted at every eighth position.
     */
    final static String decrypt(String ciphertext) {
        if (cipherState == null) { initTables(); }
        // The keystream is seeded with the calling class and method
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        // The index comes from findCallerIndex; the class and method names at that frame are
        // concatenated and hashed, and that one hash seeds all four state words.
        int callerHash = (stackTraceElements[((Integer) cipherState[7]).intValue()].getClassName()
                + stackTraceElements[((Integer) cipherState[7]).intValue()].getMethodName()).hashCode();
        int[] nonce = (int[]) cipherState[6];
        int state0 = callerHash ^ nonce[0];
        int state1 = callerHash ^ nonce[1];
        int state2 = callerHash ^ nonce[2];
        int state3 = callerHash ^ nonce[3];
        int[] roundKeys = (int[]) cipherState[5];
        int[] tBox0 = (int[]) cipherState[1];
        int[] tBox1 = (int[]) cipherState[2];
        int[] tBox2 = (int[]) cipherState[3];
        int[] tBox3 = (int[]) cipherState[4];
        byte[] sbox = (byte[]) cipherState[0];
        // toCharArray returns a new array, so the caller's String is not altered.
        char[] ciphertextBytes = ciphertext.toCharArray();
        try {
            for (int i = 0; i < ciphertextBytes.length; i++) {
                // Positions 0, 8, 16 and so on start a new block, and each block is the encryption
                // of the previous one; an 8-character string uses one block and a 10-character one
                // uses two.
                if ((i % 8) == 0) {
                    // Encrypts the state as one AES-128 block
                    int currentState0 = state0 ^ roundKeys[0];
                    int currentState1 = state1 ^ roundKeys[1];
                    int currentState2 = state2 ^ roundKeys[2];
                    int currentState3 = roundKeys[3] ^ state3;
                    int nextColumn;
                    // The counter advances by 4 in the header and 4 more inside the body, so each
                    // pass runs two full rounds: passes at 4, 12, 20 and 28 use round keys 4 to 35
                    // for eight rounds, and the loop exits with nextColumn at 36.
                    for (nextColumn = 4; nextColumn < 36; nextColumn += 4) {
                        // Each lookup combines SubBytes, ShiftRows and MixColumns: byte 0 of
                        // column c, byte 1 of column c+1, byte 2 of c+2 and byte 3 of c+3, with
                        // columns stored lowest byte first.
                        int round0 = tBox0[currentState0 & 0xFF] ^ tBox1[(currentState1 >> 8) & 0xFF]
                                ^ tBox2[(currentState2 >> 16) & 0xFF] ^ tBox3[currentState3 >>> 24]
                                ^ roundKeys[nextColumn];
                        int round1 = tBox0[currentState1 & 0xFF] ^ tBox1[(currentState2 >> 8) & 0xFF]
                                ^ tBox2[(currentState3 >> 16) & 0xFF] ^ tBox3[currentState0 >>> 24]
                                ^ roundKeys[nextColumn + 1];
                        int round2 = tBox0[currentState2 & 0xFF] ^ tBox1[(currentState3 >> 8) & 0xFF]
                                ^ tBox2[(currentState0 >> 16) & 0xFF] ^ tBox3[currentState1 >>> 24]
                                ^ roundKeys[nextColumn + 2];
                        int round3 = tBox0[currentState3 & 0xFF] ^ tBox1[(currentState0 >> 8) & 0xFF]
                                ^ tBox2[(currentState1 >> 16) & 0xFF] ^ tBox3[currentState2 >>> 24]
                                ^ roundKeys[nextColumn + 3];
                        nextColumn = nextColumn + 4;
                        currentState0 = tBox0[round0 & 0xFF] ^ tBox1[(round1 >> 8) & 0xFF]
                                ^ tBox2[(round2 >> 16) & 0xFF] ^ tBox3[round3 >>> 24]
                                ^ roundKeys[nextColumn];
                        currentState1 = tBox0[round1 & 0xFF] ^ tBox1[(round2 >> 8) & 0xFF]
                                ^ tBox2[(round3 >> 16) & 0xFF] ^ tBox3[round0 >>> 24]
                                ^ roundKeys[nextColumn + 1];
                        currentState2 = tBox0[round2 & 0xFF] ^ tBox1[(round3 >> 8) & 0xFF]
                                ^ tBox2[(round0 >> 16) & 0xFF] ^ tBox3[round1 >>> 24]
                                ^ roundKeys[nextColumn + 2];
                        currentState3 = tBox0[round3 & 0xFF] ^ tBox1[(round0 >> 8) & 0xFF]
                                ^ tBox2[(round1 >> 16) & 0xFF] ^ tBox3[round2 >>> 24]
                                ^ roundKeys[nextColumn + 3];
                    }
                    // Ninth full round, using round keys 36 to 39.
                    int round0 = tBox0[currentState0 & 0xFF] ^ tBox1[(currentState1 >> 8) & 0xFF]
                            ^ tBox2[(currentState2 >> 16) & 0xFF] ^ tBox3[currentState3 >>> 24]
                            ^ roundKeys[nextColumn];
                    int round1 = tBox0[currentState1 & 0xFF] ^ tBox1[(currentState2 >> 8) & 0xFF]
                            ^ tBox2[(currentState3 >> 16) & 0xFF] ^ tBox3[currentState0 >>> 24]
                            ^ roundKeys[nextColumn + 1];
                    int round2 = tBox0[currentState2 & 0xFF] ^ tBox1[(currentState3 >> 8) & 0xFF]
                            ^ tBox2[(currentState0 >> 16) & 0xFF] ^ tBox3[currentState1 >>> 24]
                            ^ roundKeys[nextColumn + 2];
                    int round3 = tBox0[currentState3 & 0xFF] ^ tBox1[(currentState0 >> 8) & 0xFF]
                            ^ tBox2[(currentState1 >> 16) & 0xFF] ^ tBox3[currentState2 >>> 24]
                            ^ roundKeys[nextColumn + 3];
                    // Final round uses the plain S-box
                    int lastColumn = nextColumn + 4;
                    // The tenth round skips MixColumns, so the substituted bytes are placed
                    // directly and XORed with round keys 40 to 43. The top byte is unmasked
                    // because shifting by 24 drops its sign-extended bits.
                    state0 = roundKeys[lastColumn] ^ ((sbox[round0 & 0xFF] & 0xFF)
                            ^ ((sbox[(round1 >> 8) & 0xFF] & 0xFF) << 8)
                            ^ ((sbox[(round2 >> 16) & 0xFF] & 0xFF) << 16)
                            ^ (sbox[round3 >>> 24] << 24));
                    state1 = roundKeys[lastColumn + 1] ^ ((sbox[round1 & 0xFF] & 0xFF)
                            ^ ((sbox[(round2 >> 8) & 0xFF] & 0xFF) << 8)
                            ^ ((sbox[(round3 >> 16) & 0xFF] & 0xFF) << 16)
                            ^ (sbox[round0 >>> 24] << 24));
                    state2 = roundKeys[lastColumn + 2] ^ ((sbox[round2 & 0xFF] & 0xFF)
                            ^ ((sbox[(round3 >> 8) & 0xFF] & 0xFF) << 8)
                            ^ ((sbox[(round0 >> 16) & 0xFF] & 0xFF) << 16)
                            ^ (sbox[round1 >>> 24] << 24));
                    state3 = roundKeys[lastColumn + 3] ^ ((sbox[round3 & 0xFF] & 0xFF)
                            ^ ((sbox[(round0 >> 8) & 0xFF] & 0xFF) << 8)
                            ^ ((sbox[(round1 >> 16) & 0xFF] & 0xFF) << 16)
                            ^ (sbox[round2 >>> 24] << 24));
                }
                try {
                    // Each state word feeds two characters: the even position takes its upper 16
                    // bits, the odd one its lower 16. For example, state0 = 0x12345678 XORs
                    // position 0 with 0x1234 and position 1 with 0x5678.
                    switch (i % 8) {
                        case 0:
                            ciphertextBytes[i] = (char) (state0 >> 16 ^ ciphertextBytes[i]);
                            break;
                        case 1:
                            // The compound assignment narrows the result to char, keeping only the
                            // low 16 bits of the word.
                            ciphertextBytes[i] ^= state0;
                            break;
                        case 2:
                            ciphertextBytes[i] = (char) (state1 >> 16 ^ ciphertextBytes[i]);
                            break;
                        case 3:
                            ciphertextBytes[i] ^= state1;
                            break;
                        case 4:
                            ciphertextBytes[i] = (char) (state2 >> 16 ^ ciphertextBytes[i]);
                            break;
                        case 5:
                            ciphertextBytes[i] ^= state2;
                            break;
                        case 6:
                            ciphertextBytes[i] = (char) (state3 >> 16 ^ ciphertextBytes[i]);
                            break;
                        case 7:
                            ciphertextBytes[i] ^= state3;
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    // the character is left as it is
                }
            }
        } catch (Exception e) {
            // returns what was decoded so far
        }
        // The output always has the same length as the input.
        return new String(ciphertextBytes);
    }

    private static final void initTables()  {
        // 283 is 0x11B, the AES field polynomial; XORing it into a doubled value that reached bit
        // 8 reduces that value back into one byte.
        int d = 283;
        int[] exptable = new int[256];
        byte[] sbox = new byte[256];
        int[] TBoxe0  = new int[256];
        int[] TBoxe1  = new int[256];
        int[] TBoxe2  = new int[256];
        int[] TBoxe3  = new int[256];
        int[] rcon   = new int[30];
        byte[] key;

        int power = 1;
        for (int i = 0; i < 256; i++) {
            exptable[i] = power;
            // Multiplies power by 3 as power ^ 2·power, so the table begins 1, 3, 5, 15. Because 3
            // generates the field, entries 0 to 254 cover every nonzero byte once, and entry 255
            // wraps back to 1.
            power ^= (power << 1) ^ (((power >>> 7) & 0xFF) * d);
        }
        // Zero has no inverse, so its entry is set directly.
        sbox[0] = 0x63;
        try {
            for (int i = 0; i < 255; i++) {
                // exptable[255 - i] is the inverse of exptable[i], since their exponents sum to
                // 255. Doubling the byte into s makes the right shifts act as 8-bit rotations for
                // the affine step. Example: i = 0 gives s = 0x101, and 0x101^0x10^0x8^0x4^0x2^0x63
                // keeps byte 0x7C as sbox[1].
                int s = exptable[255 - i];
                s |= s << 8;
                sbox[exptable[i]] = (byte) (s ^
                        ((s >> 4) ^ (s >> 5) ^ (s >> 6) ^ (s >> 7)) ^ 0x63);
            }
            for (int i = 0; i < 256; i++) {
                int smix = sbox[i] & 0xFF;
                // s2 is 2·s and s3 is 3·s in the field, and s4 packs the MixColumns column (2s, s,
                // s, 3s) with the first byte lowest. The other three tables are that word rotated
                // left by 8, 16 and 24 bits; a shift by -8 acts as 24.
                int s2 = smix << 1 ^ (((smix >>> 7) & 0xFF) * d);
                int s3 = smix ^ s2;
                int s4 = s3 << 24 ^ smix << 16 ^ smix << 8 ^ s2;
                TBoxe0[i] = s4;
                TBoxe1[i] = (s4 << 8) | (s4 >>> -8);
                TBoxe2[i] = (s4 << 16) | (s4 >>> -16);
                TBoxe3[i] = (s4 >>> -24) | (s4 << 24);
            }
            int s2 = 1;
            // Holds successive powers of 2: 1, 2, 4 … 0x80, 0x1B, 0x36. Key expansion reads only
            // the first ten.
            for (int i = 0; i < 30; i++) {
                rcon[i] = s2;
                int s3 = ((s2 >>> 7) & 0xFF) * d;
                s2 = (s2 << 1) ^ s3;
            }
        }
        catch (Exception e) {
            // continues with the tables built so far
        }
        key = KEY_PLACEHOLDER;
        int[] W = new int[44];
        try {
            int t = 0;
            // Four passes, one per word: bytes t to t+3 form a word with the first byte lowest,
            // and the index expression equals i.
            for (int i = 0; t < 16; i++) {
                W[((i >> 2) * 4) + (i & 3)] = (key[t++] & 0xFF) | ((key[t++] & 0xFF) << 8) | ((key[t++] & 0xFF) << 16) | (key[t++] << 24);
            }
        }
        catch (Exception e) {
            // expands whatever key words were loaded
        }
        try {
            // AES-128 expansion: every fourth word is rotated, substituted and XORed with a round
            // constant, then each word is XORed with the word four places back. This gives 11
            // round keys of four words each.
            for (int i = 4; i < 44; i++) {
                int temp = W[(((i - 1) >> 2) * 4) + ((i - 1) & 3)];
                if ((i % 4) == 0) {
                    // With bytes stored lowest first, a right rotation by 8 moves byte 1 to byte
                    // 0, which is RotWord, and the round constant lands in the first byte.
                    temp = substituteWord(sbox, rotateRight(temp, 8)) ^ rcon[(i / 4) - 1];
                }
                W[(((i >> 2) * 4) + (i & 3))] = W[(((i - 4) >> 2) * 4) + ((i - 4) & 3)] ^ temp;
            }
        }
        catch (Exception e){
            // keeps the round keys expanded so far
        }
        // Published only after every table is built; slot 7 stays null until findCallerIndex fills
        // it.
        Object[] masterArray = new Object[]{sbox, TBoxe0, TBoxe1, TBoxe2, TBoxe3, W, new int[]{0, 0, 0, 0}, null};
        cipherState = masterArray;
        findCallerIndex();
    }
    
    private static final int substituteWord(byte[] sbox, int w) {
        int fallback = sbox[14] << 16;
        int lowByte = w & 0xFF;
        try {
            // Each index is masked to 0..255, so all four lookups stay inside the 256-byte table,
            // and every byte keeps its position in the word.
            return (sbox[lowByte] & 0xFF)
                    | ((sbox[(w >> 8) & 0xFF] & 0xFF) << 8)
                    | ((sbox[(w >> 16) & 0xFF] & 0xFF) << 16)
                    | (sbox[(w >> 24) & 0xFF] << 24);
        }
        catch (Exception e) {
            // tries the next form
        }
        try {
            return (sbox[w & 0x7F] >> 8);
        }
        catch (Exception e) {
            // falls back to the preset value
        }
        return fallback;
    }
  
    
    private static final int rotateRight(int x, int n)  {
        // A negative shift count uses its low five bits, so x << -n equals x << (32 - n); for n =
        // 8 this rotates right by one byte.
        return x >>> n | x << -n;
    }

    // Stores the stack depth at which decrypt finds its caller
    private static final void findCallerIndex() {
        boolean kill = false;
        // If reading the stack trace throws, the loop comes around once more and stores 3 as the
        // index.
        while (true) {
            if (kill) {
                cipherState[7] = 3;
                return;
            }
            try {
                StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
                // Scans from index 1 toward outer frames and stops at the first frame whose class
                // and method names hash to a fixed value, storing that index in slot 7; if none
                // matches, the slot keeps whatever it held.
                for (int i = 1; i < stackTraceElements.length; i++) {
                    StringBuilder frameName = new StringBuilder();
                    boolean kill2 = false;
                    try {
                        while (true) {
                            if (kill2) {
                                cipherState[7] = 4;
                                break;
                            }
                            try {
                                frameName.append(stackTraceElements[i].getClassName())
                                        .append(stackTraceElements[i].getMethodName());
                                break;
                            } catch (Exception e) {
                                // A frame whose names cannot be read makes the next pass store 4
                                // and leave the inner loop. The scan then goes on with the next
                                // frame, where a later match still overwrites that value.
                                kill2 = true;
                            }
                        }
                    } catch (Throwable e) {
                        // Any other Throwable is rethrown unless the names gathered so far already
                        // match.
                        if (frameName.toString().hashCode() != 1161198515) {
                            throw e;
                        }
                        cipherState[7] = i;
                        return;
                    }
                    if (frameName.toString().hashCode() == 1161198515) {
                        cipherState[7] = i;
                        return;
                    }
                }
            } catch (Exception e) {
                kill = true;
                continue;
            }
            return;
        }
    }
}
