/*
 * Decodes strings with a keystream from a table-driven AES-128 block cipher, fed back on its own
 * output. initTables builds the S-box, four round tables and 44 round-key words once into the
 * static tables array, and locateCaller then records a stack depth in the array's last slot. Each
 * decode call hashes the class and method name found at that depth in its own stack and mixes the
 * hash into a four-word state. It re-encrypts that state every eight chars and XORs the result
 * over the input. Because XOR undoes itself, one call both encodes and decodes, but only from a
 * call site that yields the same hash.
 */
package com.dorbefen.locationmanager.data.database;

public class StringDecoder {
    /**
     * Slots 0 to 4 hold the S-box and the four round tables, slot 5 the round keys, slot 6 the
     * four seed words and slot 7 the boxed stack depth. The array stays null until the first
     * decode, which is the only caller of initTables.
     */
    private static Object[] tables;

    // Stores the stack depth of the frame whose class and method name match the expected hash.
    private static final void locateCaller() {
        // failed becomes nonzero only when the frame scan throws. The next pass then stores depth
        // 3 instead of searching again.
        int failed = 0;
        while (true) {
            if (failed != 0) {
                tables[7] = 3;
                return;
            }
            try {
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                // Starts at 1, passing over the innermost frame. Only the first frame whose name
                // hash matches is stored. If no frame matches, slot 7 stays null, and decode
                // throws NullPointerException when it unboxes that slot.
                for (int depth = 1; depth < length; depth++) {
                    StringBuilder builder = new StringBuilder();
                    int appendFailed = 0;
                    appendBlock: {
                        StringBuilder appended;
                        try {
                            while (true) {
                                if (appendFailed != 0) {
                                    // If appending a frame's names throws, slot 7 is set to 4 as a
                                    // fallback, but the scan goes on, so a later match still
                                    // overwrites it.
                                    tables[7] = 4;
                                    break appendBlock;
                                }
                                try {
                                    appended = builder.append(stackTrace[depth].getClassName())
                                            .append(stackTrace[depth].getMethodName());
                                    break;
                                } catch (Exception e) {
                                    appendFailed = 2;
                                }
                            }
                        } catch (Throwable e) {
                            if (builder.toString().hashCode() != 77335111) {
                                throw e;
                            }
                            tables[7] = depth;
                            return;
                        }
                        // The depth is counted while decode, initTables and locateCaller are all
                        // on the stack. decode later reads it from its own stack, which is two
                        // frames shorter, so there the same index names a frame two levels further
                        // out than the one matched here.
                        if (appended.toString().hashCode() == 77335111) {
                            tables[7] = depth;
                            return;
                        }
                        continue;
                    }
                    if (builder.toString().hashCode() == 77335111) {
                        tables[7] = depth;
                        return;
                    }
                }
            } catch (Exception e) {
                failed = 2;
                continue;
            }
            return;
        }
    }

    private static final int subWord(byte[] sbox, int word) {
        int fallbackDone = 0;
        int result = sbox[14] << 16;
        int done = 0;
        while (done == 0) {
            done = 3;
            int low = word & 0xff;
            try {
                // Only the low three bytes are masked with 0xff, because a byte value sign-extends
                // when widened to int.
                int lower = sbox[low] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16;
                // The top byte needs no mask, since shifting it left by 24 pushes its
                // sign-extended bits out of the int.
                result = sbox[word >> 24 & 0xff] << 24 | lower;
                return result;
            } catch (Exception e) {}
        }
        while (fallbackDone == 0) {
            fallbackDone = 2;
            int index = word & 0x7f;
            try {
                return sbox[index] >> 8;
            } catch (Exception e) {}
        }
        return result;
    }

    private static final int rotWord(int word, int shift) {
        // A negative left shift counts modulo 32, so word << -8 acts as word << 24. This is called
        // only with 8, which moves each byte of a little-endian packed word down one place, the
        // AES RotWord step.
        return word >>> shift | word << -shift;
    }

    static final String decode(String s) {
        // The tables are built lazily on the first call and then shared through the static field
        // by every later call.
        if (tables == null) {
            initTables();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The hash is taken afresh on every call from whatever frame sits at the stored depth, so
        // the keystream depends on which class and method occupy that depth when decode runs.
        int callerHash = (stackTrace[((Integer) tables[7]).intValue()].getClassName()
                + stackTrace[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
        int[] seed = (int[]) tables[6];
        // Each state word is the caller hash XORed with its seed word. Index 0 already triggers
        // the first block, so this raw state is encrypted before any char is touched.
        int s0 = callerHash ^ seed[0];
        int s1 = callerHash ^ seed[1];
        int s2 = callerHash ^ seed[2];
        int s3 = callerHash ^ seed[3];
        int[] roundKeys = (int[]) tables[5];
        int[] t0 = (int[]) tables[1];
        int[] t1 = (int[]) tables[2];
        int[] t2 = (int[]) tables[3];
        int[] t3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        // toCharArray throws NullPointerException on null input. An empty string skips the loop
        // and comes back as an empty string.
        char[] cs = s.toCharArray();
        // Runs exactly once: attempt starts at 0 and becomes 1 after the body. The normal exit is
        // the labelled break once index reaches length.
        decoding: for (int attempt = 0; attempt == 0; attempt = 1) {
            int length;
            int index;
            Exception error;
            try {
                length = cs.length;
                index = 0;
            } catch (Exception e1) {
                error = e1;
                continue;
            }
            while (true) {
                int step;
                try {
                    if (index >= length) {
                        break decoding;
                    }
                    if (index % 8 == 0) {
                        // Every eight chars the state is run through the table-driven block cipher to get a new keystream
                        int x0 = s0 ^ roundKeys[0];
                        int x1 = s1 ^ roundKeys[1];
                        int x2 = s2 ^ roundKeys[2];
                        int x3 = roundKeys[3] ^ s3;
                        int round;
                        // Each pass does two rounds, with round at 4, 12, 20 and 28, so the loop
                        // covers eight rounds using roundKeys[4..35]. The ninth round below uses
                        // roundKeys[36..39] and the final S-box-only round uses roundKeys[40..43],
                        // ten rounds after the initial XOR with roundKeys[0..3].
                        for (round = 4; round < 36; round += 4) {
                            // Each output word XORs one table entry per input word: byte 0 of its
                            // own word, byte 1 of the next, byte 2 of the one after that and byte
                            // 3 of the one before. This merges the SubBytes, ShiftRows and
                            // MixColumns steps into lookups.
                            int y0 = t0[x0 & 0xff] ^ t1[x1 >> 8 & 0xff] ^ t2[x2 >> 16 & 0xff] ^ t3[x3 >>> 24]
                                    ^ roundKeys[round];
                            int y1 = t0[x1 & 0xff] ^ t1[x2 >> 8 & 0xff] ^ t2[x3 >> 16 & 0xff] ^ t3[x0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int y2 = t0[x2 & 0xff] ^ t1[x3 >> 8 & 0xff] ^ t2[x0 >> 16 & 0xff] ^ t3[x1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int y3 = t0[x3 & 0xff] ^ t1[x0 >> 8 & 0xff] ^ t2[x1 >> 16 & 0xff] ^ t3[x2 >>> 24]
                                    ^ roundKeys[round + 3];
                            // round advances here and again in the for update, so it moves by 8
                            // per pass.
                            round += 4;
                            x0 = t0[y0 & 0xff] ^ t1[y1 >> 8 & 0xff] ^ t2[y2 >> 16 & 0xff] ^ t3[y3 >>> 24]
                                    ^ roundKeys[round];
                            int mixed = t0[y1 & 0xff] ^ t1[y2 >> 8 & 0xff] ^ t2[y3 >> 16 & 0xff] ^ t3[y0 >>> 24];
                            x1 = roundKeys[round + 1] ^ mixed;
                            x2 = t0[y2 & 0xff] ^ t1[y3 >> 8 & 0xff] ^ t2[y0 >> 16 & 0xff] ^ t3[y1 >>> 24]
                                    ^ roundKeys[round + 2];
                            x3 = t0[y3 & 0xff] ^ t1[y0 >> 8 & 0xff] ^ t2[y1 >> 16 & 0xff] ^ t3[y2 >>> 24]
                                    ^ roundKeys[round + 3];
                        }
                        int y0 = t0[x0 & 0xff] ^ t1[x1 >> 8 & 0xff] ^ t2[x2 >> 16 & 0xff] ^ t3[x3 >>> 24]
                                ^ roundKeys[round];
                        int y1 = t0[x1 & 0xff] ^ t1[x2 >> 8 & 0xff] ^ t2[x3 >> 16 & 0xff] ^ t3[x0 >>> 24]
                                ^ roundKeys[round + 1];
                        int y2 = t0[x2 & 0xff] ^ t1[x3 >> 8 & 0xff] ^ t2[x0 >> 16 & 0xff] ^ t3[x1 >>> 24]
                                ^ roundKeys[round + 2];
                        int y3 = t0[x3 & 0xff] ^ t1[x0 >> 8 & 0xff] ^ t2[x1 >> 16 & 0xff] ^ t3[x2 >>> 24]
                                ^ roundKeys[round + 3];
                        // round is 36 once the loop ends, so lastRound is 40.
                        int lastRound = round + 4;
                        // The last round leaves out MixColumns, so it uses raw sbox bytes. Its
                        // result becomes the new state, which is both the keystream for the next
                        // eight chars and the input to the next block.
                        int sub0 = sbox[y0 & 0xff] & 0xff ^ (sbox[y1 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[y2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[y3 >>> 24] << 24;
                        s0 = roundKeys[lastRound + 0] ^ sub0;
                        int sub1 = sbox[y1 & 0xff] & 0xff ^ (sbox[y2 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[y3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[y0 >>> 24] << 24;
                        s1 = roundKeys[lastRound + 1] ^ sub1;
                        int sub2 = sbox[y2 & 0xff] & 0xff ^ (sbox[y3 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[y0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[y1 >>> 24] << 24;
                        s2 = roundKeys[lastRound + 2] ^ sub2;
                        int sub3 = sbox[y3 & 0xff] & 0xff ^ (sbox[y0 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[y1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[y2 >>> 24] << 24;
                        s3 = roundKeys[lastRound + 3] ^ sub3;
                    }
                    step = 0;
                } catch (Exception e1) {
                    error = e1;
                    break;
                }
                while (true) {
                    Exception stepError;
                    // step guards the XOR so that it runs at most once per index. It is set to 3
                    // before the XOR, so a retry after an exception only advances index.
                    if (step == 0) {
                        step = 3;
                        try {
                            // Each state word covers two chars: the even index takes the high 16
                            // bits and the odd index the low 16, through char narrowing. For index
                            // 13, 13 % 8 is 5, so that char is XORed with the low half of s2 from
                            // the block computed at index 8.
                            switch (index % 8) {
                                case 0:
                                    cs[index] = (char) (s0 >> 16 ^ cs[index]);
                                    break;
                                case 1:
                                    cs[index] ^= s0;
                                    break;
                                case 2:
                                    cs[index] = (char) (s1 >> 16 ^ cs[index]);
                                    break;
                                case 3:
                                    cs[index] ^= s1;
                                    break;
                                case 4:
                                    cs[index] = (char) (s2 >> 16 ^ cs[index]);
                                    break;
                                case 5:
                                    cs[index] ^= s2;
                                    break;
                                case 6:
                                    cs[index] = (char) (s3 >> 16 ^ cs[index]);
                                    break;
                                case 7:
                                    cs[index] ^= s3;
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e2) {
                            stepError = e2;
                            continue;
                        }
                    }
                    try {
                        // Moves to the next char. When index reaches a multiple of 8, the next
                        // pass re-encrypts the state.
                        step = index + 1;
                        index = step;
                        break;
                    } catch (Exception e2) {
                        stepError = e2;
                    }
                }
            }
        }
        // Passing this result back through decode from the same call site returns the original
        // input, because XOR undoes itself.
        return new String(cs);
    }

    // Builds the substitution box, lookup tables and expanded key, then locates the caller frame.
    private static final void initTables() {
        // alog holds powers of 3 in GF(2^8), slog the S-box built from them, S0 to S3 the round
        // tables and rcon the round constants.
        int[] alog = new int[256];
        byte[] slog = new byte[256];
        int[] S0 = new int[256];
        int[] S1 = new int[256];
        int[] S2 = new int[256];
        int[] S3 = new int[256];
        int[] rcon = new int[30];
        int t = 1;
        for (int i = 0; i < 256; i++) {
            alog[i] = t;
            // Multiplies t by 3 modulo the polynomial 283 (0x11b): t << 1 doubles it, (t >>> 7) *
            // 283 reduces when bit 8 is set, and the XOR with t adds the original, giving 1, 3, 5,
            // 15, 17 and so on.
            t ^= t << 1 ^ (t >>> 7) * 283;
        }
        // Zero has no multiplicative inverse, so its S-box entry 99 (0x63) is set directly.
        slog[0] = 99;
        int tablesBuilt = 0;
        while (true) {
            if (tablesBuilt == 0) {
                tablesBuilt = 2;
                try {
                    for (int i = 0; i < 255; i++) {
                        // alog[255 - i] is the inverse of alog[i], since their exponents add up to
                        // 255 and 3 to the power 255 is 1.
                        int inverse = alog[255 - i];
                        // Copying the byte into bits 8 to 15 lets plain right shifts act as 8-bit
                        // rotations in the affine step. The byte cast then keeps only the low
                        // eight bits.
                        int spread = inverse | inverse << 8;
                        slog[alog[i]] = (byte) (spread ^ (spread >> 4 ^ spread >> 5 ^ spread >> 6 ^ spread >> 7) ^ 0x63);
                    }
                    for (int i = 0; i < 256; i++) {
                        int value = slog[i] & 0xff;
                        // doubled is value times 2 in GF(2^8), reduced by 283 when the top bit is
                        // set.
                        int doubled = value << 1 ^ (value >>> 7) * 283;
                        // Packs the column (2s, s, s, 3s) little-endian: doubled in byte 0, value
                        // in bytes 1 and 2, and value XOR doubled, which is 3s, in byte 3.
                        int column = (value << 8 ^ ((value ^ doubled) << 24 ^ value << 16) ^ doubled) & ~0;
                        S0[i] = column;
                        // A shift by -8 counts as 24, so S1, S2 and S3 are the column rotated left
                        // by 8, 16 and 24 bits.
                        S1[i] = column << 8 | column >>> -8;
                        S2[i] = column << 16 | column >>> -16;
                        S3[i] = column >>> -24 | column << 24;
                    }
                    int r = 1;
                    for (int i = 0; i < 30; i++) {
                        rcon[i] = r;
                        // The constants are successive doublings: 1, 2, 4 and so on up to 0x80,
                        // then 0x1b. Only rcon[0..9] are read, since index / 4 - 1 is at most 9
                        // for index up to 43.
                        r = (r >>> 7) * 283 ^ r << 1;
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            // The 16-byte cipher key. Each path through the loop below writes every one of its
            // bytes before W is filled.
            byte[] key = new byte[16];
            int keyStep = 0;
            while (true) {
                if (keyStep == 0) {
                    keyStep++;
                    try {
                        key[0] = 0;
                        key[1] = 0;
                        key[2] = 0;
                        key[3] = 0;
                        key[4] = 0;
                        key[5] = 0;
                        key[6] = 0;
                        key[7] = 0;
                    } catch (Exception e) {
                        continue;
                    } catch (Throwable e) {
                        key[8] = 0;
                        key[9] = 0;
                        key[10] = 0;
                        key[11] = 0;
                        key[12] = 0;
                        key[13] = 0;
                        key[14] = 0;
                        key[15] = 0;
                        throw e;
                    }
                    key[8] = 0;
                    key[9] = 0;
                    key[10] = 0;
                    key[11] = 0;
                    key[12] = 0;
                    key[13] = 0;
                    key[14] = 0;
                    key[15] = 0;
                } else {
                    key[8] = 0;
                    key[9] = 0;
                    key[10] = 0;
                    key[11] = 0;
                    key[12] = 0;
                    key[13] = 0;
                    key[14] = 0;
                    key[15] = 0;
                }
                // 44 words, four for each of the eleven round keys of the ten-round schedule.
                int[] W = new int[44];
                int expanded = 0;
                expansion: while (expanded == 0) {
                    expanded += 3;
                    int word = 0;
                    int offset = 0;
                    loading: while (true) {
                        int loadStep = 0;
                        while (true) {
                            if (loadStep == 0) {
                                loadStep += 3;
                                if (offset < 16) {
                                    int slot = (word >> 2) * 4 + word & 3;
                                    try {
                                        // Packs four key bytes little-endian into one word, the
                                        // top byte unmasked because shifting by 24 drops its sign
                                        // bits. Offsets 0, 4, 8 and 12 fill W[0..3].
                                        W[slot] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                                                | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
                                        offset += 4;
                                        word++;
                                        break;
                                    } catch (Exception e) {
                                        continue;
                                    }
                                }
                            }
                            int index = 4;
                            while (index < 44) {
                                // (i >> 2) * 4 + (i & 3) equals i, so previous is index - 1, and
                                // the store below builds W[index] from W[index - 4].
                                int previous = (index - 1 >> 2) * 4 + (index - 1 & 3);
                                try {
                                    int temp = W[previous];
                                    // Every fourth word takes the rotate, substitute and
                                    // round-constant step. For index 4 that is
                                    // subWord(rotWord(W[3], 8)) XOR rcon[0].
                                    if (index % 4 == 0) {
                                        temp = subWord(slog, rotWord(temp, 8)) ^ rcon[index / 4 - 1];
                                    }
                                    W[(index >> 2) * 4 + (index & 3)] = temp ^ W[(index - 4 >> 2) * 4 + (index - 4 & 3)];
                                    index++;
                                } catch (Exception e) {
                                    continue expansion;
                                }
                            }
                            break loading;
                        }
                    }
                    break;
                }
                int[] seed = {0, 0, 0, 0};
                Object[] os = new Object[8];
                os[0] = slog;
                os[1] = S0;
                os[2] = S1;
                os[3] = S2;
                os[4] = S3;
                os[5] = W;
                os[6] = seed;
                // tables must be assigned before locateCaller runs, because locateCaller writes
                // slot 7, which stays null until then.
                tables = os;
                locateCaller();
                return;
            }
        }
    }
}
