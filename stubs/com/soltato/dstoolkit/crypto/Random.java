/* Stand-in for the toolkit's random generator: n bytes from a SecureRandom. */
package com.soltato.dstoolkit.crypto;

import java.security.SecureRandom;

public class Random {
    private static final SecureRandom RANDOM = new SecureRandom();

    public byte[] generateRandom(int n) {
        byte[] out = new byte[n];
        RANDOM.nextBytes(out);
        return out;
    }
}
