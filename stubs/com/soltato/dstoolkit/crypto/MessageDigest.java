/* Stand-in for the toolkit's message digest class: BouncyCastle's digests by name ("SHA1", "SHA256", "SHA-256", ...). */
package com.soltato.dstoolkit.crypto;

import java.util.Locale;

public class MessageDigest {
    private final java.security.MessageDigest md;

    private MessageDigest(java.security.MessageDigest md) {
        this.md = md;
    }

    public static MessageDigest getInstance(String alg) throws Exception {
        String name = alg.trim().toUpperCase(Locale.ROOT);
        if (name.matches("SHA[0-9]+"))
            name = "SHA-" + name.substring(3);
        return new MessageDigest(java.security.MessageDigest.getInstance(name, PublicKey.BC));
    }

    public byte[] digest(byte[] data) {
        return md.digest(data);
    }
}
