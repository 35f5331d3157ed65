/* Stand-in for the toolkit's cipher class: RSA PKCS#1 v1.5 and block ciphers in CBC, done by BouncyCastle's JCA ciphers. */
package com.soltato.dstoolkit.crypto;

import java.util.Locale;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Cipher {
    private final javax.crypto.Cipher cipher;

    private Cipher(javax.crypto.Cipher cipher) {
        this.cipher = cipher;
    }

    /**
     * "RSA" (PKCS#1 v1.5) or "ALG/MODE/PADDING" for a SecretKey, where PADDING may be the toolkit's
     * short names ("PKCS5", "NONE", "NoPadding") or a JCA padding name.
     */
    public static Cipher getInstance(String transformation) throws Exception {
        String[] parts = transformation.trim().split("/");
        if ("RSA".equalsIgnoreCase(parts[0])) {
            String padding = parts.length > 2 ? padding(parts[2]) : "PKCS1Padding";
            return new Cipher(javax.crypto.Cipher.getInstance("RSA/ECB/" + padding, PublicKey.BC));
        }
        String mode = parts.length > 1 ? parts[1] : "CBC";
        String padding = parts.length > 2 ? padding(parts[2]) : "PKCS5Padding";
        return new Cipher(javax.crypto.Cipher.getInstance(parts[0] + "/" + mode + "/" + padding, PublicKey.BC));
    }

    private static String padding(String name) {
        String n = name.trim().toUpperCase(Locale.ROOT);
        switch (n) {
            case "PKCS5": case "PKCS5PADDING": case "PKCS7": case "PKCS7PADDING":
                return "PKCS5Padding";
            case "NONE": case "NO": case "NOPADDING": case "NO_PADDING":
                return "NoPadding";
            case "PKCS1": case "PKCS1PADDING":
                return "PKCS1Padding";
            default:
                return name.trim();
        }
    }

    /** mode 1 encrypts, 2 decrypts, with an RSA public key. */
    public void init(int mode, PublicKey key) throws Exception {
        cipher.init(jcaMode(mode), key.toJca());
    }

    /** mode 1 encrypts (PKCS#1 block type 1), 2 decrypts, with an RSA private key. */
    public void init(int mode, PrivateKey key) throws Exception {
        cipher.init(jcaMode(mode), key.toJca());
    }

    public void init(int mode, SecretKey key) throws Exception {
        SecretKeySpec spec = new SecretKeySpec(key.getKey(), cipher.getAlgorithm().split("/")[0]);
        cipher.init(jcaMode(mode), spec, new IvParameterSpec(key.getIv()));
    }

    public byte[] doFinal(byte[] data) throws Exception {
        return cipher.doFinal(data);
    }

    private static int jcaMode(int mode) {
        return mode == 1 ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE;
    }
}
