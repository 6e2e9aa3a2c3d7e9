/*
 * Turns an encoded string back into text by XORing each of its chars with a key stream built from
 * AES-128. On first use, decrypt calls initTables, which builds the S-box, four round tables and
 * the expanded key and stores them in the shared cipherData array. initTables then calls
 * locateCaller, which stores a stack depth in that array. The key stream's seed is the hash of the
 * class and method name of the frame at that depth, so the output depends on which code calls
 * decrypt.
 */
package com.dorbefen.locationmanager.data;

/**
 * Decrypts string constants with an AES-based key stream.
 */
public class LocationDAOStringDecryptor {
    /**
     * Slot 0 holds the S-box, 1–4 the round tables, 5 the round keys, 6 a four-int seed and 7 the
     * boxed stack depth; it stays null until the first decrypt.
     */
    private static Object[] cipherData;
    private static final int rotateRight(int n, int d) {
    	// Java uses only the low five bits of a shift distance, so shifting left by -d shifts left
    	// by 32-d.
    	return (n >>> d) | (n << -d);
    }

    // Looks for the stack frame whose class and method name hash to the marker and stores its depth.
    private static final void locateCaller() {
    	// Index 0 is the getStackTrace frame itself, so the scan starts at 1; the first matching
    	// frame wins.
    	for (int i = 1, j = Thread.currentThread().getStackTrace().length; i < j; i++) {
    		int hash = (Thread.currentThread().getStackTrace()[i].getClassName() + Thread.currentThread().getStackTrace()[i].getMethodName()).hashCode();
    		if (hash == -1467722815) {
    			cipherData[7] = i;
    			break;
    		};
    	};
    }

    private static final int substituteWord(byte[] s, int w) {
    	// Runs each byte of the word through the S-box; the top byte is not masked because
    	// shifting it left by 24 pushes its sign bits out.
    	return s[w & 0xff] & 0xff | (s[(w >> 8) & 0xff] & 0xff) << 8 | (s[(w >> 16) & 0xff] & 0xff) << 16 | s[(w >> 24) & 0xff] << 24;
    }

    // The name of this method is part of the frame lookup in locateCaller.
    private static final void initTables() {
    	// Constants
    	final int NB = 4;
    	final int KC = 4;
    	final int NR = 10;
    	
    	// The product with x>>>7 reduces a doubled byte: 0x80 doubles to 0x100, and XOR with 0x11b
    	// gives 0x1b.
    	final int poly = 0x11b;
    	
    	// S-Box, round tables and RCon
    	byte[] s = new byte[256];
    	int[] t0 = new int[256];
    	int[] t1 = new int[256];
    	int[] t2 = new int[256];
    	int[] t3 = new int[256];
    	int[] rcon = new int[30];

    	int[] pow = new int[256];
    	
    	// Power Table
    	int x = 1;
    	for (int i = 0; i < 256; i++ ) {
    		pow[i] = x;
    		// Multiplies x by 3 in GF(2^8), e.g. 1, 3, 5, 15; the sequence repeats every 255
    		// steps.
    		x ^= x << 1 ^ (x >>> 7) * poly;
    	}
    	
    	// S-Box
    	s[0] = 0x63;
    	for (int i = 0; i < 255; i++ ) {
    		// pow[255-i] is the field inverse of pow[i]; the shifts of the doubled word apply the
    		// affine step, and the byte cast drops the spill.
    		x = pow[255 - i];
    		x |= x << 8;
    		s[pow[i]] = (byte)(x ^ ((x >> 4) ^ (x >> 5) ^ (x >> 6) ^ (x >> 7)) ^ 0x63);
    	}
    	
    	// Tables
    	for (int i = 0; i < 256; i++ ) {
    		x = s[i] & 0xff;
    		// y is 2·x, so the word below packs 2x, x, x and 3x from its low byte up.
    		int y = x << 1 ^ (x >>> 7) * poly;
    		
    		t0[i] = x << 8 ^ ((x ^ y) << 24 ^ (x << 16)) ^ y;
    		t1[i] = t0[i] << 8 | t0[i] >>> 24;
    		t2[i] = t0[i] << 16 | t0[i] >>> 16;
    		t3[i] = t0[i] >>> 8 | t0[i] << 24;
    	}
    	
    	// RCon
    	x = 1;
    	for (int i = 0; i < 30; i++ ) {
    		rcon[i] = x;
    	    // Doubling gives 1, 2, 4 … 0x80, then 0x1b.
    	    x = (x >>> 7) * poly ^ x << 1;
    	}

    	// Round Keys
    	x = NB * (NR + 1);
    	// 4 words for each of 11 round keys, 44 in all.
    	int[] w = new int[x];

        // Cipher key
        byte[] _k = new byte[16];
        x = _k.length;
        int k = 0;
        for (int j = 0; j < x; j += 4) { w[k] = (_k[j] & 0xff) | (_k[j + 1] & 0xff) << 8 | (_k[j + 2] & 0xff) << 16 | _k[j + 3] << 24; k++; };

    	for(int i = KC; i < NB * (NR + 1); i++){                
                        // The index expression equals i-1, and the store below writes w[i] from
                        // w[i-4].
                        x = w[(i - 1 >> 2)*4 + (i - 1 & 3)];
    		if(i % KC == 0) {
    			// Only every fourth word gets rotated, substituted and XORed with the round
    			// constant.
    			x = substituteWord(s, rotateRight(x, 8)) ^ rcon[i / KC - 1];
    		};
        w[(i >> 2)*4+(i & 3)] = w[(i-KC >> 2)*4+(i-KC & 3)] ^ x;
    	};

    	// Initial block salt
    	cipherData = new Object[]{s, t0, t1, t2, t3, w, new int[4], null};
    	// Must run after cipherData is assigned, since it writes slot 7.
    	locateCaller();
    }

    static final String decrypt(String d) {
            if (cipherData == null) {
               initTables();
            }
    	// The depth was measured from locateCaller's deeper stack but is used as an index into
    	// decrypt's own stack.
    	int x = (Thread.currentThread().getStackTrace()[((Integer)cipherData[7])].getClassName() + Thread.currentThread().getStackTrace()[((Integer)cipherData[7])].getMethodName()).hashCode();
    	int[] k = (int[])cipherData[6];   
    	int x1 = x ^ k[0];
    	int x2 = x ^ k[1];
    	int x3 = x ^ k[2];
    	int x4 = x ^ k[3];
    	
    	int[] w = (int[])cipherData[5];
    	
    	int[] t0 = (int[])cipherData[1];
    	int[] t1 = (int[])cipherData[2];
    	int[] t2 = (int[])cipherData[3];
    	int[] t3 = (int[])cipherData[4];
    	
    	byte[] cd = (byte[])cipherData[0];
    	char[] b = d.toCharArray();
    	int y = b.length;
    	int i;
        
    	for(i = 0; i < y; i++){
    		// Every 8 chars, the previous block is encrypted again to give 128 fresh bits, two
    		// chars per word.
    		if((i % 8) == 0){
                        // Encrypt the current block to get the next key stream block
                        int a1 = x1 ^ w[0];
                        int a2 = x2 ^ w[1];
                        int a3 = x3 ^ w[2];
                        int a4 = w[3] ^ x4;
                        int r;
                        // r takes the values 4, 12, 20 and 28, so the loop runs 8 rounds; the next
                        // round uses w[36..39] and the last uses w[40..43].
                        for (r = 4; r < 36; r += 4) {
                            int c1 = t0[a1 & 0xff] ^ t1[(a2 >> 8) & 0xff] ^ t2[(a3 >> 16) & 0xff] ^ t3[a4 >>> 24] ^ w[r];
                            int c2 = t0[a2 & 0xff] ^ t1[(a3 >> 8) & 0xff] ^ t2[(a4 >> 16) & 0xff] ^ t3[a1 >>> 24] ^ w[r + 1];
                            int c3 = t0[a3 & 0xff] ^ t1[(a4 >> 8) & 0xff] ^ t2[(a1 >> 16) & 0xff] ^ t3[a2 >>> 24] ^ w[r + 2];
                            int c4 = t0[a4 & 0xff] ^ t1[(a1 >> 8) & 0xff] ^ t2[(a2 >> 16) & 0xff] ^ t3[a3 >>> 24] ^ w[r + 3];
                            r += 4;
                            a1 = t0[c1 & 0xff] ^ t1[(c2 >> 8) & 0xff] ^ t2[(c3 >> 16) & 0xff] ^ t3[c4 >>> 24] ^ w[r];
                            a2 = t0[c2 & 0xff] ^ t1[(c3 >> 8) & 0xff] ^ t2[(c4 >> 16) & 0xff] ^ t3[c1 >>> 24] ^ w[r + 1];
                            a3 = t0[c3 & 0xff] ^ t1[(c4 >> 8) & 0xff] ^ t2[(c1 >> 16) & 0xff] ^ t3[c2 >>> 24] ^ w[r + 2];
                            a4 = t0[c4 & 0xff] ^ t1[(c1 >> 8) & 0xff] ^ t2[(c2 >> 16) & 0xff] ^ t3[c3 >>> 24] ^ w[r + 3];
                        }
                        int c1 = t0[a1 & 0xff] ^ t1[(a2 >> 8) & 0xff] ^ t2[(a3 >> 16) & 0xff] ^ t3[a4 >>> 24] ^ w[r];
                        int c2 = t0[a2 & 0xff] ^ t1[(a3 >> 8) & 0xff] ^ t2[(a4 >> 16) & 0xff] ^ t3[a1 >>> 24] ^ w[r + 1];
                        int c3 = t0[a3 & 0xff] ^ t1[(a4 >> 8) & 0xff] ^ t2[(a1 >> 16) & 0xff] ^ t3[a2 >>> 24] ^ w[r + 2];
                        int c4 = t0[a4 & 0xff] ^ t1[(a1 >> 8) & 0xff] ^ t2[(a2 >> 16) & 0xff] ^ t3[a3 >>> 24] ^ w[r + 3];
                        r += 4;

                        // Final round
                        x1 = w[r] ^ (cd[c1 & 0xff] & 0xff ^ (cd[(c2 >> 8) & 0xff] & 0xff) << 8 ^ (cd[(c3 >> 16) & 0xff] & 0xff) << 16 ^ cd[c4 >>> 24] << 24);
                        x2 = w[r + 1] ^ (cd[c2 & 0xff] & 0xff ^ (cd[(c3 >> 8) & 0xff] & 0xff) << 8 ^ (cd[(c4 >> 16) & 0xff] & 0xff) << 16 ^ cd[c1 >>> 24] << 24);
                        x3 = w[r + 2] ^ (cd[c3 & 0xff] & 0xff ^ (cd[(c4 >> 8) & 0xff] & 0xff) << 8 ^ (cd[(c1 >> 16) & 0xff] & 0xff) << 16 ^ cd[c2 >>> 24] << 24);
                        x4 = w[r + 3] ^ (cd[c4 & 0xff] & 0xff ^ (cd[(c1 >> 8) & 0xff] & 0xff) << 8 ^ (cd[(c2 >> 16) & 0xff] & 0xff) << 16 ^ cd[c3 >>> 24] << 24);
    		};
            // Even positions take a word's high 16 bits and odd ones its low 16; the compound XOR
            // narrows to char, e.g. index 5 uses the low half of x3.
            switch(i % 8){
                case 0:
                    b[i] ^= (char)(x1 >> 0x10);break;case 1:b[i] ^= x1;break;
                case 2:
                    b[i] ^= (char)(x2 >> 0x10);break;case 3:b[i] ^= x2;break;
                case 4:
                    b[i] ^= (char)(x3 >> 0x10);break;case 5:b[i] ^= x3;break;
                case 6:
                    b[i] ^= (char)(x4>> 0x10);break;case 7:b[i] ^= x4;break;
                
            }
    	}
    	// An empty input skips the loop and returns an empty string.
    	return new String(b);
    };
    
}
