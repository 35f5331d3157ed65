/*
 * Builds the inputs the other tests feed to MagicXSign. These are an initialized instance,
 * 2048-bit RSA pairs, and X.509 v3 certificates signed with SHA256withRSA by an issuer pair. They
 * also include keys encrypted by MagicXSign itself and the VID pieces: a PKCS#8 carrying R and a
 * subjectAltName carrying the hashed VID. DNs are written most specific first and reversed before
 * encoding, so the same string used as one certificate's issuer and another's subject yields equal
 * names.
 */
package com.soltato.magicxsign;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.OtherName;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Date;

/** Certificates and keys made for the tests with BouncyCastle, Korean-style DNs. */
final class TestCerts
{
	/**
	 * One provider instance is shared by every helper and test and passed explicitly each time.
	 */
	static final BouncyCastleProvider BC = new BouncyCastleProvider();
	/**
	 * A day is 86,400,000 milliseconds.
	 */
	static final long DAY = 24L * 3600 * 1000;

	private TestCerts()
	{
	}

	static MagicXSign init(int exLevel) throws Exception
	{
		MagicXSign sign = new MagicXSign();
		// Robolectric's application serves as the context, and the level decides between throwing
		// and returning null.
		sign.Init(RuntimeEnvironment.getApplication(), exLevel);
		return sign;
	}

	static KeyPair keyPair() throws Exception
	{
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", BC);
		kpg.initialize(2048);
		return kpg.generateKeyPair();
	}

	/** "cn=Hong,ou=RA,o=yessign,c=kr" (most specific first) to a name encoded c, o, ou, cn. */
	static X500Name name(String dn)
	{
		RDN [] rdns = new X500Name(BCStyle.INSTANCE, dn).getRDNs();
		RDN [] reversed = new RDN[rdns.length];
		// Index i takes the RDN mirrored from the end, so i=0 gets the last one, c.
		for (int i = 0; i < rdns.length; i++)
			reversed[i] = rdns[rdns.length - 1 - i];
		return new X500Name(reversed);
	}

	/** A certificate valid from yesterday for a year; a CA when keyUsage holds keyCertSign. */
	static byte [] cert(String subjectDn, KeyPair subject, String issuerDn, KeyPair issuer, int keyUsage, Extension... extra) throws Exception
	{
		long now = System.currentTimeMillis();
		// The window starts a day back so the certificate is already valid when a test checks it,
		// and ends 365 days ahead.
		return cert(subjectDn, subject, issuerDn, issuer, keyUsage, new Date(now - DAY), new Date(now + 365 * DAY), extra);
	}

	static byte [] cert(String subjectDn, KeyPair subject, String issuerDn, KeyPair issuer, int keyUsage, Date notBefore, Date notAfter, Extension... extra) throws Exception
	{
		JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
		// A 64-bit random serial means two certificates with the same names still differ.
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name(issuerDn), new BigInteger(64, new SecureRandom()),
				notBefore, notAfter, name(subjectDn), subject.getPublic());
		// The subject and authority key identifiers tie a certificate to its issuer's key; a
		// self-signed root passes the same pair for both.
		b.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(subject.getPublic()));
		b.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(issuer.getPublic()));
		// A usage of zero leaves the keyUsage extension out entirely.
		if (keyUsage != 0)
			b.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
		// Any usage that includes keyCertSign also marks the certificate a CA through critical
		// basicConstraints.
		if ((keyUsage & KeyUsage.keyCertSign) != 0)
			b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		for (Extension e : extra)
			b.addExtension(e);
		// The issuer's private key signs it, so passing the subject's own pair as issuer gives a
		// self-signed certificate.
		return b.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC).build(issuer.getPrivate())).getEncoded();
	}

	/** The key's PKCS#8, encrypted by MagicXSign.EncPrivateKey. */
	static byte [] encKey(KeyPair kp, String password) throws Exception
	{
		return encKey(kp.getPrivate().getEncoded(), password);
	}

	static byte [] encKey(byte [] pkcs8, String password) throws Exception
	{
		// A fresh, uninitialized MagicXSign is used only to encrypt, and it receives a copy of the
		// PKCS#8 bytes.
		return new MagicXSign().EncPrivateKey(pkcs8.clone(), password.getBytes());
	}

	/** The key's PKCS#8 with the VID random R as its randomNum attribute. */
	static byte [] pkcs8WithRandom(KeyPair kp, byte [] random) throws Exception
	{
		PrivateKeyInfo info = PrivateKeyInfo.getInstance(kp.getPrivate().getEncoded());
		// R becomes a BIT STRING under the attribute OID, wrapped in a one-element SET.
		Attribute attr = new Attribute(new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.3"), new DERSet(new DERBitString(random)));
		// The rebuilt PrivateKeyInfo keeps the algorithm and key and adds the attribute set.
		return new PrivateKeyInfo(info.getPrivateKeyAlgorithm(), info.parsePrivateKey(), ASN1Set.getInstance(new DERSet(attr))).getEncoded();
	}

	/** SubjectAltName with the identifyData otherName: virtualID = SHA256(SHA256(DER(idn, R))). */
	static Extension vidSan(String realName, String idn, byte [] random) throws Exception
	{
		// This is the DER SEQUENCE of identity number and R, the same bytes CmsTest expects to
		// find inside the envelope.
		byte [] vidInput = new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] {
				new DERPrintableString(idn), new DERBitString(random) }).getEncoded();
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		// The digest is taken twice, so the inner SHA-256 output is hashed again.
		byte [] virtualId = md.digest(md.digest(vidInput));
		ASN1EncodableVector vidInfo = new ASN1EncodableVector();
		vidInfo.add(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256));
		vidInfo.add(new DEROctetString(virtualId));
		DERSequence userInfo = new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] {
				new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.1"), new DERSequence(vidInfo) });
		// identifyData is the real name followed by a SEQUENCE holding userInfo, which pairs an
		// OID with the hash algorithm and the VID.
		DERSequence identifyData = new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] {
				new DERUTF8String(realName), new DERSequence(userInfo) });
		GeneralName other = new GeneralName(GeneralName.otherName,
				new OtherName(new ASN1ObjectIdentifier("1.2.410.200004.10.1.1"), identifyData));
		// The otherName goes into a non-critical subjectAltName.
		return new Extension(Extension.subjectAlternativeName, false, new GeneralNames(other).getEncoded());
	}
}
