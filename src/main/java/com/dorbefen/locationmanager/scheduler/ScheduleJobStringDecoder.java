/*
 * Decodes a string by XORing its characters with a key stream from a table-driven 128-bit block
 * cipher run in output-feedback fashion. The first call to decode builds the lookup tables, the
 * expanded round keys and the seed through initTables, and findCaller records a stack depth; later
 * calls reuse them. The starting state mixes the hash of one stack frame's class and method name
 * with the seed, so the result depends on where decode is called from. Because decoding is a plain
 * XOR, applying the same stream again restores the input.
 */
package com.dorbefen.locationmanager.scheduler;

/**
 * Decodes the obfuscated string constants used by ScheduleJobService.
 * The key stream is derived from the calling frame's class and method name.
 */
public class ScheduleJobStringDecoder
{

    // [0] s-box, [1..4] round tables, [5] round keys, [6] seed, [7] caller frame index
    private static Object otherTables[];

    /**
     * Java uses only the low five bits of a shift distance, so -distance acts as 32 - distance and
     * the result is a true 32-bit rotation; with distance 8, the low byte moves to the top.
     */
    private static final int rotateRight(int value, int distance)
    {
        return value >>> distance | value << -distance;
    }

    static final String decode(String s)
    {
        if (otherTables == null)
            initTables();
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The frame index comes from findCaller; a call from any other class or method hashes
        // differently and yields a different stream.
        int callerHash = (stackTrace[((Integer) otherTables[7]).intValue()].getClassName()
                + stackTrace[((Integer) otherTables[7]).intValue()].getMethodName()).hashCode();
        int[] seed = (int[]) otherTables[6];
        int counter0 = callerHash ^ seed[0];
        int counter1 = callerHash ^ seed[1];
        int counter2 = callerHash ^ seed[2];
        int counter3 = callerHash ^ seed[3];
        int[] roundKeys = (int[]) otherTables[5];
        int[] table0 = (int[]) otherTables[1];
        int[] table1 = (int[]) otherTables[2];
        int[] table2 = (int[]) otherTables[3];
        int[] table3 = (int[]) otherTables[4];
        byte[] sbox = (byte[]) otherTables[0];
        char[] chars = s.toCharArray();
        try
        {
            for (int index = 0; index < chars.length; index++)
            {
                // a fresh 128-bit key block every eight characters
                if (index % 8 == 0)
                {
                    // Each block encrypts the previous state, so the state both chains the stream
                    // and supplies its characters.
                    int s0 = counter0 ^ roundKeys[0];
                    int s1 = counter1 ^ roundKeys[1];
                    int s2 = counter2 ^ roundKeys[2];
                    int s3 = roundKeys[3] ^ counter3;
                    int round;
                    // Each pass runs two rounds, since round grows by 4 in the body and by 4 in
                    // the header: passes start at 4, 12, 20 and 28 and use key words 4 to 35, and
                    // the loop exits with round at 36.
                    for (round = 4; round < 36; round += 4)
                    {
                        // Each output word takes one byte from each state word, rotating which
                        // word supplies which byte position; the four tables fold substitution and
                        // column mixing into one lookup per byte.
                        int r0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24]
                                ^ roundKeys[round];
                        int r1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff] ^ table3[s0 >>> 24]
                                ^ roundKeys[round + 1];
                        int r2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff] ^ table3[s1 >>> 24]
                                ^ roundKeys[round + 2];
                        int r3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff] ^ table3[s2 >>> 24]
                                ^ roundKeys[round + 3];
                        round += 4;
                        s0 = table0[r0 & 0xff] ^ table1[r1 >> 8 & 0xff] ^ table2[r2 >> 16 & 0xff] ^ table3[r3 >>> 24]
                                ^ roundKeys[round];
                        s1 = table0[r1 & 0xff] ^ table1[r2 >> 8 & 0xff] ^ table2[r3 >> 16 & 0xff] ^ table3[r0 >>> 24]
                                ^ roundKeys[round + 1];
                        s2 = table0[r2 & 0xff] ^ table1[r3 >> 8 & 0xff] ^ table2[r0 >> 16 & 0xff] ^ table3[r1 >>> 24]
                                ^ roundKeys[round + 2];
                        s3 = table0[r3 & 0xff] ^ table1[r0 >> 8 & 0xff] ^ table2[r1 >> 16 & 0xff] ^ table3[r2 >>> 24]
                                ^ roundKeys[round + 3];
                    }
                    // A ninth table round uses key words 36 to 39.
                    int r0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24]
                            ^ roundKeys[round];
                    int r1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff] ^ table3[s0 >>> 24]
                            ^ roundKeys[round + 1];
                    int r2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff] ^ table3[s1 >>> 24]
                            ^ roundKeys[round + 2];
                    int r3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff] ^ table3[s2 >>> 24]
                            ^ roundKeys[round + 3];
                    // The last round uses only the s-box and key words 40 to 43, the end of the
                    // 44-word schedule; the top byte needs no mask because shifting left by 24
                    // discards the sign-extended bits.
                    int last = round + 4;
                    counter0 = roundKeys[last + 0] ^ (sbox[r0 & 0xff] & 0xff ^ (sbox[r1 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[r2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[r3 >>> 24] << 24);
                    counter1 = roundKeys[last + 1] ^ (sbox[r1 & 0xff] & 0xff ^ (sbox[r2 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[r3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[r0 >>> 24] << 24);
                    counter2 = roundKeys[last + 2] ^ (sbox[r2 & 0xff] & 0xff ^ (sbox[r3 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[r0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[r1 >>> 24] << 24);
                    counter3 = roundKeys[last + 3] ^ (sbox[r3 & 0xff] & 0xff ^ (sbox[r0 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[r1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[r2 >>> 24] << 24);
                }
                // Each counter word covers two characters: the even slot takes its high 16 bits,
                // and the odd slot takes the low 16 through the implicit char cast of ^=; for
                // example, index 5 uses the low half of counter2.
                switch (index % 8)
                {
                case 0:
                    chars[index] = (char) (counter0 >> 16 ^ chars[index]);
                    break;

                case 1:
                    chars[index] ^= counter0;
                    break;

                case 2:
                    chars[index] = (char) (counter1 >> 16 ^ chars[index]);
                    break;

                case 3:
                    chars[index] ^= counter1;
                    break;

                case 4:
                    chars[index] = (char) (counter2 >> 16 ^ chars[index]);
                    break;

                case 5:
                    chars[index] ^= counter2;
                    break;

                case 6:
                    chars[index] = (char) (counter3 >> 16 ^ chars[index]);
                    break;

                case 7:
                    chars[index] ^= counter3;
                    break;

                // Never taken, since a non-negative index modulo 8 is always 0 to 7.
                default:
                    break;
                }
            }
        }
        catch (Exception exception)
        {
            // return whatever has been decoded so far
        }
        // The characters were changed in the array made by toCharArray, and the new String is
        // built from them.
        return new String(chars);
    }

    private static final void initTables()
    {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] rcon = new int[30];
        int value = 1;
        for (int index = 0; index < 256; index++)
        {
            powers[index] = value;
            // Multiplies by 3 in the 256-element field reduced by 283: value ^ value<<1 is the
            // multiply, and (value>>>7)*283 clears bit 8 when it is set. The sequence runs 1, 3,
            // 5, 15, 17.
            value ^= value << 1 ^ (value >>> 7) * 283;
        }

        // Zero has no inverse, so its entry is set directly.
        sbox[0] = 99;
        for (int index = 0; index < 255; index++)
        {
            // The powers repeat every 255 steps, so powers[255 - index] is the inverse of
            // powers[index].
            int inverse = powers[255 - index];
            // Repeating the byte into 16 bits lets each right shift act as an 8-bit rotation once
            // the cast keeps the low byte.
            int doubled = inverse | inverse << 8;
            sbox[powers[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
        }
        for (int index = 0; index < 256; index++)
        {
            int substituted = sbox[index] & 0xff;
            int times2 = substituted << 1 ^ (substituted >>> 7) * 283;
            // Packs, from low byte to high, 2s, s, s and 3s, where 3s is s ^ times2.
            int column = substituted << 8 ^ ((substituted ^ times2) << 24 ^ substituted << 16) ^ times2;
            table0[index] = column;
            // The other tables are the same column rotated left by 8, 16 and 24 bits (a shift by
            // -8 acts as a shift by 24), one for each byte position.
            table1[index] = column << 8 | column >>> -8;
            table2[index] = column << 16 | column >>> -16;
            table3[index] = column >>> -24 | column << 24;
        }
        int roundConstant = 1;
        for (int index = 0; index < 30; index++)
        {
            rcon[index] = roundConstant;
            // Successive doublings in the field: 1, 2, 4 up to 128, then 27, because 256 ^ 283 =
            // 27.
            roundConstant = (roundConstant >>> 7) * 283 ^ roundConstant << 1;
        }

        // 128-bit key; set the real key bytes here
        byte[] keyBytes = new byte[16];

        // Forty-four words: four from the key plus four for each of ten rounds, matching the nine
        // table rounds and the final round in decode.
        int[] roundKeys = new int[44];
        for (int word = 0, offset = 0; offset < 16; word++, offset += 4)
        {
            // Packs four key bytes into each of the first four words, low byte first.
            roundKeys[(word >> 2) * 4 + word & 3] = keyBytes[offset] & 0xff | (keyBytes[offset + 1] & 0xff) << 8
                    | (keyBytes[offset + 2] & 0xff) << 16 | keyBytes[offset + 3] << 24;
        }
        for (int index = 4; index < 44; index++)
        {
            int previous = roundKeys[(index - 1 >> 2) * 4 + (index - 1 & 3)];
            // Every fourth word is first rotated, passed through the s-box and XORed with a round
            // constant; for example, index 8 uses rcon[1], which is 2.
            if (index % 4 == 0)
            {
                previous = subWord(sbox, rotateRight(previous, 8)) ^ rcon[index / 4 - 1];
            }
            // The expression (index >> 2) * 4 + (index & 3) equals index, so each word is the
            // transformed previous word XOR the word four places back.
            roundKeys[(index >> 2) * 4 + (index & 3)] = previous ^ roundKeys[(index - 4 >> 2) * 4 + (index - 4 & 3)];
        }

        int[] seed = {0, 0, 0, 0};
        Object[] tables = new Object[8];
        tables[0] = sbox;
        tables[1] = table0;
        tables[2] = table1;
        tables[3] = table2;
        tables[4] = table3;
        tables[5] = roundKeys;
        tables[6] = seed;
        // The array is published only after slots 0 to 6 are filled; findCaller then writes slot
        // 7.
        otherTables = tables;
        findCaller();
    }

    /**
     * Passes each byte of word through sbox and keeps it at its own byte position.
     */
    private static final int subWord(byte[] sbox, int word)
    {
        int result = sbox[14] << 16;
        try
        {
            int low = sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8
                    | (sbox[word >> 16 & 0xff] & 0xff) << 16;
            // The top byte needs no mask because shifting left by 24 discards its sign-extended
            // bits.
            result = sbox[word >> 24 & 0xff] << 24 | low;
            return result;
        }
        catch (Exception exception)
        {
        }
        try
        {
            return sbox[word & 0x7f] >> 8;
        }
        catch (Exception exception)
        {
        }
        return result;
    }

    // Stores the stack depth of the frame whose class and method name hash to the expected value
    private static final void findCaller()
    {
        try
        {
            // Scans outward from frame 1 and stops at the first frame whose class name plus method
            // name hashes to the fixed constant, storing that frame's index.
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int length = stackTrace.length;
            for (int frame = 1; frame < length; frame++)
            {
                StringBuilder builder = new StringBuilder();
                try
                {
                    builder.append(stackTrace[frame].getClassName()).append(stackTrace[frame].getMethodName());
                }
                catch (Exception exception)
                {
                    // If reading a frame's names throws, index 4 is recorded and the scan goes on
                    // to the next frame.
                    otherTables[7] = 4;
                }
                catch (Error error)
                {
                    // An Error is rethrown unless the name built so far already matches, in which
                    // case that frame is kept.
                    if (builder.toString().hashCode() != 1169190759)
                    {
                        throw error;
                    }
                    otherTables[7] = frame;
                    return;
                }
                if (builder.toString().hashCode() == 1169190759)
                {
                    otherTables[7] = frame;
                    return;
                }
            }
        }
        catch (Exception exception)
        {
            // If the whole scan fails, index 3 is recorded.
            otherTables[7] = 3;
        }
    }
}
