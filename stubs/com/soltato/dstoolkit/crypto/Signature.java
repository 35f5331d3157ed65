/* Stand-in for the toolkit's signature class: RSA PKCS#1 v1.5 signatures by BouncyCastle, named as the certificate names them ("sha256WithRSAEncryption") or in JCA style ("SHA256withRSA"). */
package com.soltato.dstoolkit.crypto;

import java.security.SignatureException;
import java.util.Locale;

public class Signature {
    private final java.security.Signature sig;

    private Signature(java.security.Signature sig) {
        this.sig = sig;
    }

    public static Signature getInstance(String alg) throws Exception {
        String name = alg.trim();
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.matches("(sha[0-9]+|md5)withrsa(encryption)?"))
            name = lower.substring(0, lower.indexOf("with")).toUpperCase(Locale.ROOT) + "withRSA";
        return new Signature(java.security.Signature.getInstance(name, PublicKey.BC));
    }

    /** Signs with key; pub, the certificate's key, is not needed for RSA. */
    public void initSign(PrivateKey key, PublicKey pub) throws Exception {
        sig.initSign(key.toJca());
    }

    public byte[] sign(byte[] data) throws Exception {
        sig.update(data);
        return sig.sign();
    }

    public void initVerify(PublicKey key) throws Exception {
        sig.initVerify(key.toJca());
    }

    /** Returns when signature holds over data; throws otherwise. */
    public void verify(byte[] signature, byte[] data) throws Exception {
        sig.update(data);
        if (!sig.verify(signature))
            throw new SignatureException("the signature does not verify");
    }
}
