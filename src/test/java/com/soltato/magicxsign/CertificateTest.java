/*
 * Tests MagicXSign on certificates built with TestCerts. One test reads all nineteen
 * CERT_GetAttribute types and the subject key ID from a user certificate with AIA, policy, CRL
 * distribution point and VID extensions. Others cover decrypting an encrypted private key and how
 * MEDIA_WriteCertAndPriKey files certificates by issuer. The last checks VID against a key that
 * holds its random.
 */
package com.soltato.magicxsign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DisplayText;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.text.SimpleDateFormat;
import java.util.Date;


@RunWith(RobolectricTestRunner.class)
public class CertificateTest
{
	private static final String CA_DN = "cn=yessignCA Class 2,ou=AccreditedCA,o=yessign,c=kr";
	private static final String USER_DN = "cn=홍길동()0012345,ou=personal4IB,ou=yessign,o=yessign,c=kr";
	private static final String CRL = "ldap://ds.yessign.or.kr:389/ou=dp5p1,ou=AccreditedCA,o=yessign,c=kr";

	@Test
	public void everyAttributeOfAKoreanCertificate() throws Exception
	{
		KeyPair ca = TestCerts.keyPair();
		KeyPair user = TestCerts.keyPair();
		// Truncated to whole seconds, since certificate times carry no milliseconds, so the
		// formatted notBefore and notAfter match exactly.
		Date from = new Date(System.currentTimeMillis() / 1000 * 1000 - TestCerts.DAY);
		Date to = new Date(from.getTime() + 365 * TestCerts.DAY);
		AuthorityInformationAccess aia = new AuthorityInformationAccess(new AccessDescription[] {
				new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, "http://ocsp.yessign.org:4612")) });
		PolicyInformation policy = new PolicyInformation(new ASN1ObjectIdentifier("1.2.410.200005.1.1.4"), new DERSequence(new PolicyQualifierInfo[] {
				new PolicyQualifierInfo("http://www.yessign.or.kr/cps.htm"),
				new PolicyQualifierInfo(PolicyQualifierId.id_qt_unotice, new UserNotice(null, new DisplayText(DisplayText.CONTENT_TYPE_UTF8STRING, "이 인증서는 공인인증서입니다"))) }));
		CRLDistPoint crldp = new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(new DistributionPointName(
				new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, CRL))), null, null) });
		// type 12 must render this key usage as "digitalSignature, nonRepudiation".
		byte [] der = TestCerts.cert(USER_DN, user, CA_DN, ca, KeyUsage.digitalSignature | KeyUsage.nonRepudiation, from, to,
				new Extension(Extension.authorityInfoAccess, false, aia.getEncoded()),
				new Extension(Extension.certificatePolicies, false, new CertificatePolicies(policy).getEncoded()),
				new Extension(Extension.cRLDistributionPoints, false, crldp.getEncoded()),
				TestCerts.vidSan("홍길동", "8001011234567", new byte[20]));
		X509CertificateHolder holder = new X509CertificateHolder(der);
		JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
		String ski = Hex.toHexString(utils.createSubjectKeyIdentifier(user.getPublic()).getKeyIdentifier()).toUpperCase();
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		MagicXSign sign = TestCerts.init(0);
		// expected[type - 1] is the text for each attribute type. For example, type 10 is the
		// identifier computed from the CA's key and type 11 the one computed from the user's key.
		String [] expected = {
				"V3",
				Hex.toHexString(holder.getSerialNumber().toByteArray()).toUpperCase(),
				CA_DN,
				fmt.format(from),
				fmt.format(to),
				USER_DN,
				"RSA(2048)",
				Hex.toHexString(holder.getSubjectPublicKeyInfo().getPublicKeyData().getBytes()).toUpperCase(),
				"ocsp=http://ocsp.yessign.org:4612",
				Hex.toHexString(utils.createSubjectKeyIdentifier(ca.getPublic()).getKeyIdentifier()).toUpperCase(),
				ski,
				"digitalSignature, nonRepudiation",
				"1.2.410.200005.1.1.4",
				"1.2.410.200005.1.1.4(CPS=http://www.yessign.or.kr/cps.htm; UserNotice=이 인증서는 공인인증서입니다)",
				"realName=홍길동",
				CRL,
				"홍길동",
				"sha256WithRSAEncryption",
				holder.getSerialNumber().toString() };
		// Only type 1 is asked with the third argument set to true.
		for (int type = 1; type <= 19; type++)
			assertEquals("type " + type, expected[type - 1], sign.CERT_GetAttribute(der, type, type == 1));
		// The subject key ID comes back as the bytes of its upper-case hex text, not as the raw
		// identifier.
		assertArrayEquals(ski.getBytes(), sign.CERT_GetSubjectKeyID(der));
	}

	@Test
	public void encryptedKeysRoundTrip() throws Exception
	{
		MagicXSign sign = TestCerts.init(0);
		KeyPair kp = TestCerts.keyPair();
		byte [] pkcs8 = kp.getPrivate().getEncoded();
		byte [] enc = TestCerts.encKey(kp, "pass1234!");
		assertArrayEquals(pkcs8, sign.PRIKEY_Decrypt(enc, "pass1234!"));
		// A wrong password yields null rather than an exception.
		assertNull(sign.PRIKEY_Decrypt(enc, "pass1234?"));
	}

	@Test
	public void writeCertAndPriKeySortsByPkiFamily() throws Exception
	{
		MagicXSign sign = TestCerts.init(0);
		sign.MEDIA_Load(1, 3, 1, 1, null);
		KeyPair ca = TestCerts.keyPair();
		KeyPair user = TestCerts.keyPair();
		byte [] key = TestCerts.encKey(user, "pw");
		// Four issuers with different naming forms. The same user key pair and encrypted key go
		// with each certificate, and key.clone() gives each write its own copy of the key bytes.
		String [] issuers = { CA_DN, "cn=CA131000001,ou=GPKI,o=Government of Korea,c=kr",
				"cn=CA1,ou=MPKI,o=Government of Korea,c=kr", "cn=Soltato CA,o=Soltato,c=kr" };
		for (int i = 0; i < issuers.length; i++)
			assertTrue(sign.MEDIA_WriteCertAndPriKey(TestCerts.cert("cn=user" + i + ",o=Soltato,c=kr", user, issuers[i], ca,
					KeyUsage.digitalSignature | KeyUsage.nonRepudiation), key.clone(), 1));
		// Each of the categories asked for by flags 1, 2 and 4 holds exactly one certificate.
		assertEquals(1, sign.MEDIA_GetCertCount(1));
		assertEquals(1, sign.MEDIA_GetCertCount(2));
		assertEquals(1, sign.MEDIA_GetCertCount(4));
		// MPKI certificates are kept as cert type 2, so they show when loaded with device index 2.
		assertEquals(0, sign.MEDIA_GetCertCount(8));
		sign.MEDIA_Load(1, 2, 1, 1, null);
		assertEquals(1, sign.MEDIA_GetCertCount(8));
	}

	@Test
	public void vidVerifiesTheIdentityNumberWithTheKeysRandom() throws Exception
	{
		MagicXSign sign = TestCerts.init(0);
		KeyPair ca = TestCerts.keyPair();
		KeyPair km = TestCerts.keyPair();
		byte [] random = Hex.decode("a1b2c3d4e5f60718293a4b5c6d7e8f9001122334");
		// The random is embedded in the key-management certificate's VID subject alternative name
		// and also stored in the key below.
		byte [] kmCert = TestCerts.cert(USER_DN, km, CA_DN, ca, KeyUsage.keyEncipherment,
				TestCerts.vidSan("홍길동", "8001011234567", random));
		byte [] kmKey = TestCerts.encKey(TestCerts.pkcs8WithRandom(km, random), "pw");
		// Only the matching identity number verifies; changing its final digit makes the check
		// fail.
		assertTrue(sign.VID_Verify(kmCert, kmKey, "pw", "8001011234567"));
		assertFalse(sign.VID_Verify(kmCert, kmKey, "pw", "8001011234568"));
		assertArrayEquals(random, sign.VID_GetRandom(kmKey, "pw"));
		// A key without a stored random gives null.
		assertNull(sign.VID_GetRandom(TestCerts.encKey(km, "pw"), "pw"));
	}
}
