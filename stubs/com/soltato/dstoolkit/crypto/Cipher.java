/* Stand-in for the toolkit's cipher class: RSA PKCS#1 v1.5 and block ciphers in CBC, done by BouncyCastle's JCA ciphers. */
package com.soltato.dstoolkit.crypto;

import java.util.Locale;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Cipher {
    private final javax.crypto.Cipher cipher;
    private final boolean rsa;

    private Cipher(javax.crypto.Cipher cipher, boolean rsa) {
        this.cipher = cipher;
        this.rsa = rsa;
    }

    /**
     * "RSA" (PKCS#1 v1.5) or "ALG/MODE/PADDING" for a SecretKey, where PADDING may be the toolkit's
     * short names ("PKCS5", "NONE", "NoPadding") or a JCA padding name.
     */
    public static Cipher getInstance(String transformation) throws Exception {
        String[] parts = transformation.trim().split("/");
        if ("RSA".equalsIgnoreCase(parts[0])) {
            String padding = parts.length > 2 ? padding(parts[2]) : "PKCS1Padding";
            return new Cipher(javax.crypto.Cipher.getInstance("RSA/ECB/" + padding, PublicKey.BC), true);
        }
        String mode = parts.length > 1 ? parts[1] : "CBC";
        String padding = parts.length > 2 ? padding(parts[2]) : "PKCS5Padding";
        if (parts.length > 3)
            throw new IllegalArgumentException("bad transformation " + transformation);
        return new Cipher(javax.crypto.Cipher.getInstance(parts[0] + "/" + mode + "/" + padding, PublicKey.BC), false);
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
        requireRsa();
        cipher.init(jcaMode(mode), key.toJca());
    }

    /** mode 1 encrypts (PKCS#1 block type 1), 2 decrypts, with an RSA private key. */
    public void init(int mode, PrivateKey key) throws Exception {
        requireRsa();
        cipher.init(jcaMode(mode), key.toJca());
    }

    public void init(int mode, SecretKey key) throws Exception {
        if (rsa)
            throw new IllegalArgumentException("an RSA cipher takes a public or private key");
        byte[] k = key.getKey();
        byte[] iv = key.getIv();
        if (k == null)
            throw new IllegalArgumentException("the secret key holds no key");
        SecretKeySpec spec = new SecretKeySpec(k, cipher.getAlgorithm().split("/")[0]);
        java.util.Arrays.fill(k, (byte) 0);
        if (cipher.getAlgorithm().toUpperCase(Locale.ROOT).contains("/ECB/") || iv == null)
            cipher.init(jcaMode(mode), spec);
        else
            cipher.init(jcaMode(mode), spec, new IvParameterSpec(iv));
    }

    public byte[] doFinal(byte[] data) throws Exception {
        return cipher.doFinal(data);
    }

    private void requireRsa() {
        if (!rsa)
            throw new IllegalArgumentException("a block cipher takes a SecretKey");
    }

    private static int jcaMode(int mode) {
        if (mode == 1)
            return javax.crypto.Cipher.ENCRYPT_MODE;
        if (mode == 2)
            return javax.crypto.Cipher.DECRYPT_MODE;
        throw new IllegalArgumentException("cipher mode must be 1 (encrypt) or 2 (decrypt): " + mode);
    }
}
