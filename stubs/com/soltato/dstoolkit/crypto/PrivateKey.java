/* Stand-in for the toolkit's private key class: holds a PKCS#8 PrivateKeyInfo (with its attributes) and hands the parsing to BouncyCastle. */
package com.soltato.dstoolkit.crypto;

import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

public class PrivateKey {
    /** KISA randomNum attribute: the VID random R of a key. */
    private static final ASN1ObjectIdentifier RANDOM_NUM = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.3");
    /** KISA KCDSA public key algorithm. */
    private static final ASN1ObjectIdentifier KCDSA = new ASN1ObjectIdentifier("1.2.410.200004.1.1");

    private final String alg;
    private final byte[] der;
    private final PrivateKeyInfo info;

    /** key is a PKCS#8 PrivateKeyInfo; it is copied, so the caller may wipe its array. Invalid DER throws. */
    public PrivateKey(String alg, String len, byte[] key) throws Exception {
        this.der = key.clone();
        this.info = PrivateKeyInfo.getInstance(ASN1Primitive.fromByteArray(der));
        this.alg = alg;
    }

    public byte[] getKey() {
        return der.clone();
    }

    public String getKeyAlg() {
        ASN1ObjectIdentifier oid = info.getPrivateKeyAlgorithm().getAlgorithm();
        if (isRsa())
            return "RSA";
        if (KCDSA.equals(oid))
            return "KCDSA";
        return alg != null ? alg : oid.getId();
    }

    public byte[] getRandomForVID() throws Exception {
        ASN1Set attributes = info.getAttributes();
        if (attributes != null) {
            for (ASN1Encodable e : attributes) {
                Attribute attr = Attribute.getInstance(e);
                if (RANDOM_NUM.equals(attr.getAttrType()) && attr.getAttrValues().size() > 0)
                    return ASN1BitString.getInstance(attr.getAttrValues().getObjectAt(0)).getBytes();
            }
        }
        throw new IllegalStateException("the private key holds no VID random (randomNum attribute)");
    }

    private boolean isRsa() {
        return PKCSObjectIdentifiers.rsaEncryption.equals(info.getPrivateKeyAlgorithm().getAlgorithm());
    }

    /** The JCA key, made by BouncyCastle's key factory, for Cipher and Signature. */
    java.security.PrivateKey toJca() throws Exception {
        String name = isRsa() ? "RSA" : info.getPrivateKeyAlgorithm().getAlgorithm().getId();
        return KeyFactory.getInstance(name, PublicKey.BC).generatePrivate(new PKCS8EncodedKeySpec(der));
    }
}
