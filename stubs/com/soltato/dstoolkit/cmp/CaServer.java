/* Stand-in for the CA system that the library's own CmpClient talks to: a small RFC 4210 CMP responder over HTTP (RFC 6712) on 127.0.0.1, its crypto handed to BouncyCastle. */
package com.soltato.dstoolkit.cmp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1PrintableString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1UTF8String;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cmp.ErrorMsgContent;
import org.bouncycastle.asn1.cmp.InfoTypeAndValue;
import org.bouncycastle.asn1.cmp.PBMParameter;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIHeader;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.crmf.CRMFObjectIdentifiers;
import org.bouncycastle.asn1.crmf.CertId;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.OtherName;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.cmp.CertificateConfirmationContent;
import org.bouncycastle.cert.cmp.CertificateStatus;
import org.bouncycastle.cert.cmp.GeneralPKIMessage;
import org.bouncycastle.cert.cmp.ProtectedPKIMessage;
import org.bouncycastle.cert.cmp.ProtectedPKIMessageBuilder;
import org.bouncycastle.cert.crmf.CertificateRepMessageBuilder;
import org.bouncycastle.cert.crmf.CertificateReqMessages;
import org.bouncycastle.cert.crmf.CertificateRequestMessage;
import org.bouncycastle.cert.crmf.CertificateResponseBuilder;
import org.bouncycastle.cert.crmf.PKMACBuilder;
import org.bouncycastle.cert.crmf.jcajce.JcePKMACValuesCalculator;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A CA that answers CMP over HTTP on 127.0.0.1 only, for tests and the example; never for real use.
 * <p>
 * Start by hand: {@code java -cp <classes and BouncyCastle jars> com.soltato.dstoolkit.cmp.CaServer [port [caDir]]}
 * (port 0 = any free one; it prints where it listens). In process: {@code new CaServer(0).start()},
 * then {@code new CA("127.0.0.1", server.getPort())}.
 * <p>
 * Data, read by path at run time from {@code caDir}: the constructor argument, else the system property
 * {@code magicxsign.ca.dir}, else {@code stubs/ca} (relative to the working directory, the project root):
 * {@code ca-cert.der} (the CA certificate, same bytes as {@code src/main/assets/cmpcert.der}),
 * {@code ca-key.der} (its private key, unencrypted PKCS#8: a test key) and {@code registration.properties}
 * (UTF-8: refNum, authCode, subject, realName of the one registered user; reusable, not one-time).
 * <p>
 * What it accepts (the choices of the library's CmpClient):
 * <ul>
 * <li>ir: PBM-protected with the registration's authCode as secret and its refNum as senderKID; two
 * CertReqMsgs, certReqId 0 for the signing key and 1 for the key-management key, each with a signing-key
 * POP whose poposkInput holds a publicKeyMAC made with the authCode. Subject: the registration's.
 * Answer ip, protected with the same secret.</li>
 * <li>kur: generalInfo {@link #OID_SIGNED_DATA} holds a CMS SignedData whose signer is a signing
 * certificate that this CA issued (checked with the CA key, validity and key usage); the templates name
 * that subject, certReqId 0 carries the oldCertID control of that certificate, POPs signed over the
 * CertRequest. Answer kup, signed by the CA key (CA certificate in extraCerts).</li>
 * <li>generalInfo {@link #OID_ENC_VID} (optional, ir or kur): a CMS EnvelopedData to the CA certificate of
 * DER SEQUENCE { idn PrintableString, randomNum BIT STRING }; both certificates then get the identifyData
 * SubjectAltName with virtualID = SHA-256(SHA-256(that DER)) and the real name (of the registration, or on
 * a kur the one in the current certificate). A kur without it keeps the current certificate's
 * SubjectAltName.</li>
 * <li>certConf: checked against the certificates of that transaction (certHash) and protected like the ir
 * (MAC) or, after a kur, signed with the new signing key; answered with pkiConf, protected like the ip/kup.</li>
 * </ul>
 * Certificates: signing = digitalSignature, nonRepudiation; key management = keyEncipherment; both
 * sha256WithRSA, one year. Anything refused gets an error message (signed by the CA) naming the reason.
 */
public class CaServer {
    /** UUID-based arc (ITU-T X.667) made for this project; .1 = encrypted VID, .2 = key-update SignedData. */
    public static final ASN1ObjectIdentifier OID_ENC_VID = new ASN1ObjectIdentifier("2.25.123816567164028628963628460942629820812.1");
    public static final ASN1ObjectIdentifier OID_SIGNED_DATA = new ASN1ObjectIdentifier("2.25.123816567164028628963628460942629820812.2");

    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static final ASN1ObjectIdentifier IDENTIFY_DATA = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1");
    private static final ASN1ObjectIdentifier VID_INFO = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.1");
    private static final int MAX_MESSAGE = 1 << 20;
    private static final int MAX_PBM_ITERATIONS = 100000;
    private static final long DAY = 24L * 3600 * 1000;

    private final X509CertificateHolder caCert;
    private final PrivateKey caKey;
    private final String refNum;
    private final char[] authCode;
    private final X500Name subject;
    private final String realName;
    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();

    /** What an ip/kup handed out, until its certConf. */
    private static final class Pending {
        final char[] secret; // null after a kur: certConf is then signed with the new signing key
        final X509CertificateHolder[] certs;
        final byte[] nonce;

        Pending(char[] secret, X509CertificateHolder[] certs, byte[] nonce) {
            this.secret = secret;
            this.certs = certs;
            this.nonce = nonce;
        }
    }

    /** A request refused with a PKIFailureInfo bit. */
    private static final class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        final int failInfo;

        Refusal(int failInfo, String text) {
            super(text);
            this.failInfo = failInfo;
        }
    }

    public CaServer(int port) throws IOException, GeneralSecurityException {
        this(System.getProperty("magicxsign.ca.dir", "stubs/ca"), port);
    }

    public CaServer(String caDir, int port) throws IOException, GeneralSecurityException {
        Path dir = Paths.get(caDir);
        caCert = new X509CertificateHolder(Files.readAllBytes(dir.resolve("ca-cert.der")));
        caKey = KeyFactory.getInstance("RSA", BC).generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(dir.resolve("ca-key.der"))));
        Properties reg = new Properties();
        try (Reader r = Files.newBufferedReader(dir.resolve("registration.properties"), StandardCharsets.UTF_8)) {
            reg.load(r);
        }
        refNum = required(reg, "refNum");
        authCode = required(reg, "authCode").toCharArray();
        subject = dn(required(reg, "subject"));
        realName = required(reg, "realName");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8829;
        CaServer server = args.length > 1 ? new CaServer(args[1], port) : new CaServer(port);
        server.start();
        System.out.println("CMP CA stand-in (" + server.caCert.getSubject() + ") at http://127.0.0.1:" + server.getPort() + "/");
    }

    public void start() {
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    // ---- HTTP (RFC 6712) ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/pkixcmp")) {
                ex.sendResponseHeaders(415, -1);
                return;
            }
            byte[] answer;
            try {
                answer = answer(readAll(ex.getRequestBody()));
            } catch (Exception e) {
                ex.sendResponseHeaders(500, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", "application/pkixcmp");
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
            ex.sendResponseHeaders(200, answer.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(answer);
            }
        } finally {
            ex.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            bos.write(buf, 0, n);
            if (bos.size() > MAX_MESSAGE)
                throw new IOException("message too long");
        }
        return bos.toByteArray();
    }

    // ---- CMP ----

    private byte[] answer(byte[] der) throws Exception {
        GeneralPKIMessage msg;
        try {
            msg = new GeneralPKIMessage(PKIMessage.getInstance(der));
        } catch (Exception e) {
            return error(null, PKIFailureInfo.badDataFormat, "not a PKIMessage");
        }
        PKIHeader h = msg.getHeader();
        try {
            if (h.getTransactionID() == null || h.getSenderNonce() == null)
                throw new Refusal(PKIFailureInfo.badRequest, "transactionID and senderNonce needed");
            switch (msg.getBody().getType()) {
            case PKIBody.TYPE_INIT_REQ:
                return initRequest(msg);
            case PKIBody.TYPE_KEY_UPDATE_REQ:
                return keyUpdate(msg);
            case PKIBody.TYPE_CERT_CONFIRM:
                return certConf(msg);
            default:
                // Only ir, kur and certConf are served here; any other body that RFC 4210 defines,
                // such as cr, p10cr, rr or genm, gets back an error message with badRequest.
                throw new Refusal(PKIFailureInfo.badRequest, "body type " + msg.getBody().getType() + " not served");
            }
        } catch (Refusal r) {
            return error(h, r.failInfo, r.getMessage());
        } catch (Exception e) {
            return error(h, PKIFailureInfo.badDataFormat, "malformed request: " + e.getMessage());
        }
    }

    private byte[] initRequest(GeneralPKIMessage msg) throws Exception {
        PKIHeader h = msg.getHeader();
        ASN1OctetString kid = h.getSenderKID();
        if (kid == null || !refNum.equals(new String(kid.getOctets(), StandardCharsets.UTF_8)))
            throw new Refusal(PKIFailureInfo.signerNotTrusted, "unknown reference number");
        if (!msg.hasProtection() || !new ProtectedPKIMessage(msg).hasPasswordBasedMacProtection()
                || !new ProtectedPKIMessage(msg).verify(pbm(), authCode))
            throw new Refusal(PKIFailureInfo.badMessageCheck, "MAC check failed (authorization code)");
        CertificateRequestMessage[] reqs = twoRequests(msg);
        for (CertificateRequestMessage req : reqs)
            if (req.getProofOfPossessionType() != CertificateRequestMessage.popSigningKey
                    || !req.isValidSigningKeyPOP(verifier(req.getCertTemplate().getPublicKey()), pbm(), authCode))
                throw new Refusal(PKIFailureInfo.badPOP, "proof of possession failed");
        byte[] vid = vidInput(h);
        Extension san = vid == null ? null : identifyData(realName, vid);
        X509CertificateHolder[] certs = issue(subject, reqs, san);
        return grant(h, PKIBody.TYPE_INIT_REP, certs, authCode);
    }

    private byte[] keyUpdate(GeneralPKIMessage msg) throws Exception {
        PKIHeader h = msg.getHeader();
        ASN1Encodable value = generalInfo(h, OID_SIGNED_DATA);
        if (value == null)
            throw new Refusal(PKIFailureInfo.badMessageCheck, "key update without the SignedData of the current certificate");
        CMSSignedData sd = new CMSSignedData(ContentInfo.getInstance(value));
        Collection<SignerInformation> signers = sd.getSignerInfos().getSigners();
        if (signers.size() != 1)
            throw new Refusal(PKIFailureInfo.badMessageCheck, "SignedData needs one signer");
        SignerInformation signer = signers.iterator().next();
        @SuppressWarnings("unchecked")
        Collection<X509CertificateHolder> found = sd.getCertificates().getMatches(signer.getSID());
        if (found.isEmpty())
            throw new Refusal(PKIFailureInfo.signerNotTrusted, "SignedData carries no signer certificate");
        X509CertificateHolder old = found.iterator().next();
        KeyUsage ku = KeyUsage.fromExtensions(old.getExtensions());
        if (!old.getIssuer().equals(caCert.getSubject()) || !old.isSignatureValid(verifier(caCert.getSubjectPublicKeyInfo()))
                || !old.isValidOn(new Date()) || ku == null || !ku.hasUsages(KeyUsage.digitalSignature))
            throw new Refusal(PKIFailureInfo.signerNotTrusted, "SignedData not signed with a valid signing certificate of this CA");
        if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(old)))
            throw new Refusal(PKIFailureInfo.badMessageCheck, "SignedData signature does not verify");
        CertificateRequestMessage[] reqs = twoRequests(msg);
        for (CertificateRequestMessage req : reqs)
            if (!old.getSubject().equals(req.getCertTemplate().getSubject())
                    || req.getProofOfPossessionType() != CertificateRequestMessage.popSigningKey
                    || !req.isValidSigningKeyPOP(verifier(req.getCertTemplate().getPublicKey())))
                throw new Refusal(PKIFailureInfo.badPOP, "template subject or proof of possession wrong");
        CertId oldId = CertId.getInstance(reqs[0].getControlValue(CRMFObjectIdentifiers.id_regCtrl_oldCertID));
        if (oldId == null || !oldId.getSerialNumber().getValue().equals(old.getSerialNumber())
                || !X500Name.getInstance(oldId.getIssuer().getName()).equals(old.getIssuer()))
            throw new Refusal(PKIFailureInfo.badCertId, "oldCertID does not name the SignedData's certificate");
        byte[] vid = vidInput(h);
        Extension san;
        if (vid == null) {
            san = old.getExtension(Extension.subjectAlternativeName);
        } else {
            String name = realNameOf(old);
            if (name == null && old.getSubject().equals(subject))
                name = realName;
            if (name == null)
                throw new Refusal(PKIFailureInfo.badRequest, "no real name known for the VID");
            san = identifyData(name, vid);
        }
        return grant(h, PKIBody.TYPE_KEY_UPDATE_REP, issue(old.getSubject(), reqs, san), null);
    }

    private byte[] certConf(GeneralPKIMessage msg) throws Exception {
        PKIHeader h = msg.getHeader();
        String tid = HexFormat.of().formatHex(h.getTransactionID().getOctets());
        Pending p = pending.get(tid);
        if (p == null)
            throw new Refusal(PKIFailureInfo.badRequest, "no transaction waits for this certConf");
        if (h.getRecipNonce() == null || !Arrays.equals(p.nonce, h.getRecipNonce().getOctets()))
            throw new Refusal(PKIFailureInfo.badRecipientNonce, "recipNonce is not ours");
        if (!msg.hasProtection())
            throw new Refusal(PKIFailureInfo.badMessageCheck, "certConf not protected");
        ProtectedPKIMessage pm = new ProtectedPKIMessage(msg);
        boolean ok = p.secret != null
                ? pm.hasPasswordBasedMacProtection() && pm.verify(pbm(), p.secret)
                : !pm.hasPasswordBasedMacProtection() && pm.verify(verifier(p.certs[0].getSubjectPublicKeyInfo()));
        if (!ok)
            throw new Refusal(PKIFailureInfo.badMessageCheck, "certConf protection does not verify");
        CertificateStatus[] statuses = CertificateConfirmationContent.fromPKIBody(msg.getBody()).getStatusMessages();
        for (CertificateStatus st : statuses) {
            int id = st.getCertRequestID().intValue();
            if (id < 0 || id >= p.certs.length
                    || !st.isVerified(p.certs[id], new JcaDigestCalculatorProviderBuilder().setProvider(BC).build()))
                throw new Refusal(PKIFailureInfo.badCertId, "certHash does not match an issued certificate");
        }
        pending.remove(tid);
        byte[] nonce = nonce();
        return protect(builder(h, nonce).setBody(new PKIBody(PKIBody.TYPE_CONFIRM, DERNull.INSTANCE)), p.secret);
    }

    private static CertificateRequestMessage[] twoRequests(GeneralPKIMessage msg) throws Refusal {
        CertificateRequestMessage[] reqs = CertificateReqMessages.fromPKIBody(msg.getBody()).getRequests();
        if (reqs.length != 2 || reqs[0].getCertReqId().intValueExact() != 0 || reqs[1].getCertReqId().intValueExact() != 1)
            throw new Refusal(PKIFailureInfo.badRequest, "two requests needed: certReqId 0 signing, 1 key management");
        for (CertificateRequestMessage req : reqs)
            if (req.getCertTemplate().getPublicKey() == null)
                throw new Refusal(PKIFailureInfo.badCertTemplate, "template without public key");
        return reqs;
    }

    private X509CertificateHolder[] issue(X500Name name, CertificateRequestMessage[] reqs, Extension san) throws Exception {
        return new X509CertificateHolder[] {
            certificate(name, reqs[0].getCertTemplate().getPublicKey(), KeyUsage.digitalSignature | KeyUsage.nonRepudiation, san),
            certificate(name, reqs[1].getCertTemplate().getPublicKey(), KeyUsage.keyEncipherment, san) };
    }

    private X509CertificateHolder certificate(X500Name name, SubjectPublicKeyInfo key, int usage, Extension san) throws Exception {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder b = new X509v3CertificateBuilder(caCert.getSubject(), new BigInteger(63, random).setBit(62),
                new Date(now - 5 * 60 * 1000), new Date(now + 365 * DAY), name, key);
        JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
        b.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(caCert.getSubjectPublicKeyInfo()));
        b.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(key));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
        if (san != null)
            b.addExtension(san);
        return b.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC).build(caKey));
    }

    /** The ip/kup: both certificates granted, the CA certificate in caPubs; remembered for the certConf. */
    private byte[] grant(PKIHeader h, int type, X509CertificateHolder[] certs, char[] secret) throws Exception {
        CertificateRepMessageBuilder rep = new CertificateRepMessageBuilder(caCert);
        for (int i = 0; i < certs.length; i++)
            rep.addCertificateResponse(new CertificateResponseBuilder(new org.bouncycastle.asn1.ASN1Integer(i),
                    new PKIStatusInfo(PKIStatus.granted)).withCertificate(certs[i]).build());
        byte[] nonce = nonce();
        // The certificates wait here for their certConf and are kept with no time limit. They are
        // keyed by the hex of the transactionID, so a second ip or kup in the same transaction
        // replaces the first entry.
        pending.put(HexFormat.of().formatHex(h.getTransactionID().getOctets()), new Pending(secret, certs, nonce));
        return protect(builder(h, nonce).setBody(type, rep.build()), secret);
    }

    private byte[] error(PKIHeader h, int failInfo, String text) throws Exception {
        ProtectedPKIMessageBuilder b = h == null
                ? new ProtectedPKIMessageBuilder(new GeneralName(caCert.getSubject()), new GeneralName(new X500Name(new RDN[0])))
                        .setSenderNonce(nonce())
                : builder(h, nonce());
        b.setBody(new PKIBody(PKIBody.TYPE_ERROR, new ErrorMsgContent(
                new PKIStatusInfo(PKIStatus.rejection, new PKIFreeText(text), new PKIFailureInfo(failInfo)))));
        return protect(b, null);
    }

    private ProtectedPKIMessageBuilder builder(PKIHeader h, byte[] nonce) {
        ProtectedPKIMessageBuilder b = new ProtectedPKIMessageBuilder(new GeneralName(caCert.getSubject()), h.getSender())
                .setMessageTime(new Date()).setSenderNonce(nonce);
        if (h.getTransactionID() != null)
            b.setTransactionID(h.getTransactionID().getOctets());
        if (h.getSenderNonce() != null)
            b.setRecipNonce(h.getSenderNonce().getOctets());
        return b;
    }

    /** MAC with the secret, or (null) signature by the CA key with the CA certificate in extraCerts. */
    private byte[] protect(ProtectedPKIMessageBuilder b, char[] secret) throws Exception {
        if (secret != null) {
            byte[] salt = nonce();
            PKMACBuilder mac = pbm().setParameters(new PBMParameter(salt, new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), 10000,
                    new AlgorithmIdentifier(PKCSObjectIdentifiers.id_hmacWithSHA256, DERNull.INSTANCE)));
            return b.build(mac.build(secret)).toASN1Structure().getEncoded(ASN1Encoding.DER);
        }
        b.addCMPCertificate(caCert);
        return b.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC).build(caKey)).toASN1Structure().getEncoded(ASN1Encoding.DER);
    }

    // ---- VID ----

    private static ASN1Encodable generalInfo(PKIHeader h, ASN1ObjectIdentifier type) {
        InfoTypeAndValue[] infos = h.getGeneralInfo();
        if (infos != null)
            for (InfoTypeAndValue info : infos)
                if (type.equals(info.getInfoType()))
                    return info.getInfoValue();
        return null;
    }

    /** The DER SEQUENCE { idn, randomNum } out of the EnvelopedData in generalInfo, or null without one. */
    private byte[] vidInput(PKIHeader h) throws Exception {
        ASN1Encodable value = generalInfo(h, OID_ENC_VID);
        if (value == null)
            return null;
        CMSEnvelopedData env = new CMSEnvelopedData(ContentInfo.getInstance(value));
        RecipientInformation ri = env.getRecipientInfos().get(
                new JceKeyTransRecipientId(new JcaX509CertificateConverter().setProvider(BC).getCertificate(caCert)));
        if (ri == null)
            throw new Refusal(PKIFailureInfo.badRequest, "VID not encrypted to this CA");
        ASN1Sequence seq = ASN1Sequence.getInstance(ri.getContent(new JceKeyTransEnvelopedRecipient(caKey).setProvider(BC)));
        if (seq.size() != 2 || !(seq.getObjectAt(0) instanceof ASN1PrintableString) || !(seq.getObjectAt(1) instanceof DERBitString))
            throw new Refusal(PKIFailureInfo.badDataFormat, "VID is not SEQUENCE { PrintableString, BIT STRING }");
        return seq.getEncoded(ASN1Encoding.DER);
    }

    /** SubjectAltName otherName identifyData { realName, { { vidInfo OID, { sha256, virtualID } } } }. */
    private static Extension identifyData(String name, byte[] vidInput) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256", BC);
        byte[] virtualId = md.digest(md.digest(vidInput));
        ASN1EncodableVector vidInfo = new ASN1EncodableVector();
        vidInfo.add(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256));
        vidInfo.add(new DEROctetString(virtualId));
        DERSequence userInfo = new DERSequence(new ASN1Encodable[] { VID_INFO, new DERSequence(vidInfo) });
        DERSequence data = new DERSequence(new ASN1Encodable[] { new DERUTF8String(name), new DERSequence(userInfo) });
        GeneralNames names = new GeneralNames(new GeneralName(GeneralName.otherName, new OtherName(IDENTIFY_DATA, data)));
        return new Extension(Extension.subjectAlternativeName, false, names.getEncoded(ASN1Encoding.DER));
    }

    private static String realNameOf(X509CertificateHolder cert) {
        GeneralNames names = GeneralNames.fromExtensions(cert.getExtensions(), Extension.subjectAlternativeName);
        if (names != null)
            for (GeneralName n : names.getNames())
                if (n.getTagNo() == GeneralName.otherName) {
                    OtherName other = OtherName.getInstance(n.getName());
                    if (IDENTIFY_DATA.equals(other.getTypeID()))
                        return ASN1UTF8String.getInstance(ASN1Sequence.getInstance(other.getValue()).getObjectAt(0)).getString();
                }
        return null;
    }

    // ---- helpers ----

    private static PKMACBuilder pbm() {
        return new PKMACBuilder(new JcePKMACValuesCalculator().setProvider(BC), MAX_PBM_ITERATIONS);
    }

    private static ContentVerifierProvider verifier(SubjectPublicKeyInfo key) throws Exception {
        return new JcaContentVerifierProviderBuilder().setProvider(BC).build(
                KeyFactory.getInstance("RSA", BC).generatePublic(new java.security.spec.X509EncodedKeySpec(key.getEncoded())));
    }

    private byte[] nonce() {
        byte[] n = new byte[16];
        random.nextBytes(n);
        return n;
    }

    private static String required(Properties p, String key) throws IOException {
        String v = p.getProperty(key);
        if (v == null || v.trim().isEmpty())
            throw new IOException("registration.properties: " + key + " missing");
        return v.trim();
    }

    /** "cn=Hong,ou=RA,o=yessign,c=kr" (most specific first) to a name encoded c, o, ou, cn. */
    private static X500Name dn(String text) {
        RDN[] rdns = new X500Name(BCStyle.INSTANCE, text).getRDNs();
        RDN[] reversed = new RDN[rdns.length];
        for (int i = 0; i < rdns.length; i++)
            reversed[i] = rdns[rdns.length - 1 - i];
        return new X500Name(reversed);
    }
}
