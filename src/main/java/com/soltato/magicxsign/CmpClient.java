package com.soltato.magicxsign;

import com.soltato.dstoolkit.cmp.CA;
import com.soltato.dstoolkit.crypto.PrivateKey;
import com.soltato.dstoolkit.pkcs.Pkcs5;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1PrintableString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cmp.CertResponse;
import org.bouncycastle.asn1.cmp.ErrorMsgContent;
import org.bouncycastle.asn1.cmp.InfoTypeAndValue;
import org.bouncycastle.asn1.cmp.PBMParameter;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIHeader;
import org.bouncycastle.asn1.cmp.PKIHeaderBuilder;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.cmp.CertificateConfirmationContent;
import org.bouncycastle.cert.cmp.CertificateConfirmationContentBuilder;
import org.bouncycastle.cert.cmp.GeneralPKIMessage;
import org.bouncycastle.cert.cmp.ProtectedPKIMessage;
import org.bouncycastle.cert.cmp.ProtectedPKIMessageBuilder;
import org.bouncycastle.cert.crmf.CertificateRepMessage;
import org.bouncycastle.cert.crmf.CertificateReqMessages;
import org.bouncycastle.cert.crmf.CertificateReqMessagesBuilder;
import org.bouncycastle.cert.crmf.CertificateRequestMessageBuilder;
import org.bouncycastle.cert.crmf.CertificateResponse;
import org.bouncycastle.cert.crmf.OldCertIDControl;
import org.bouncycastle.cert.crmf.PKMACBuilder;
import org.bouncycastle.cert.crmf.jcajce.JcePKMACValuesCalculator;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.MacCalculator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * CMP client (RFC 4210 messages with RFC 4211 requests, built and parsed by BouncyCastle, sent as RFC 6712
 * says: HTTP POST of a DER PKIMessage, Content-Type application/pkixcmp, to http://host:port/ of the CA).
 * <p>
 * issueCert: one ir with two CertReqMsgs, certReqId 0 for a new RSA-2048 signing key and 1 for a new
 * RSA-2048 key-management (KM) key. The subject is left to the CA (it knows it from the registration), so
 * each proof of possession is a signature whose poposkInput holds a publicKeyMAC. The message is protected
 * by a password-based MAC (RFC 4210 5.1.3.1; SHA-256, HMAC-SHA256, 10000 iterations) with the authorization
 * code as the secret and the reference number (reqInfo, UTF-8) as senderKID. The ip must be MAC-protected
 * with the same secret.
 * <p>
 * updateCert: one kur with the same two requests, templates naming the subject of the current signing
 * certificate, POPs signed over the CertRequest. The kur has no PKIMessage protection (no shared secret,
 * and the old signing key is the app's): it is authenticated by binSignedData, a CMS SignedData made with
 * the current signing certificate, put whole in generalInfo under {@link #OID_SIGNED_DATA}; the CA checks
 * it against a certificate it issued. certReqId 0 carries the oldCertID control (RFC 4211 6.5) of the
 * SignedData's signer certificate, certReqId 1 that of binKMCert when given. The kup must be signed by the
 * CA: by the certificate given to setVIDInfo if any, else by a certificate out of the answer that verifies
 * the current signing certificate.
 * <p>
 * Both answers must grant both requests with certificates that carry our own public keys and verify with
 * the CA certificate (the one from setVIDInfo, else for an ip one from its caPubs, trusted by the MAC).
 * Then certConf (certHash of both; protected with the MAC, or after a kur signed with the new signing key)
 * and the pkiConf, protected like the ip/kup, close the transaction. transactionID and nonces are checked
 * on every answer. A rejection, an error message or any broken answer throws, and nothing is kept.
 * <p>
 * VID: after setVIDInfo(idn, caCertPath), every request (until release() or setVIDInfo(null, ..)) carries in
 * generalInfo under {@link #OID_ENC_VID} a CMS EnvelopedData (RFC 5652; key transport RSA PKCS#1 v1.5 to the
 * CA certificate read from caCertPath, AES-128-CBC) of DER SEQUENCE { idn PrintableString, randomNum BIT
 * STRING }; the CA puts virtualID = SHA-256(SHA-256(that DER)) in the identifyData SubjectAltName. R is a
 * fresh 20 bytes for issueCert. For updateCert R is binKMRandom; when that is null it is read from binKMPri
 * (decrypted with password); when there is none either, a fresh one if an identity number is set. Without a
 * VID the CA keeps the current certificate's SubjectAltName. R goes into both new private keys as their
 * randomNum attribute (OID 1.2.410.200004.10.1.1.3, BIT STRING).
 * <p>
 * Other parameters: unSignedData goes into the header's freeText (what the request is about; the CA does not
 * interpret it). saveType is not used: this class stores nothing, the app stores what the getters give
 * (for example with MEDIA_WriteCertAndPriKey). binKMCert gives the KM request's oldCertID; binKMPri is
 * only read for R. Results: the two certificates (DER) and the two private keys (PKCS#8, with randomNum when
 * there is an R) encrypted with password as the stores hold them (Pkcs5, "SEED"); the getters give copies.
 * <p>
 * The generalInfo OIDs are under 2.25.123816567164028628963628460942629820812, a UUID-based arc (ITU-T X.667)
 * made for this project: .1 encrypted VID, .2 key-update SignedData.
 */
class CmpClient
{
	static final ASN1ObjectIdentifier OID_ENC_VID = new ASN1ObjectIdentifier("2.25.123816567164028628963628460942629820812.1");
	static final ASN1ObjectIdentifier OID_SIGNED_DATA = new ASN1ObjectIdentifier("2.25.123816567164028628963628460942629820812.2");

	private static final BouncyCastleProvider BC = new BouncyCastleProvider();
	private static final ASN1ObjectIdentifier OID_RANDOM_NUM = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.3");
	private static final GeneralName NULL_DN = new GeneralName(new X500Name(new RDN[0]));
	private static final int RANDOM_LEN = 20;
	private static final int PBM_ITERATIONS = 10000;
	private static final int MAX_PBM_ITERATIONS = 100000;
	private static final int MAX_ANSWER = 1 << 20;

	private final SecureRandom random = new SecureRandom();

	private String vid = null;
	private X509CertificateHolder vidCaCert = null;

	private byte [] signCert = null;
	private byte [] signPri = null;
	private byte [] kmCert = null;
	private byte [] kmPri = null;

	/** One request/answer exchange's identifiers: transactionID and the nonce the answer must echo. */
	private static final class Exchange
	{
		final byte [] transactionId;
		byte [] ourNonce;
		byte [] theirNonce;

		Exchange(byte [] transactionId)
		{
			this.transactionId = transactionId;
		}
	}

	public void setVIDInfo(String vid, String caCertPath) throws Exception
	{
		this.vid = null;
		this.vidCaCert = null;
		if (vid == null)
			return;
		if (vid.isEmpty() || !ASN1PrintableString.isPrintableString(vid))
			throw new IllegalArgumentException("CMP: the identity number must be a non-empty PrintableString");
		if (caCertPath == null)
			throw new IllegalArgumentException("CMP: no CA certificate path");
		byte [] der;
		try (InputStream in = new FileInputStream(caCertPath))
		{
			der = readAll(in, MAX_ANSWER);
		}
		this.vidCaCert = new X509CertificateHolder(der);
		this.vid = vid;
	}

	public void issueCert(CA ca, String unSignedData, int saveType, byte [] password, String reqInfo, String authCode) throws Exception
	{
		clearResults();
		char [] secret = null;
		try
		{
			if (ca == null || password == null || reqInfo == null || authCode == null)
				throw new IllegalArgumentException("CMP: CA, password, reference number and authorization code are needed");
			secret = authCode.toCharArray();
			KeyPair [] keys = { generateRsa(), generateRsa() };
			byte [] r = (this.vid != null) ? randomBytes(RANDOM_LEN) : null;

			CertificateReqMessagesBuilder reqs = new CertificateReqMessagesBuilder();
			for (int i = 0; i < 2; i++)
			{
				reqs.addRequest(new CertificateRequestMessageBuilder(BigInteger.valueOf(i))
						.setPublicKey(spki(keys[i]))
						.setAuthInfoPKMAC(pbmWithParameters(), secret)
						.setProofOfPossessionSigningKeySigner(signer(keys[i]))
						.build());
			}
			Exchange x = new Exchange(randomBytes(16));
			ProtectedPKIMessageBuilder b = header(x, NULL_DN, recipient(), unSignedData)
					.setSenderKID(reqInfo.getBytes(StandardCharsets.UTF_8))
					.setBody(PKIBody.TYPE_INIT_REQ, reqs.build());
			InfoTypeAndValue vidInfo = vidInfo(r);
			if (vidInfo != null)
				b.addGeneralInfo(vidInfo);
			ProtectedPKIMessage answer = checkMac(send(ca, b.build(mac(secret)).toASN1Structure(), x, PKIBody.TYPE_INIT_REP), secret);

			CertificateRepMessage rep = CertificateRepMessage.fromPKIBody(answer.getBody());
			X509CertificateHolder [] anchors;
			if (this.vidCaCert != null)
				anchors = new X509CertificateHolder [] { this.vidCaCert };
			else
				anchors = (rep.toASN1Structure().getCaPubs() != null) ? rep.getX509Certificates() : new X509CertificateHolder[0];
			X509CertificateHolder [] certs = takeCerts(rep, keys, anchors);

			b = header(x, NULL_DN, recipient(), null).setSenderKID(reqInfo.getBytes(StandardCharsets.UTF_8))
					.setBody(PKIBody.TYPE_CERT_CONFIRM, confirmation(certs));
			checkMac(send(ca, b.build(mac(secret)).toASN1Structure(), x, PKIBody.TYPE_CONFIRM), secret);

			keep(certs, keys, r, password);
		}
		finally
		{
			if (secret != null)
				Arrays.fill(secret, '\0');
			if (password != null)
				Arrays.fill(password, (byte)0);
		}
	}

	public void updateCert(CA ca, String unSignedData, int saveType, byte [] password, byte [] binKMRandom, byte [] binKMCert, byte [] binKMPri, byte [] binSignedData) throws Exception
	{
		clearResults();
		try
		{
			if (ca == null || password == null || binSignedData == null)
				throw new IllegalArgumentException("CMP: CA, password and SignedData are needed");
			CMSSignedData sd = new CMSSignedData(binSignedData);
			Collection<SignerInformation> signers = sd.getSignerInfos().getSigners();
			if (signers.size() != 1)
				throw new Exception("CMP: the SignedData must have one signer");
			@SuppressWarnings("unchecked")
			Collection<X509CertificateHolder> found = sd.getCertificates().getMatches(signers.iterator().next().getSID());
			if (found.isEmpty())
				throw new Exception("CMP: the SignedData does not carry its signer's certificate");
			X509CertificateHolder oldSign = found.iterator().next();
			X509CertificateHolder oldKm = (binKMCert != null) ? new X509CertificateHolder(binKMCert) : null;

			byte [] r = binKMRandom;
			if (r == null && binKMPri != null)
				r = new Pkcs5().decrypt(binKMPri, password.clone()).getRandomForVID();
			if (r == null && this.vid != null)
				r = randomBytes(RANDOM_LEN);

			KeyPair [] keys = { generateRsa(), generateRsa() };
			CertificateReqMessagesBuilder reqs = new CertificateReqMessagesBuilder();
			X509CertificateHolder [] olds = { oldSign, oldKm };
			for (int i = 0; i < 2; i++)
			{
				CertificateRequestMessageBuilder req = new CertificateRequestMessageBuilder(BigInteger.valueOf(i))
						.setPublicKey(spki(keys[i]))
						.setSubject(oldSign.getSubject())
						.setProofOfPossessionSigningKeySigner(signer(keys[i]));
				if (olds[i] != null)
					req.addControl(new OldCertIDControl(olds[i].getIssuer(), olds[i].getSerialNumber()));
				reqs.addRequest(req.build());
			}
			Exchange x = new Exchange(randomBytes(16));
			GeneralName sender = new GeneralName(oldSign.getSubject());
			List<InfoTypeAndValue> info = new ArrayList<InfoTypeAndValue>();
			info.add(new InfoTypeAndValue(OID_SIGNED_DATA, sd.toASN1Structure()));
			InfoTypeAndValue vidInfo = vidInfo(r);
			if (vidInfo != null)
				info.add(vidInfo);
			GeneralName recipient = new GeneralName(oldSign.getIssuer());
			PKIMessage kur = unprotectedKur(x, sender, recipient, unSignedData, info.toArray(new InfoTypeAndValue[0]), reqs.build());
			GeneralPKIMessage got = send(ca, kur, x, PKIBody.TYPE_KEY_UPDATE_REP);

			ProtectedPKIMessage answer = new ProtectedPKIMessage(got);
			X509CertificateHolder caCert = this.vidCaCert;
			if (caCert == null)
			{
				for (X509CertificateHolder c : answer.getCertificates())
				{
					if (isIssuedBy(oldSign, c))
						caCert = c;
				}
			}
			if (caCert == null || !isIssuedBy(oldSign, caCert))
				throw new Exception("CMP: no CA certificate for the current signing certificate");
			checkSignature(answer, caCert);
			X509CertificateHolder [] certs = takeCerts(CertificateRepMessage.fromPKIBody(answer.getBody()), keys, new X509CertificateHolder [] { caCert });

			ProtectedPKIMessageBuilder b = header(x, sender, recipient, null)
					.setBody(PKIBody.TYPE_CERT_CONFIRM, confirmation(certs))
					.addCMPCertificate(certs[0]);
			checkSignature(new ProtectedPKIMessage(send(ca, b.build(signer(keys[0])).toASN1Structure(), x, PKIBody.TYPE_CONFIRM)), caCert);

			keep(certs, keys, r, password);
		}
		finally
		{
			if (password != null)
				Arrays.fill(password, (byte)0);
		}
	}

	public byte [] getSignCert()
	{
		return copy(this.signCert);
	}

	public byte [] getSignPri()
	{
		return copy(this.signPri);
	}

	public byte [] getKMCert()
	{
		return copy(this.kmCert);
	}

	public byte [] getKMPri()
	{
		return copy(this.kmPri);
	}

	public void release()
	{
		clearResults();
		this.vid = null;
		this.vidCaCert = null;
	}

	////////////////////////////////////////////////////////////////////////////////////
	// messages
	////////////////////////////////////////////////////////////////////////////////////

	/** A header for the next message of the exchange: a fresh senderNonce, the CA's last nonce as recipNonce. */
	private ProtectedPKIMessageBuilder header(Exchange x, GeneralName sender, GeneralName recipient, String freeText)
	{
		x.ourNonce = randomBytes(16);
		ProtectedPKIMessageBuilder b = new ProtectedPKIMessageBuilder(sender, recipient)
				.setTransactionID(x.transactionId)
				.setSenderNonce(x.ourNonce)
				.setMessageTime(new Date());
		if (x.theirNonce != null)
			b.setRecipNonce(x.theirNonce);
		if (freeText != null)
			b.setFreeText(new PKIFreeText(freeText));
		return b;
	}

	/** The CA's name for an ir: the subject of the certificate from setVIDInfo, else NULL-DN. */
	private GeneralName recipient()
	{
		return (this.vidCaCert != null) ? new GeneralName(this.vidCaCert.getSubject()) : NULL_DN;
	}

	/** The encrypted SEQUENCE { idn, R } for generalInfo when an identity number is set, else null. */
	private InfoTypeAndValue vidInfo(byte [] r) throws Exception
	{
		if (this.vid == null || r == null)
			return null;
		byte [] plain = new DERSequence(new ASN1Encodable [] {
				new DERPrintableString(this.vid, true), new DERBitString(r) }).getEncoded(ASN1Encoding.DER);
		CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
		gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(
				new JcaX509CertificateConverter().setProvider(BC).getCertificate(this.vidCaCert)).setProvider(BC));
		CMSEnvelopedData env = gen.generate(new CMSProcessableByteArray(plain),
				new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider(BC).build());
		Arrays.fill(plain, (byte)0);
		return new InfoTypeAndValue(OID_ENC_VID, env.toASN1Structure());
	}

	/** A kur goes without PKIMessage protection (see the class comment); its header as header() makes it. */
	private PKIMessage unprotectedKur(Exchange x, GeneralName sender, GeneralName recipient, String freeText, InfoTypeAndValue [] info, CertificateReqMessages reqs)
	{
		x.ourNonce = randomBytes(16);
		PKIHeaderBuilder hb = new PKIHeaderBuilder(PKIHeader.CMP_2000, sender, recipient)
				.setTransactionID(x.transactionId)
				.setSenderNonce(x.ourNonce)
				.setMessageTime(new ASN1GeneralizedTime(new Date()))
				.setGeneralInfo(info);
		if (freeText != null)
			hb.setFreeText(new PKIFreeText(freeText));
		return new PKIMessage(hb.build(), new PKIBody(PKIBody.TYPE_KEY_UPDATE_REQ, reqs.toASN1Structure()));
	}

	private static CertificateConfirmationContent confirmation(X509CertificateHolder [] certs) throws Exception
	{
		CertificateConfirmationContentBuilder cb = new CertificateConfirmationContentBuilder();
		for (int i = 0; i < certs.length; i++)
			cb.addAcceptedCertificate(certs[i], BigInteger.valueOf(i));
		return cb.build(new JcaDigestCalculatorProviderBuilder().setProvider(BC).build());
	}

	/** Both CertResponses granted, each certificate for our key of that certReqId and signed by an anchor. */
	private static X509CertificateHolder [] takeCerts(CertificateRepMessage rep, KeyPair [] keys, X509CertificateHolder [] anchors) throws Exception
	{
		X509CertificateHolder [] certs = new X509CertificateHolder[keys.length];
		for (CertificateResponse resp : rep.getResponses())
		{
			CertResponse cr = resp.toASN1Structure();
			PKIStatusInfo status = cr.getStatus();
			int value = status.getStatus().intValue();
			if (value != PKIStatus.GRANTED && value != PKIStatus.GRANTED_WITH_MODS)
				throw new Exception("CMP: the CA refused the request: " + describe(status));
			int id = cr.getCertReqId().intValueExact();
			if (id < 0 || id >= certs.length || certs[id] != null || resp.hasEncryptedCertificate() || cr.getCertifiedKeyPair() == null)
				throw new Exception("CMP: broken certificate response");
			X509CertificateHolder cert = new X509CertificateHolder(resp.getCertificate().getX509v3PKCert().getEncoded());
			if (!cert.getSubjectPublicKeyInfo().equals(spki(keys[id])))
				throw new Exception("CMP: the certificate does not carry our public key");
			boolean signed = false;
			for (int i = 0; anchors != null && i < anchors.length && !signed; i++)
				signed = isIssuedBy(cert, anchors[i]);
			if (!signed)
				throw new Exception("CMP: the certificate is not signed by the CA");
			certs[id] = cert;
		}
		for (X509CertificateHolder cert : certs)
		{
			if (cert == null)
				throw new Exception("CMP: a certificate is missing from the answer");
		}
		return certs;
	}

	/** Encrypts both keys (with R as randomNum) under the password and keeps them with the certificates. */
	private void keep(X509CertificateHolder [] certs, KeyPair [] keys, byte [] r, byte [] password) throws Exception
	{
		byte [][] pris = new byte[2][];
		for (int i = 0; i < 2; i++)
		{
			PrivateKeyInfo info = PrivateKeyInfo.getInstance(keys[i].getPrivate().getEncoded());
			ASN1Set attrs = null;
			if (r != null)
				attrs = new DERSet(new Attribute(OID_RANDOM_NUM, new DERSet(new DERBitString(r))));
			byte [] pkcs8 = new PrivateKeyInfo(info.getPrivateKeyAlgorithm(), info.parsePrivateKey(), attrs).getEncoded(ASN1Encoding.DER);
			pris[i] = new Pkcs5().encrypt(new PrivateKey("RSA", "2048", pkcs8), password.clone(), "SEED");
			Arrays.fill(pkcs8, (byte)0);
		}
		this.signCert = certs[0].getEncoded();
		this.kmCert = certs[1].getEncoded();
		this.signPri = pris[0];
		this.kmPri = pris[1];
	}

	////////////////////////////////////////////////////////////////////////////////////
	// transport and checks
	////////////////////////////////////////////////////////////////////////////////////

	/** Posts the message and gives the answer once it belongs to the exchange and has the expected body. */
	private GeneralPKIMessage send(CA ca, PKIMessage msg, Exchange x, int expectedType) throws Exception
	{
		byte [] der = post(ca, msg.getEncoded(ASN1Encoding.DER));
		GeneralPKIMessage answer;
		try
		{
			answer = new GeneralPKIMessage(PKIMessage.getInstance(der));
		}
		catch (Exception e)
		{
			throw new Exception("CMP: the answer is not a PKIMessage", e);
		}
		PKIBody body = answer.getBody();
		if (body.getType() == PKIBody.TYPE_ERROR)
			throw new Exception("CMP: the CA answered with an error: " + describe(ErrorMsgContent.getInstance(body.getContent()).getPKIStatusInfo()));
		PKIHeader h = answer.getHeader();
		if (h.getTransactionID() == null || !Arrays.equals(x.transactionId, h.getTransactionID().getOctets()))
			throw new Exception("CMP: the answer belongs to another transaction");
		if (h.getRecipNonce() == null || !Arrays.equals(x.ourNonce, h.getRecipNonce().getOctets()))
			throw new Exception("CMP: the answer does not echo our nonce");
		if (body.getType() != expectedType)
			throw new Exception("CMP: unexpected answer type " + body.getType());
		if (!answer.hasProtection() || h.getSenderNonce() == null)
			throw new Exception("CMP: the answer is not protected");
		x.theirNonce = h.getSenderNonce().getOctets();
		return answer;
	}

	private static byte [] post(CA ca, byte [] body) throws IOException
	{
		HttpURLConnection c = (HttpURLConnection)new URL("http", ca.getHost(), ca.getPort(), "/").openConnection();
		try
		{
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setUseCaches(false);
			c.setConnectTimeout(15000);
			c.setReadTimeout(60000);
			c.setRequestProperty("Content-Type", "application/pkixcmp");
			c.setFixedLengthStreamingMode(body.length);
			try (OutputStream os = c.getOutputStream())
			{
				os.write(body);
			}
			int code = c.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("CMP: the CA answered HTTP " + code);
			String type = c.getContentType();
			if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/pkixcmp"))
				throw new IOException("CMP: the CA answered " + type);
			try (InputStream in = c.getInputStream())
			{
				return readAll(in, MAX_ANSWER);
			}
		}
		finally
		{
			c.disconnect();
		}
	}

	private static ProtectedPKIMessage checkMac(GeneralPKIMessage answer, char [] secret) throws Exception
	{
		ProtectedPKIMessage pm = new ProtectedPKIMessage(answer);
		if (!pm.hasPasswordBasedMacProtection() || !pm.verify(pbm(), secret))
			throw new Exception("CMP: the answer's MAC does not verify");
		return pm;
	}

	private static void checkSignature(ProtectedPKIMessage answer, X509CertificateHolder caCert) throws Exception
	{
		if (answer.hasPasswordBasedMacProtection() || !answer.verify(verifier(caCert)))
			throw new Exception("CMP: the answer is not signed by the CA");
	}

	private static boolean isIssuedBy(X509CertificateHolder cert, X509CertificateHolder issuer)
	{
		try
		{
			return cert.getIssuer().equals(issuer.getSubject()) && cert.isSignatureValid(verifier(issuer));
		}
		catch (Exception e)
		{
			return false;
		}
	}

	private static String describe(PKIStatusInfo status)
	{
		StringBuilder sb = new StringBuilder("status ").append(status.getStatus());
		if (status.getFailInfo() != null)
			sb.append(", failInfo 0x").append(Integer.toHexString(status.getFailInfo().intValue()));
		PKIFreeText text = status.getStatusString();
		for (int i = 0; text != null && i < text.size(); i++)
			sb.append(i == 0 ? ": " : "; ").append(text.getStringAtUTF8(i).getString());
		return sb.toString();
	}

	////////////////////////////////////////////////////////////////////////////////////
	// helpers
	////////////////////////////////////////////////////////////////////////////////////

	private static KeyPair generateRsa() throws Exception
	{
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", BC);
		kpg.initialize(2048);
		return kpg.generateKeyPair();
	}

	private static SubjectPublicKeyInfo spki(KeyPair keys)
	{
		return SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded());
	}

	private static ContentSigner signer(KeyPair keys) throws Exception
	{
		return new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC).build(keys.getPrivate());
	}

	private static ContentVerifierProvider verifier(X509CertificateHolder cert) throws Exception
	{
		return new JcaContentVerifierProviderBuilder().setProvider(BC).build(cert);
	}

	/** A PBM builder that refuses iteration counts above MAX_PBM_ITERATIONS when verifying. */
	private static PKMACBuilder pbm()
	{
		return new PKMACBuilder(new JcePKMACValuesCalculator().setProvider(BC), MAX_PBM_ITERATIONS);
	}

	/** A PBM builder to make MACs with: fresh salt, SHA-256 as OWF, PBM_ITERATIONS, HMAC-SHA256. */
	private PKMACBuilder pbmWithParameters()
	{
		PBMParameter params = new PBMParameter(randomBytes(16), new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), PBM_ITERATIONS,
				new AlgorithmIdentifier(PKCSObjectIdentifiers.id_hmacWithSHA256, DERNull.INSTANCE));
		return pbm().setParameters(params);
	}

	private MacCalculator mac(char [] secret) throws Exception
	{
		return pbmWithParameters().build(secret);
	}

	private byte [] randomBytes(int len)
	{
		byte [] b = new byte[len];
		this.random.nextBytes(b);
		return b;
	}

	private static byte [] readAll(InputStream in, int max) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte [] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1)
		{
			bos.write(buf, 0, n);
			if (bos.size() > max)
				throw new IOException("CMP: message too long");
		}
		return bos.toByteArray();
	}

	private static byte [] copy(byte [] b)
	{
		return (b == null) ? null : b.clone();
	}

	private void clearResults()
	{
		for (byte [] b : new byte [][] { this.signPri, this.kmPri })
		{
			if (b != null)
				Arrays.fill(b, (byte)0);
		}
		this.signCert = null;
		this.signPri = null;
		this.kmCert = null;
		this.kmPri = null;
	}
}
