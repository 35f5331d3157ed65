/* Stand-in for the toolkit's CMS SignedData class: makes, composes and verifies content-attached SignedData; hands the work to BouncyCastle's CMS. */
package com.soltato.dstoolkit.cms;

/*
 * Types taken by SignedData(int type) (MagicXSign passes the `type` of CMS_Sign_Init and
 * CMS_SignData here):
 *   0 or 1  content-attached SignedData: a DER ContentInfo (id-signedData) holding the message as
 *           id-data content, the signer's certificate, and one SignerInfo (issuerAndSerialNumber,
 *           sha1/sha256WithRSAEncryption, PKCS#1 v1.5) with the signed attributes contentType,
 *           signingTime and messageDigest. Both give this same SignedData.
 * SignedData() (no type) is for verify().
 *
 * generate() takes the digest from the certificate's signature algorithm (sha1WithRSAEncryption ->
 * SHA1, sha256WithRSAEncryption -> SHA256; others refused). makeTBSData() takes it by name
 * ("SHA1"/"SHA256", also "SHA-1"/"SHA-256"). RSA only.
 */

import com.soltato.dstoolkit.cert.X509Certificate;
import com.soltato.dstoolkit.crypto.PrivateKey;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

public class SignedData {
    private static final Provider BC = new BouncyCastleProvider();

    private byte[] message;
    private byte[] verifiedMessage;

    /* Set by makeTBSData, used by compose. */
    private X509CertificateHolder signer;
    private String hash;
    private AttributeTable signedAttrs;

    public SignedData() {
    }

    public SignedData(int type) throws Exception {
    }

    public void setMessage(byte[] message) {
        this.message = message == null ? null : message.clone();
    }

    /** Signs the message with the key under the certificate's signature algorithm. */
    public byte[] generate(X509Certificate cert, PrivateKey key) throws Exception {
        String h = hashOfCert(new X509CertificateHolder(cert.getCert()));
        byte[] toSign = makeTBSData(cert, h);
        java.security.PrivateKey jceKey = KeyFactory.getInstance("RSA", BC)
                .generatePrivate(new PKCS8EncodedKeySpec(key.getKey()));
        Signature sig = Signature.getInstance(h + "withRSA", BC);
        sig.initSign(jceKey);
        sig.update(toSign);
        return compose(sig.sign());
    }

    /** Checks every signer against its certificate in the data; throws when one fails. */
    public void verify(byte[] signedData) throws Exception {
        verifiedMessage = null;
        CMSSignedData sd = new CMSSignedData(signedData);
        CMSTypedData content = sd.getSignedContent();
        if (content == null) {
            throw new SignatureException("SignedData holds no content");
        }
        Collection<SignerInformation> signers = sd.getSignerInfos().getSigners();
        if (signers.isEmpty()) {
            throw new SignatureException("SignedData holds no signer");
        }
        Store<X509CertificateHolder> certs = sd.getCertificates();
        for (SignerInformation si : signers) {
            @SuppressWarnings("unchecked")
            Collection<X509CertificateHolder> matches = certs.getMatches(si.getSID());
            if (matches.isEmpty()) {
                throw new SignatureException("No certificate for a signer in the SignedData");
            }
            X509CertificateHolder holder = matches.iterator().next();
            if (!si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(holder))) {
                throw new SignatureException("Signature verification failed");
            }
        }
        verifiedMessage = (byte[]) content.getContent();
    }

    public byte[] getMessage() {
        return verifiedMessage == null ? null : verifiedMessage.clone();
    }

    /** The DER SET OF signed attributes (contentType, signingTime, messageDigest) that the signer signs. */
    public byte[] makeTBSData(X509Certificate cert, String hashAlgo) throws Exception {
        X509CertificateHolder holder = new X509CertificateHolder(cert.getCert());
        String h = hashName(hashAlgo);
        byte[] digest = MessageDigest.getInstance(h.equals("SHA1") ? "SHA-1" : "SHA-256", BC).digest(message);

        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new Attribute(CMSAttributes.contentType, new DERSet(CMSObjectIdentifiers.data)));
        v.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(new Date()))));
        v.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(digest))));
        AttributeTable table = new AttributeTable(v);

        this.signer = holder;
        this.hash = h;
        this.signedAttrs = table;
        return new DERSet(table.toASN1EncodableVector()).getEncoded(ASN1Encoding.DER);
    }

    /** The SignedData over the attributes from makeTBSData and the signer's signature of them. */
    public byte[] compose(byte[] signature) throws Exception {
        final byte[] sigValue = signature.clone();
        final AlgorithmIdentifier sigAlg = new DefaultSignatureAlgorithmIdentifierFinder().find(hash + "withRSA");
        ContentSigner presigned = new ContentSigner() {
            private final ByteArrayOutputStream out = new ByteArrayOutputStream();

            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return sigAlg;
            }

            public OutputStream getOutputStream() {
                return out;
            }

            public byte[] getSignature() {
                return sigValue;
            }
        };
        final AttributeTable attrs = signedAttrs;
        CMSAttributeTableGenerator fixedAttrs = new CMSAttributeTableGenerator() {
            public AttributeTable getAttributes(Map params) {
                return attrs;
            }
        };

        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(
                new JcaDigestCalculatorProviderBuilder().setProvider(BC).build())
                .setSignedAttributeGenerator(fixedAttrs)
                .build(presigned, signer));
        gen.addCertificate(signer);
        CMSSignedData sd = gen.generate(new CMSProcessableByteArray(message), true);
        return sd.getEncoded(ASN1Encoding.DER);
    }

    private static String hashOfCert(X509CertificateHolder holder) {
        ASN1ObjectIdentifier oid = holder.getSignatureAlgorithm().getAlgorithm();
        if (PKCSObjectIdentifiers.sha1WithRSAEncryption.equals(oid)) {
            return "SHA1";
        }
        if (PKCSObjectIdentifiers.sha256WithRSAEncryption.equals(oid)) {
            return "SHA256";
        }
        throw new IllegalArgumentException("Not supported certificate signature algorithm [" + oid + "]");
    }

    private static String hashName(String hashAlgo) {
        String h = hashAlgo == null ? "" : hashAlgo.replace("-", "").toUpperCase();
        if (!h.equals("SHA1") && !h.equals("SHA256")) {
            throw new IllegalArgumentException("Not supported hash algorithm [" + hashAlgo + "]");
        }
        return h;
    }
}
