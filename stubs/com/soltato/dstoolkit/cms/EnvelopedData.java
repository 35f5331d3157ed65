/* Stand-in for the toolkit's CMS EnvelopedData class: envelopes data to certificates and opens it with a private key; hands the work to BouncyCastle's CMS. */
package com.soltato.dstoolkit.cms;

/*
 * EnvelopedData(int type, String recipientValue) (MagicXSign's CMS_EncryptData passes its
 * `type` and `recipientValue` here):
 *   type 0 or 1   EnvelopedData (a DER ContentInfo, id-envelopedData) whose content is encrypted
 *                 with a fresh SEED-CBC key (16-byte key, 16-byte IV, PKCS#5 padding) and whose
 *                 content key goes to each recipient by RSA key transport (rsaEncryption,
 *                 PKCS#1 v1.5). Both give this same EnvelopedData.
 *   recipientValue how a recipient is identified in its KeyTransRecipientInfo (the RecipientIdentifier
 *                 CHOICE of RFC 5652): null, "" or "issuerAndSerialNumber" for the issuer and
 *                 serial number; "subjectKeyIdentifier" for the certificate's subject key
 *                 identifier extension (refused when the certificate has none).
 * Other recipientValue words are refused with IllegalArgumentException. getSecretKey() gives the content key and
 * IV as a SecretKey of algorithm "SEED", so CRYPTO_Encrypt/Decrypt ("SEED/CBC/PKCS5") can use it.
 * EnvelopedData() is for process(), which opens any key-transport recipient matching the
 * certificate (either identifier form) and throws when the key does not open it.
 */

import com.soltato.dstoolkit.cert.X509Certificate;
import com.soltato.dstoolkit.crypto.PrivateKey;
import com.soltato.dstoolkit.crypto.SecretKey;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.KeyTransRecipientInformation;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OutputEncryptor;

import java.security.KeyFactory;
import java.security.Provider;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import javax.crypto.KeyGenerator;

public class EnvelopedData {
    private static final Provider BC = new BouncyCastleProvider();

    private final boolean bySubjectKeyId;
    private final CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
    private byte[] contentKey;
    private byte[] contentIv;

    public EnvelopedData() {
        this.bySubjectKeyId = false;
    }

    public EnvelopedData(int type, String recipientValue) throws Exception {
        if (recipientValue == null || recipientValue.isEmpty() || recipientValue.equals("issuerAndSerialNumber")) {
            this.bySubjectKeyId = false;
        } else if (recipientValue.equals("subjectKeyIdentifier")) {
            this.bySubjectKeyId = true;
        } else {
            throw new IllegalArgumentException("Not supported recipientValue [" + recipientValue + "]");
        }
    }

    public void addRecipient(X509Certificate cert) throws Exception {
        X509CertificateHolder holder = new X509CertificateHolder(cert.getCert());
        java.security.PublicKey pub = KeyFactory.getInstance("RSA", BC)
                .generatePublic(new X509EncodedKeySpec(holder.getSubjectPublicKeyInfo().getEncoded()));
        if (bySubjectKeyId) {
            Extension ext = holder.getExtension(Extension.subjectKeyIdentifier);
            if (ext == null) {
                throw new IllegalArgumentException("Recipient certificate has no subject key identifier");
            }
            byte[] ski = SubjectKeyIdentifier.getInstance(ext.getParsedValue()).getKeyIdentifier();
            gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(ski, pub).setProvider(BC));
        } else {
            gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(
                    new JcaX509CertificateConverter().setProvider(BC).getCertificate(holder)).setProvider(BC));
        }
    }

    public byte[] generate(byte[] data) throws Exception {
        KeyGenerator kg = KeyGenerator.getInstance("SEED", BC);
        kg.init(128);
        javax.crypto.SecretKey key = kg.generateKey();
        OutputEncryptor enc = new JceCMSContentEncryptorBuilder(CMSAlgorithm.SEED_CBC).setProvider(BC).build(key);
        CMSEnvelopedData ed = gen.generate(new CMSProcessableByteArray(data), enc);
        contentKey = key.getEncoded();
        contentIv = ASN1OctetString.getInstance(enc.getAlgorithmIdentifier().getParameters()).getOctets();
        return ed.toASN1Structure().getEncoded(ASN1Encoding.DER);
    }

    /** The content key and IV of the last generate, as a "SEED" SecretKey. */
    public SecretKey getSecretKey() {
        return new SecretKey("SEED", contentKey.clone(), contentIv.clone());
    }

    public byte[] process(byte[] enveloped, X509Certificate cert, PrivateKey key) throws Exception {
        X509CertificateHolder holder = new X509CertificateHolder(cert.getCert());
        CMSEnvelopedData ed = new CMSEnvelopedData(enveloped);
        java.security.PrivateKey jceKey = KeyFactory.getInstance("RSA", BC)
                .generatePrivate(new PKCS8EncodedKeySpec(key.getKey()));
        for (RecipientInformation ri : ed.getRecipientInfos().getRecipients()) {
            if (ri instanceof KeyTransRecipientInformation && ri.getRID().match(holder)) {
                return ri.getContent(new JceKeyTransEnvelopedRecipient(jceKey).setProvider(BC));
            }
        }
        throw new CMSException("No recipient in the EnvelopedData for this certificate");
    }
}
