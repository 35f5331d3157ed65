/* Stand-in for the toolkit's PKCS#12 (PFX) class: certificate and private key pairs in a password-protected PFX with its MAC, made and read by BouncyCastle's PKCS#12 builders and parsers. */
package com.soltato.dstoolkit.pkcs;

import com.soltato.dstoolkit.cert.X509Certificate;
import com.soltato.dstoolkit.crypto.PrivateKey;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.SafeBag;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilderProvider;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

/**
 * Mode 0 (Pkcs12()): keys are plain PKCS#8; exportPFX shrouds each under pbeWithSHAAnd3-KeyTripleDES-CBC
 * (what other PKCS#12 tools read), importPFX decrypts them (a key in any other cipher throws).
 * Mode 2 (Pkcs12(2)): keys are encrypted PKCS#8 (EncryptedPrivateKeyInfo, the stores' seedCBCWithSHA1
 * form), put in as shrouded key bags as they stand and given back as they stand.
 * In both modes the certificates go in a 3DES-encrypted content and the PFX carries an HMAC-SHA1 MAC
 * under the password: importPFX throws on a wrong password. Keys and certificates pair by localKeyId.
 */
public class Pkcs12 {
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    private final boolean encKeyMode;
    private final List<byte[]> certs = new ArrayList<>();
    private final List<byte[]> keys = new ArrayList<>();

    public Pkcs12() {
        this(0);
    }

    public Pkcs12(int mode) {
        this.encKeyMode = mode == 2;
    }

    public void addCertAndKeyPair(X509Certificate cert, PrivateKey key) throws Exception {
        certs.add(cert.getCert());
        keys.add(key.getKey());
    }

    public void addCertAndEncKeyPair(X509Certificate cert, byte[] encryptedKey) throws Exception {
        certs.add(cert.getCert());
        keys.add(encryptedKey.clone());
    }

    /** DER PFX: one encrypted content with the certificates, one data content per shrouded key, a MAC. */
    public byte[] exportPFX(String password) throws Exception {
        char[] pw = password.toCharArray();
        try {
            PKCS12PfxPduBuilder pfx = new PKCS12PfxPduBuilder();
            PKCS12SafeBag[] certBags = new PKCS12SafeBag[certs.size()];
            List<PKCS12SafeBag> keyBags = new ArrayList<>();
            for (int i = 0; i < certs.size(); i++) {
                X509CertificateHolder holder = new X509CertificateHolder(certs.get(i));
                DEROctetString keyId = new DEROctetString(MessageDigest.getInstance("SHA-1", BC)
                        .digest(holder.getSubjectPublicKeyInfo().getPublicKeyData().getBytes()));
                certBags[i] = new PKCS12SafeBagBuilder(holder)
                        .addBagAttribute(PKCS12SafeBag.localKeyIdAttribute, keyId).build();
                if (encKeyMode) {
                    Attribute attr = new Attribute(PKCS12SafeBag.localKeyIdAttribute, new DERSet(keyId));
                    keyBags.add(new PKCS12SafeBag(new SafeBag(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag,
                            EncryptedPrivateKeyInfo.getInstance(keys.get(i)), new DERSet(attr))));
                } else {
                    keyBags.add(new PKCS12SafeBagBuilder(PrivateKeyInfo.getInstance(keys.get(i)), encryptor(pw))
                            .addBagAttribute(PKCS12SafeBag.localKeyIdAttribute, keyId).build());
                }
            }
            pfx.addEncryptedData(encryptor(pw), certBags);
            for (PKCS12SafeBag bag : keyBags)
                pfx.addData(bag);
            PKCS12PfxPdu pdu = pfx.build(new JcePKCS12MacCalculatorBuilder(OIWObjectIdentifiers.idSHA1).setProvider(BC), pw);
            return pdu.getEncoded(ASN1Encoding.DER);
        } finally {
            Arrays.fill(pw, '\0');
        }
    }

    /** Reads the pairs; a wrong password (MAC or decryption) throws, and so, in mode 0, does a key in a non-PKCS#12 cipher. */
    public void importPFX(byte[] pfx, String password) throws Exception {
        char[] pw = password.toCharArray();
        try {
            PKCS12PfxPdu pdu = new PKCS12PfxPdu(pfx);
            if (pdu.hasMac() && !pdu.isMacValid(new JcePKCS12MacCalculatorBuilderProvider().setProvider(BC), pw))
                throw new PKCSException("wrong password or damaged PFX: its MAC does not match");
            InputDecryptorProvider decryptor = new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(BC).build(pw);
            List<byte[]> certDers = new ArrayList<>();
            List<ASN1Encodable> certIds = new ArrayList<>();
            List<byte[]> keyDers = new ArrayList<>();
            List<ASN1Encodable> keyIds = new ArrayList<>();
            for (ContentInfo ci : pdu.getContentInfos()) {
                PKCS12SafeBagFactory factory = PKCSObjectIdentifiers.encryptedData.equals(ci.getContentType())
                        ? new PKCS12SafeBagFactory(ci, decryptor) : new PKCS12SafeBagFactory(ci);
                for (PKCS12SafeBag bag : factory.getSafeBags()) {
                    if (PKCSObjectIdentifiers.certBag.equals(bag.getType())) {
                        certDers.add(((X509CertificateHolder) bag.getBagValue()).getEncoded());
                        certIds.add(localKeyId(bag));
                    } else if (PKCSObjectIdentifiers.pkcs8ShroudedKeyBag.equals(bag.getType())) {
                        PKCS8EncryptedPrivateKeyInfo enc = (PKCS8EncryptedPrivateKeyInfo) bag.getBagValue();
                        keyDers.add(encKeyMode ? enc.toASN1Structure().getEncoded(ASN1Encoding.DER)
                                : enc.decryptPrivateKeyInfo(decryptor).getEncoded(ASN1Encoding.DER));
                        keyIds.add(localKeyId(bag));
                    } else if (PKCSObjectIdentifiers.keyBag.equals(bag.getType())) {
                        if (encKeyMode)
                            throw new PKCSException("mode 2 wants encrypted keys; the PFX holds a plain key");
                        keyDers.add(((PrivateKeyInfo) bag.getBagValue()).getEncoded(ASN1Encoding.DER));
                        keyIds.add(localKeyId(bag));
                    }
                }
            }
            certs.clear();
            keys.clear();
            for (int i = 0; i < keyDers.size(); i++) {
                int c = keyIds.get(i) == null ? -1 : certIds.indexOf(keyIds.get(i));
                if (c < 0 && i < certDers.size() && certIds.get(i) == null)
                    c = i;
                certs.add(c < 0 ? null : certDers.get(c));
                keys.add(keyDers.get(i));
            }
        } finally {
            Arrays.fill(pw, '\0');
        }
    }

    public int getCertAndKeyPairCnt() {
        return keys.size();
    }

    /** The pair's certificate; null when the PFX holds none for that key. */
    public X509Certificate getCert(int index) throws Exception {
        byte[] der = certs.get(index);
        return der == null ? null : new X509Certificate(der);
    }

    /** Mode 0: the pair's decrypted key. */
    public PrivateKey getPrikey(int index) throws Exception {
        byte[] der = keys.get(index);
        return new PrivateKey("RSA", Integer.toString(der.length), der);
    }

    /** Mode 2: the pair's encrypted key (EncryptedPrivateKeyInfo DER) as the PFX holds it. */
    public byte[] getEncPrikey(int index) {
        return keys.get(index).clone();
    }

    private static OutputEncryptor encryptor(char[] pw) throws Exception {
        return new JcePKCSPBEOutputEncryptorBuilder(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC)
                .setProvider(BC).build(pw);
    }

    private static ASN1Encodable localKeyId(PKCS12SafeBag bag) {
        if (bag.getAttributes() == null)
            return null;
        for (Attribute a : bag.getAttributes())
            if (PKCS12SafeBag.localKeyIdAttribute.equals(a.getAttrType()) && a.getAttrValues().size() > 0)
                return ASN1OctetString.getInstance(a.getAttrValues().getObjectAt(0));
        return null;
    }
}
