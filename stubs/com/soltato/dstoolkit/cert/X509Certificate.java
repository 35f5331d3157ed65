/* Stand-in for the toolkit's X509 certificate class: parses the DER certificate and its extensions with BouncyCastle's ASN.1 classes and gives them out as the toolkit's texts. */
package com.soltato.dstoolkit.cert;

import com.soltato.dstoolkit.crypto.PublicKey;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.OtherName;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.operator.bc.BcDefaultDigestProvider;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;

public class X509Certificate {
    /** KISA identifyData otherName (realName and the VIDs). */
    private static final ASN1ObjectIdentifier IDENTIFY_DATA = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1");
    /** KISA VID user info type. */
    private static final ASN1ObjectIdentifier VID_INFO = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.1");
    private static final String[] KEY_USAGE_NAMES = { "digitalSignature", "nonRepudiation", "keyEncipherment",
            "dataEncipherment", "keyAgreement", "keyCertSign", "crlSign", "encipherOnly", "decipherOnly" };
    private static final int[] KEY_USAGE_BITS = { KeyUsage.digitalSignature, KeyUsage.nonRepudiation,
            KeyUsage.keyEncipherment, KeyUsage.dataEncipherment, KeyUsage.keyAgreement, KeyUsage.keyCertSign,
            KeyUsage.cRLSign, KeyUsage.encipherOnly, KeyUsage.decipherOnly };

    private final byte[] der;
    private final Certificate cert;

    /** Parses a DER certificate; anything else (or trailing bytes) throws. */
    public X509Certificate(byte[] der) throws Exception {
        this.cert = Certificate.getInstance(ASN1Primitive.fromByteArray(der));
        this.der = cert.getEncoded(ASN1Encoding.DER);
    }

    public byte[] getCert() {
        return der.clone();
    }

    public int getVersion() {
        return cert.getVersionNumber();
    }

    public BigInteger getSerialNumber() {
        return cert.getSerialNumber().getValue();
    }

    /** "cn=...,ou=...,o=...,c=kr": most specific RDN first, lower-case names, values as in the certificate. */
    public String getIssuerDN() {
        return dn(cert.getIssuer());
    }

    public String getSubjectDN() {
        return dn(cert.getSubject());
    }

    public Date getNotBefore() {
        return cert.getStartDate().getDate();
    }

    public Date getNotAfter() {
        return cert.getEndDate().getDate();
    }

    public PublicKey getSubjectPublicKeyInfo() throws Exception {
        return new PublicKey(cert.getSubjectPublicKeyInfo().getEncoded(ASN1Encoding.DER));
    }

    /** "sha256WithRSAEncryption", "sha1WithRSAEncryption", ...; the dotted OID for others. */
    public String getSigAlgName() {
        String oid = cert.getSignatureAlgorithm().getAlgorithm().getId();
        switch (oid) {
            case "1.2.840.113549.1.1.4": return "md5WithRSAEncryption";
            case "1.2.840.113549.1.1.5": return "sha1WithRSAEncryption";
            case "1.2.840.113549.1.1.11": return "sha256WithRSAEncryption";
            case "1.2.840.113549.1.1.12": return "sha384WithRSAEncryption";
            case "1.2.840.113549.1.1.13": return "sha512WithRSAEncryption";
            case "1.2.840.113549.1.1.14": return "sha224WithRSAEncryption";
            case "1.2.840.113549.1.1.10": return "rsassaPss";
            default: return oid;
        }
    }

    /** "ocsp=URI; caIssuers=URI"; null without the extension. */
    public String getAIA() {
        Extension ext = extension(Extension.authorityInfoAccess);
        if (ext == null)
            return null;
        List<String> parts = new ArrayList<>();
        for (AccessDescription ad : AuthorityInformationAccess.getInstance(ext.getParsedValue()).getAccessDescriptions()) {
            String method;
            if (AccessDescription.id_ad_ocsp.equals(ad.getAccessMethod()))
                method = "ocsp";
            else if (AccessDescription.id_ad_caIssuers.equals(ad.getAccessMethod()))
                method = "caIssuers";
            else
                method = ad.getAccessMethod().getId();
            parts.add(method + "=" + generalName(ad.getAccessLocation()));
        }
        return String.join("; ", parts);
    }

    /** Upper-case hex of the keyIdentifier; null without one. */
    public String getAuthorityKeyID() {
        Extension ext = extension(Extension.authorityKeyIdentifier);
        if (ext == null)
            return null;
        byte[] id = AuthorityKeyIdentifier.getInstance(ext.getParsedValue()).getKeyIdentifierOctets();
        return id == null ? null : Hex.toHexString(id).toUpperCase();
    }

    public String getSubjectKeyID() {
        Extension ext = extension(Extension.subjectKeyIdentifier);
        if (ext == null)
            return null;
        return Hex.toHexString(SubjectKeyIdentifier.getInstance(ext.getParsedValue()).getKeyIdentifier()).toUpperCase();
    }

    /** The set bits' names joined with ", "; "" without the extension. */
    public String getKeyUsage() {
        Extension ext = extension(Extension.keyUsage);
        if (ext == null)
            return "";
        KeyUsage ku = KeyUsage.getInstance(ext.getParsedValue());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < KEY_USAGE_BITS.length; i++)
            if (ku.hasUsages(KEY_USAGE_BITS[i]))
                names.add(KEY_USAGE_NAMES[i]);
        return String.join(", ", names);
    }

    /**
     * Policy OIDs joined with ", "; withQualifiers adds each policy's qualifiers in brackets,
     * "OID(CPS=URI; UserNotice=text)". null without the extension.
     */
    public String getCertPolicy(boolean withQualifiers) {
        Extension ext = extension(Extension.certificatePolicies);
        if (ext == null)
            return null;
        List<String> parts = new ArrayList<>();
        for (PolicyInformation pi : CertificatePolicies.getInstance(ext.getParsedValue()).getPolicyInformation()) {
            String text = pi.getPolicyIdentifier().getId();
            ASN1Sequence qualifiers = pi.getPolicyQualifiers();
            if (withQualifiers && qualifiers != null && qualifiers.size() > 0) {
                List<String> q = new ArrayList<>();
                for (ASN1Encodable e : qualifiers) {
                    PolicyQualifierInfo pqi = PolicyQualifierInfo.getInstance(e);
                    ASN1Encodable value = pqi.getQualifier();
                    if (PolicyQualifierId.id_qt_cps.equals(pqi.getPolicyQualifierId())) {
                        q.add("CPS=" + string(value));
                    } else if (PolicyQualifierId.id_qt_unotice.equals(pqi.getPolicyQualifierId())) {
                        UserNotice un = UserNotice.getInstance(value);
                        if (un.getExplicitText() != null)
                            q.add("UserNotice=" + un.getExplicitText().getString());
                        else if (un.getNoticeRef() != null)
                            q.add("UserNotice=" + un.getNoticeRef().getOrganization().getString());
                    } else {
                        q.add(pqi.getPolicyQualifierId().getId() + "=" + string(value));
                    }
                }
                text += "(" + String.join("; ", q) + ")";
            }
            parts.add(text);
        }
        return String.join(", ", parts);
    }

    /** "email=..., dns=..., uri=..., realName=..." (identifyData shows its realName); null without the extension. */
    public String getSubjectAltName() {
        Extension ext = extension(Extension.subjectAlternativeName);
        if (ext == null)
            return null;
        List<String> parts = new ArrayList<>();
        for (GeneralName gn : GeneralNames.getInstance(ext.getParsedValue()).getNames())
            parts.add(generalNameWithType(gn));
        return String.join(", ", parts);
    }

    /** The distribution point names (URIs) joined with "; "; null without the extension. */
    public String getCRLDP() {
        Extension ext = extension(Extension.cRLDistributionPoints);
        if (ext == null)
            return null;
        List<String> parts = new ArrayList<>();
        for (DistributionPoint dp : CRLDistPoint.getInstance(ext.getParsedValue()).getDistributionPoints()) {
            DistributionPointName name = dp.getDistributionPoint();
            if (name == null)
                continue;
            if (name.getType() == DistributionPointName.FULL_NAME) {
                for (GeneralName gn : GeneralNames.getInstance(name.getName()).getNames())
                    parts.add(generalName(gn));
            } else {
                parts.add(rdn(RDN.getInstance(name.getName())));
            }
        }
        return String.join("; ", parts);
    }

    /** identifyData's realName; null when the certificate holds none. */
    public String getRealName() {
        ASN1Sequence id = identifyData();
        return id == null ? null : string(id.getObjectAt(0));
    }

    /**
     * Checks the identity number vid against the certificate's virtualID with the key's random:
     * virtualID = H(H(DER(SEQUENCE { PrintableString vid, BIT STRING random }))); throws when it differs.
     */
    public void verifyVID(byte[] vid, byte[] random) throws Exception {
        ASN1Sequence id = identifyData();
        if (id == null)
            throw new IllegalStateException("the certificate holds no identifyData");
        byte[] input = new DERSequence(new ASN1Encodable[] {
                new DERPrintableString(new String(vid, "ISO-8859-1")), new DERBitString(random) }).getEncoded(ASN1Encoding.DER);
        boolean found = false;
        for (ASN1Encodable e : ASN1Sequence.getInstance(id.getObjectAt(1))) {
            ASN1Sequence userInfo = ASN1Sequence.getInstance(e);
            if (!VID_INFO.equals(userInfo.getObjectAt(0)))
                continue;
            AlgorithmIdentifier hashAlg = new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1);
            byte[] virtualId = null;
            for (ASN1Encodable part : ASN1Sequence.getInstance(userInfo.getObjectAt(1))) {
                ASN1Primitive p = part.toASN1Primitive();
                while (p instanceof ASN1TaggedObject)
                    p = ((ASN1TaggedObject) p).getExplicitBaseObject().toASN1Primitive();
                if (p instanceof ASN1Sequence)
                    hashAlg = AlgorithmIdentifier.getInstance(p);
                else if (p instanceof ASN1OctetString)
                    virtualId = ((ASN1OctetString) p).getOctets();
            }
            if (virtualId == null)
                continue;
            found = true;
            Digest d = BcDefaultDigestProvider.INSTANCE.get(hashAlg);
            byte[] h = new byte[d.getDigestSize()];
            d.update(input, 0, input.length);
            d.doFinal(h, 0);
            d.update(h, 0, h.length);
            d.doFinal(h, 0);
            if (Arrays.constantTimeAreEqual(h, virtualId))
                return;
        }
        throw new SecurityException(found ? "the VID does not match the certificate" : "the certificate holds no virtualID");
    }

    private Extension extension(ASN1ObjectIdentifier oid) {
        Extensions exts = cert.getTBSCertificate().getExtensions();
        return exts == null ? null : exts.getExtension(oid);
    }

    /** The identifyData otherName's value, SEQUENCE { realName, userInfos }, or null. */
    private ASN1Sequence identifyData() {
        Extension ext = extension(Extension.subjectAlternativeName);
        if (ext == null)
            return null;
        for (GeneralName gn : GeneralNames.getInstance(ext.getParsedValue()).getNames()) {
            if (gn.getTagNo() != GeneralName.otherName)
                continue;
            OtherName on = OtherName.getInstance(gn.getName());
            if (IDENTIFY_DATA.equals(on.getTypeID()))
                return ASN1Sequence.getInstance(on.getValue());
        }
        return null;
    }

    private static String dn(X500Name name) {
        RDN[] rdns = name.getRDNs();
        List<String> parts = new ArrayList<>();
        for (int i = rdns.length - 1; i >= 0; i--)
            parts.add(rdn(rdns[i]));
        return String.join(",", parts);
    }

    private static String rdn(RDN rdn) {
        List<String> parts = new ArrayList<>();
        for (AttributeTypeAndValue atv : rdn.getTypesAndValues()) {
            String type = BCStyle.INSTANCE.oidToDisplayName(atv.getType());
            type = type == null ? atv.getType().getId() : type.toLowerCase();
            parts.add(type + "=" + string(atv.getValue()));
        }
        return String.join("+", parts);
    }

    /** A string value as plain text; anything else as '#' and the hex of its DER. */
    private static String string(ASN1Encodable value) {
        ASN1Primitive p = value.toASN1Primitive();
        if (p instanceof ASN1String && !(p instanceof ASN1BitString))
            return ((ASN1String) p).getString();
        try {
            return "#" + Hex.toHexString(p.getEncoded(ASN1Encoding.DER));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String generalName(GeneralName gn) {
        switch (gn.getTagNo()) {
            case GeneralName.directoryName:
                return dn(X500Name.getInstance(gn.getName()));
            case GeneralName.iPAddress:
                return ipAddress(ASN1OctetString.getInstance(gn.getName()).getOctets());
            case GeneralName.otherName: {
                OtherName on = OtherName.getInstance(gn.getName());
                return on.getTypeID().getId();
            }
            case GeneralName.registeredID:
                return ASN1ObjectIdentifier.getInstance(gn.getName()).getId();
            default:
                return string(gn.getName());
        }
    }

    private static String generalNameWithType(GeneralName gn) {
        switch (gn.getTagNo()) {
            case GeneralName.rfc822Name: return "email=" + generalName(gn);
            case GeneralName.dNSName: return "dns=" + generalName(gn);
            case GeneralName.uniformResourceIdentifier: return "uri=" + generalName(gn);
            case GeneralName.iPAddress: return "ip=" + generalName(gn);
            case GeneralName.directoryName: return "dirName=" + generalName(gn);
            case GeneralName.registeredID: return "registeredID=" + generalName(gn);
            case GeneralName.otherName: {
                OtherName on = OtherName.getInstance(gn.getName());
                if (IDENTIFY_DATA.equals(on.getTypeID()))
                    return "realName=" + string(ASN1Sequence.getInstance(on.getValue()).getObjectAt(0));
                return "otherName=" + on.getTypeID().getId();
            }
            default: return "name" + gn.getTagNo() + "=" + generalName(gn);
        }
    }

    private static String ipAddress(byte[] a) {
        StringBuilder sb = new StringBuilder();
        if (a.length == 4) {
            for (int i = 0; i < 4; i++)
                sb.append(i == 0 ? "" : ".").append(a[i] & 0xFF);
        } else {
            for (int i = 0; i + 1 < a.length; i += 2)
                sb.append(i == 0 ? "" : ":").append(Integer.toHexString(((a[i] & 0xFF) << 8) | (a[i + 1] & 0xFF)));
        }
        return sb.toString();
    }
}
