/*
 * Requests a signing and a key-management certificate over CMP and keeps them with their
 * password-encrypted private keys. issueCert sends an ir whose requests and protection are MACed
 * with a PBM key derived from the authorization code. updateCert sends an unprotected kur that
 * carries the caller's SignedData in generalInfo. Both read the two certificates from the answer,
 * send a certConf, and only then call keep. An Exchange ties one call's messages together: send
 * stores the CA's senderNonce in it and header echoes that nonce as recipNonce, so the certConf is
 * built only after the answer is read.
 */
package com.soltato.magicxsign;

import com.soltato.dstoolkit.cmp.CA;
import com.soltato.dstoolkit.crypto.PrivateKey;
import com.soltato.dstoolkit.pkcs.Pkcs5;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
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
import org.bouncycastle.operator.MacCalculator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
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
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * CMP client: issues (ir) and renews (kur) a signing and a key-management certificate pair at the CA,
 * with the VID sent enveloped to the CA certificate when setVIDInfo gave one, and keeps both
 * certificates and both private keys, encrypted with the password as the stores hold them.
 * The generalInfo OIDs are under a UUID-based arc made for this project: .1 encrypted VID,
 * .2 key-update SignedData.
 */
class CmpClient
{
	/**
	 * generalInfo type for the CMS EnvelopedData that vidInfo builds around SEQUENCE { idn, R }.
	 */
	static final ASN1ObjectIdentifier OID_ENC_VID = new ASN1ObjectIdentifier("2.25.123816567164028628963628460942629820812.1");
	/**
	 * generalInfo type under which updateCert passes the caller's whole SignedData to the CA.
	 */
	static final ASN1ObjectIdentifier OID_SIGNED_DATA = new ASN1ObjectIdentifier("2.25.123816567164028628963628460942629820812.2");

	/**
	 * Passed explicitly to every JCA builder, so nothing here needs the provider to be registered
	 * with Security.
	 */
	private static final BouncyCastleProvider BC = new BouncyCastleProvider();
	/**
	 * Attribute type under which keep stores R in each private key's PKCS#8 attributes.
	 */
	private static final ASN1ObjectIdentifier OID_RANDOM_NUM = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.3");
	/**
	 * A GeneralName with an empty DN. It is the sender of every ir, and the ir's recipient when
	 * setVIDInfo gave no CA certificate.
	 */
	private static final GeneralName NULL_DN = new GeneralName(new X500Name(new RDN[0]));
	/**
	 * Length in bytes of a freshly made R.
	 */
	private static final int RANDOM_LEN = 20;
	/**
	 * OWF iteration count written into every PBMParameter that pbmWithParameters makes.
	 */
	private static final int PBM_ITERATIONS = 10000;

	/**
	 * Source of transactionIDs, nonces, PBM salts and R.
	 */
	private final SecureRandom random = new SecureRandom();

	/**
	 * setVIDInfo sets or clears this together with vidCaCert, assigning the certificate first, so
	 * vid is non-null only when vidCaCert is too.
	 */
	private String vid = null;
	private X509CertificateHolder vidCaCert = null;

	/**
	 * Results of the last successful issueCert or updateCert. They are null before one, after
	 * release, and after a call that failed. The private keys are the Pkcs5-encrypted blobs, not
	 * plain PKCS#8.
	 */
	private byte [] signCert = null;
	private byte [] signPri = null;
	private byte [] kmCert = null;
	private byte [] kmPri = null;

	/** One request/answer exchange's identifiers: transactionID and the CA's last nonce. */
	private static final class Exchange
	{
		/**
		 * Fixed for both messages of one call, so the CA can tie the certConf to its request.
		 */
		final byte [] transactionId;
		/**
		 * Null until the first answer arrives; send overwrites it with each answer's senderNonce.
		 */
		byte [] theirNonce;

		Exchange(byte [] transactionId)
		{
			this.transactionId = transactionId;
		}
	}

	/**
	 * Clears any earlier VID first, so a null vid or a failing read leaves no VID set. The file
	 * must hold one DER certificate: its public key encrypts the VID, and its subject becomes the
	 * ir recipient.
	 */
	public void setVIDInfo(String vid, String caCertPath) throws Exception
	{
		this.vid = null;
		this.vidCaCert = null;
		if (vid == null)
			return;
		byte [] der;
		try (InputStream in = new FileInputStream(caCertPath))
		{
			der = readAll(in);
		}
		this.vidCaCert = new X509CertificateHolder(der);
		this.vid = vid;
	}

	public void issueCert(CA ca, String unSignedData, int saveType, byte [] password, String reqInfo, String authCode) throws Exception
	{
		// Clearing first means that a call which throws leaves the getters returning null instead
		// of an earlier result.
		clearResults();
		// The authorization code is the PBM secret for both the per-request public-key MAC and the
		// message protection, so the CA must hold the same code.
		char [] secret = authCode.toCharArray();
		// Index 0 is the signing key and 1 the key-management key. The index doubles as certReqId,
		// which takeCerts uses to put the certificates back in the same order.
		KeyPair [] keys = { generateRsa(), generateRsa() };
		// R is made only when a VID is set; without one, no randomNum attribute is stored and no
		// VID info is sent.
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
		// One Exchange spans the ir and its certConf: a 16-byte transactionID and, after the first
		// answer, the CA's nonce.
		Exchange x = new Exchange(randomBytes(16));
		// reqInfo goes as senderKID, and unSignedData, when non-null, as freeText.
		ProtectedPKIMessageBuilder b = header(x, NULL_DN, recipient(), unSignedData)
				.setSenderKID(reqInfo.getBytes(StandardCharsets.UTF_8))
				.setBody(PKIBody.TYPE_INIT_REQ, reqs.build());
		InfoTypeAndValue vidInfo = vidInfo(r);
		if (vidInfo != null)
			b.addGeneralInfo(vidInfo);
		// mac builds fresh PBM parameters, so each protected message carries its own salt for the
		// CA to recompute the MAC with.
		GeneralPKIMessage answer = send(ca, b.build(mac(secret)).toASN1Structure(), x);
		// Throws if the answer is an error message or if either certificate was not granted.
		X509CertificateHolder [] certs = takeCerts(CertificateRepMessage.fromPKIBody(answer.getBody()));

		// This header takes the CA's senderNonce, recorded by the send above, as its recipNonce;
		// no freeText goes with the confirmation.
		b = header(x, NULL_DN, recipient(), null).setSenderKID(reqInfo.getBytes(StandardCharsets.UTF_8))
				.setBody(PKIBody.TYPE_CERT_CONFIRM, confirmation(certs));
		// The answer to the certConf is read only to throw on an error body.
		send(ca, b.build(mac(secret)).toASN1Structure(), x);

		// The keys are encrypted and stored only once the confirmation has gone through.
		keep(certs, keys, r, password);
	}

	/**
	 * binSignedData must be a CMS SignedData with exactly one signer, and it must carry that
	 * signer's certificate. That certificate is the one renewed: its subject becomes the sender
	 * and the requested subject, and its issuer the recipient. binKMCert, when given, adds an
	 * OldCertID to the key-management request.
	 */
	public void updateCert(CA ca, String unSignedData, int saveType, byte [] password, byte [] binKMRandom, byte [] binKMCert, byte [] binKMPri, byte [] binSignedData) throws Exception
	{
		clearResults();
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

		// R comes from the first available source: binKMRandom, then the random held in the old
		// key-management key decrypted with the same password, then a fresh one if a VID is set.
		// Otherwise it stays null.
		byte [] r = binKMRandom;
		if (r == null && binKMPri != null)
			r = new Pkcs5().decrypt(binKMPri, password).getRandomForVID();
		if (r == null && this.vid != null)
			r = randomBytes(RANDOM_LEN);

		KeyPair [] keys = { generateRsa(), generateRsa() };
		CertificateReqMessagesBuilder reqs = new CertificateReqMessagesBuilder();
		// olds[1] is null when no key-management certificate was given, and that request then goes
		// without an OldCertID.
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
		// The SignedData is always sent; the VID info follows it only when vidInfo returns one.
		info.add(new InfoTypeAndValue(OID_SIGNED_DATA, sd.toASN1Structure()));
		InfoTypeAndValue vidInfo = vidInfo(r);
		if (vidInfo != null)
			info.add(vidInfo);
		GeneralName recipient = new GeneralName(oldSign.getIssuer());
		// The kur has no protection, so no secret is needed here; sender and recipient come from
		// the old certificate instead of recipient().
		PKIMessage kur = unprotectedKur(x, sender, recipient, unSignedData, info.toArray(new InfoTypeAndValue[0]), reqs.build());
		GeneralPKIMessage answer = send(ca, kur, x);
		X509CertificateHolder [] certs = takeCerts(CertificateRepMessage.fromPKIBody(answer.getBody()));

		// The certConf is signed with the new signing key, and the new signing certificate goes
		// along in extraCerts so the CA can check that signature.
		ProtectedPKIMessageBuilder b = header(x, sender, recipient, null)
				.setBody(PKIBody.TYPE_CERT_CONFIRM, confirmation(certs))
				.addCMPCertificate(certs[0]);
		send(ca, b.build(signer(keys[0])).toASN1Structure(), x);

		keep(certs, keys, r, password);
	}

	/**
	 * Returns the stored array itself, so a caller that changes it changes what later calls see.
	 */
	public byte [] getSignCert()
	{
		return this.signCert;
	}

	public byte [] getSignPri()
	{
		return this.signPri;
	}

	public byte [] getKMCert()
	{
		return this.kmCert;
	}

	public byte [] getKMPri()
	{
		return this.kmPri;
	}

	/**
	 * Besides the results, forgets the VID and the CA certificate, so later requests carry no VID
	 * until setVIDInfo is called again.
	 */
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
		ProtectedPKIMessageBuilder b = new ProtectedPKIMessageBuilder(sender, recipient)
				.setTransactionID(x.transactionId)
				.setSenderNonce(randomBytes(16))
				.setMessageTime(new Date());
		// Skipped for the first message of an exchange, before any answer has given a nonce.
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
		// Both values are needed. In updateCert, R can come from binKMRandom while no VID is set,
		// and then nothing is sent.
		if (this.vid == null || r == null)
			return null;
		// The PrintableString is built with validation on, so an identity number with characters
		// outside that type throws here. R goes as a BIT STRING with no unused bits.
		byte [] plain = new DERSequence(new ASN1Encodable [] {
				new DERPrintableString(this.vid, true), new DERBitString(r) }).getEncoded(ASN1Encoding.DER);
		CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
		// The content key goes by key transport to the CA certificate's public key, and the
		// content is encrypted with AES-128-CBC.
		gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(
				new JcaX509CertificateConverter().setProvider(BC).getCertificate(this.vidCaCert)).setProvider(BC));
		CMSEnvelopedData env = gen.generate(new CMSProcessableByteArray(plain),
				new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider(BC).build());
		return new InfoTypeAndValue(OID_ENC_VID, env.toASN1Structure());
	}

	/** A kur goes without PKIMessage protection: the CA checks the SignedData in its generalInfo. */
	private PKIMessage unprotectedKur(Exchange x, GeneralName sender, GeneralName recipient, String freeText, InfoTypeAndValue [] info, CertificateReqMessages reqs)
	{
		// Built with PKIHeaderBuilder, so the message has no protectionAlg and no protection. As
		// the first message of its exchange, it has no recipNonce.
		PKIHeaderBuilder hb = new PKIHeaderBuilder(PKIHeader.CMP_2000, sender, recipient)
				.setTransactionID(x.transactionId)
				.setSenderNonce(randomBytes(16))
				.setMessageTime(new ASN1GeneralizedTime(new Date()))
				.setGeneralInfo(info);
		if (freeText != null)
			hb.setFreeText(new PKIFreeText(freeText));
		return new PKIMessage(hb.build(), new PKIBody(PKIBody.TYPE_KEY_UPDATE_REQ, reqs.toASN1Structure()));
	}

	private static CertificateConfirmationContent confirmation(X509CertificateHolder [] certs) throws Exception
	{
		CertificateConfirmationContentBuilder cb = new CertificateConfirmationContentBuilder();
		// The array index is used as certReqId, matching the ids the requests were built with.
		for (int i = 0; i < certs.length; i++)
			cb.addAcceptedCertificate(certs[i], BigInteger.valueOf(i));
		return cb.build(new JcaDigestCalculatorProviderBuilder().setProvider(BC).build());
	}

	/** Both certificates by certReqId; a CertResponse that is not granted throws with the CA's status. */
	private static X509CertificateHolder [] takeCerts(CertificateRepMessage rep) throws Exception
	{
		// Slot 0 gets certReqId 0 (signing) and slot 1 gets certReqId 1 (key management). A slot
		// stays null if the answer has no response for it.
		X509CertificateHolder [] certs = new X509CertificateHolder[2];
		for (CertificateResponse resp : rep.getResponses())
		{
			CertResponse cr = resp.toASN1Structure();
			PKIStatusInfo status = cr.getStatus();
			int value = status.getStatus().intValue();
			// Only GRANTED and GRANTED_WITH_MODS pass. Any other status throws at once, and later
			// responses are not read.
			if (value != PKIStatus.GRANTED && value != PKIStatus.GRANTED_WITH_MODS)
				throw new Exception("CMP: the CA refused the request: " + describe(status));
			// intValueExact throws ArithmeticException for an id too large for an int, instead of
			// truncating it.
			int id = cr.getCertReqId().intValueExact();
			certs[id] = new X509CertificateHolder(resp.getCertificate().getX509v3PKCert().getEncoded());
		}
		return certs;
	}

	/** Encrypts both keys (with R as randomNum) under the password and keeps them with the certificates. */
	private void keep(X509CertificateHolder [] certs, KeyPair [] keys, byte [] r, byte [] password) throws Exception
	{
		// Both encrypted keys are built before any field is set, so a failure in the second
		// encryption leaves all four results null.
		byte [][] pris = new byte[2][];
		for (int i = 0; i < 2; i++)
		{
			// Reparsing the encoded key lets it be rebuilt below with an attribute set added.
			PrivateKeyInfo info = PrivateKeyInfo.getInstance(keys[i].getPrivate().getEncoded());
			ASN1Set attrs = null;
			if (r != null)
				attrs = new DERSet(new Attribute(OID_RANDOM_NUM, new DERSet(new DERBitString(r))));
			byte [] pkcs8 = new PrivateKeyInfo(info.getPrivateKeyAlgorithm(), info.parsePrivateKey(), attrs).getEncoded(ASN1Encoding.DER);
			// The labels match generateRsa, which makes 2048-bit RSA keys.
			pris[i] = new Pkcs5().encrypt(new PrivateKey("RSA", "2048", pkcs8), password, "SEED");
		}
		this.signCert = certs[0].getEncoded();
		this.kmCert = certs[1].getEncoded();
		this.signPri = pris[0];
		this.kmPri = pris[1];
	}

	////////////////////////////////////////////////////////////////////////////////////
	// transport
	////////////////////////////////////////////////////////////////////////////////////

	/** Posts the message and gives the answer; the CA's error message throws. */
	private GeneralPKIMessage send(CA ca, PKIMessage msg, Exchange x) throws Exception
	{
		// Posts the DER, parses the reply, throws on an error body, and then records the CA's
		// nonce for the next header.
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
		// Saved so that the next header built for this exchange echoes it as recipNonce.
		x.theirNonce = answer.getHeader().getSenderNonce().getOctets();
		return answer;
	}

	private static byte [] post(CA ca, byte [] body) throws IOException
	{
		// Plain HTTP to the CA's host and port, path "/".
		HttpURLConnection c = (HttpURLConnection)new URL("http", ca.getHost(), ca.getPort(), "/").openConnection();
		try
		{
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setUseCaches(false);
			// Waits up to 15 seconds to connect and up to 60 seconds for the answer.
			c.setConnectTimeout(15000);
			c.setReadTimeout(60000);
			c.setRequestProperty("Content-Type", "application/pkixcmp");
			// Sends a Content-Length header instead of using chunked encoding.
			c.setFixedLengthStreamingMode(body.length);
			try (OutputStream os = c.getOutputStream())
			{
				os.write(body);
			}
			// HttpURLConnection throws IOException here on an HTTP error status, so such a status
			// surfaces as an IOException, not as a CMP error.
			try (InputStream in = c.getInputStream())
			{
				return readAll(in);
			}
		}
		finally
		{
			c.disconnect();
		}
	}

	/**
	 * Builds text such as "status 2, failInfo 0x4: first text; second text". The failInfo part
	 * appears only when present; the first status string follows ": " and the others follow "; ".
	 */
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

	/** A PBM builder to make MACs with: fresh salt, SHA-256 as OWF, PBM_ITERATIONS, HMAC-SHA256. */
	private PKMACBuilder pbmWithParameters()
	{
		// Each call draws a fresh 16-byte salt. The parameters travel in the message, so the CA
		// can derive the same key from its copy of the secret.
		PBMParameter params = new PBMParameter(randomBytes(16), new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), PBM_ITERATIONS,
				new AlgorithmIdentifier(PKCSObjectIdentifiers.id_hmacWithSHA256, DERNull.INSTANCE));
		return new PKMACBuilder(new JcePKMACValuesCalculator().setProvider(BC)).setParameters(params);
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

	/**
	 * Reads to the end of the stream in 4096-byte chunks.
	 */
	private static byte [] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte [] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1)
			bos.write(buf, 0, n);
		return bos.toByteArray();
	}

	private void clearResults()
	{
		this.signCert = null;
		this.signPri = null;
		this.kmCert = null;
		this.kmPri = null;
	}
}
