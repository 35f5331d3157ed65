/* Stand-in for the toolkit's symmetric key generator: BouncyCastle's key generator for the algorithm, and a random IV of its block size. */
package com.soltato.dstoolkit.crypto;

import java.security.SecureRandom;

public class KeyGenerator {
    private final String alg;
    private final javax.crypto.KeyGenerator generator;
    private final int blockSize;

    private KeyGenerator(String alg) throws Exception {
        this.alg = alg;
        this.generator = javax.crypto.KeyGenerator.getInstance(alg, PublicKey.BC);
        this.blockSize = javax.crypto.Cipher.getInstance(alg + "/CBC/NoPadding", PublicKey.BC).getBlockSize();
    }

    /** "SEED", "AES", "ARIA", "DESede"...: any block cipher BouncyCastle serves by name. */
    public static KeyGenerator getInstance(String alg) throws Exception {
        return new KeyGenerator(alg);
    }

    /** A fresh key of the algorithm's default size (SEED 16 bytes) and a fresh IV of its block size. */
    public SecretKey generateKey() throws Exception {
        byte[] iv = new byte[blockSize];
        new SecureRandom().nextBytes(iv);
        return new SecretKey(alg, generator.generateKey().getEncoded(), iv);
    }
}
