/* Stand-in for the toolkit's symmetric key class: an algorithm name, key bytes and IV (the work on them is done by Cipher through BouncyCastle). */
package com.soltato.dstoolkit.crypto;

public class SecretKey {
    private final String alg;
    private byte[] key;
    private byte[] iv;

    public SecretKey(String alg, byte[] key, byte[] iv) {
        this.alg = alg;
        setKeyAndIv(key, iv);
    }

    public byte[] getKey() {
        return key == null ? null : key.clone();
    }

    public byte[] getIv() {
        return iv == null ? null : iv.clone();
    }

    public String getKeyAlg() {
        return alg;
    }

    public void setKeyAndIv(byte[] key, byte[] iv) {
        this.key = key == null ? null : key.clone();
        this.iv = iv == null ? null : iv.clone();
    }
}
