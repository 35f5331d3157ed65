/* Stand-in for the toolkit's public key class: holds a SubjectPublicKeyInfo and hands the parsing to BouncyCastle. */
package com.soltato.dstoolkit.crypto;

import java.security.KeyFactory;
import java.security.Provider;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class PublicKey {
    /** The BouncyCastle provider the crypto stand-ins name explicitly (Robolectric's default is Conscrypt). */
    static final Provider BC = new BouncyCastleProvider();

    private final SubjectPublicKeyInfo info;
    private final byte[] der;

    public PublicKey(byte[] subjectPublicKeyInfo) throws Exception {
        this.info = SubjectPublicKeyInfo.getInstance(ASN1Primitive.fromByteArray(subjectPublicKeyInfo));
        this.der = info.getEncoded(ASN1Encoding.DER);
    }

    public String getKeyAlg() {
        return isRsa() ? "RSA" : info.getAlgorithm().getAlgorithm().getId();
    }

    public int getKeyLen() {
        try {
            if (isRsa())
                return RSAPublicKey.getInstance(info.parsePublicKey()).getModulus().bitLength();
        } catch (Exception e) {
            throw new IllegalStateException("invalid RSA public key", e);
        }
        return info.getPublicKeyData().getBytes().length * 8;
    }

    public byte[] getKey() {
        return der.clone();
    }

    private boolean isRsa() {
        return PKCSObjectIdentifiers.rsaEncryption.equals(info.getAlgorithm().getAlgorithm());
    }

    /** The JCA key, made by BouncyCastle's key factory, for Cipher and Signature. */
    java.security.PublicKey toJca() throws Exception {
        ASN1ObjectIdentifier oid = info.getAlgorithm().getAlgorithm();
        KeyFactory kf = KeyFactory.getInstance(isRsa() ? "RSA" : oid.getId(), BC);
        return kf.generatePublic(new X509EncodedKeySpec(der));
    }
}
