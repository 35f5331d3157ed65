/*
 * Exercises CMS through MagicXSign with a certificate and its encrypted key written to store 1 by
 * store(). The tests cover one-shot and split signing, enveloping followed by decryption, and the
 * VID envelope made for a widget certificate. Every certificate comes from two RSA pairs, one for
 * the CA and one for the user. Tampering, a wrong key and a wrong identity number must each give
 * null.
 */
package com.soltato.magicxsign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** CMS signing, verifying, enveloping and the VID envelope, through MagicXSign with certificates in the DB. */
@RunWith(RobolectricTestRunner.class)
public class CmsTest
{
	private static final String CA = "cn=yessignCA,o=yessign,c=kr";
	private static final String USER = "cn=Hong,ou=RA,o=yessign,c=kr";
	private static final byte [] MSG = "transfer 1000 won".getBytes();

	private final KeyPair caKp;
	private final KeyPair userKp;

	/**
	 * JUnit builds a fresh instance for each test, so every test gets its own 2048-bit CA and user
	 * pairs.
	 */
	public CmsTest() throws Exception
	{
		caKp = TestCerts.keyPair();
		userKp = TestCerts.keyPair();
	}

	/** MagicXSign with the DB loaded (user certificates, deviceIdx 3) and one certificate stored. */
	private static MagicXSign store(byte [] cert, byte [] encKey) throws Exception
	{
		// Exception level 0 makes failures come back as null or false rather than as exceptions.
		MagicXSign sign = TestCerts.init(0);
		sign.MEDIA_Load(1, 3, 1, 1, null);
		assertEquals(true, sign.MEDIA_WriteCertAndPriKey(cert, encKey, 1));
		return sign;
	}

	private byte [] signCert() throws Exception
	{
		// This is a signing certificate for USER issued by CA, with digital signature and
		// non-repudiation usage.
		return TestCerts.cert(USER, userKp, CA, caKp, KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
	}

	@Test
	public void signThenVerify() throws Exception
	{
		MagicXSign sign = store(signCert(), TestCerts.encKey(userKp, "pw"));
		byte [] signed = sign.CMS_SignData(1, 0, 0, "pw", MSG);
		assertArrayEquals(MSG, sign.CMS_VerifyData(0, signed));

		// The message is found inside the encoded SignedData, which shows the content is attached.
		int at = indexOf(signed, MSG);
		// Flipping the low bit of one content byte must make verification return null instead of
		// the content.
		signed[at] ^= 1;
		assertNull(sign.CMS_VerifyData(0, signed));
	}

	@Test
	public void splitFlowVerifies() throws Exception
	{
		byte [] cert = signCert();
		byte [] encKey = TestCerts.encKey(userKp, "pw");
		MagicXSign sign = store(cert, encKey);
		// In the split flow, Init takes the certificate and content and GetTBSData gives the bytes
		// to sign. CRYPTO_SignData signs them outside CMS, and Compose wraps that raw signature
		// into a SignedData.
		sign.CMS_Sign_Init(cert, 0, MSG);
		assertEquals("SHA256", sign.CMS_Sign_GetHashAlgo());
		byte [] tbs = sign.CMS_Sign_GetTBSData(null);
		byte [] signed = sign.CMS_Sign_Compose(sign.CRYPTO_SignData(cert, encKey, "pw", tbs));
		assertArrayEquals(MSG, sign.CMS_VerifyData(0, signed));
	}

	@Test
	public void encryptThenDecrypt() throws Exception
	{
		byte [] km = TestCerts.cert(USER, userKp, CA, caKp, KeyUsage.keyEncipherment);
		MagicXSign sign = store(km, TestCerts.encKey(userKp, "pw"));
		byte [] env = sign.CMS_EncryptData(0, null, km, MSG);
		assertArrayEquals(MSG, sign.CMS_DecryptData(km, TestCerts.encKey(userKp, "pw"), "pw", env));
		// the content key is kept for CRYPTO_Decrypt
		byte [] content = EnvelopedData.getInstance(ContentInfo.getInstance(env).getContent())
				.getEncryptedContentInfo().getEncryptedContent().getOctets();
		// The octets are pulled straight from the EnvelopedData with no CMS wrapping, so this
		// checks the retained symmetric state on its own.
		assertArrayEquals(MSG, sign.CRYPTO_Decrypt(content));
		// wrong key
		assertNull(sign.CMS_DecryptData(km, TestCerts.encKey(caKp, "pw"), "pw", env));
	}

	@Test
	public void envelopedVid() throws Exception
	{
		String idn = "8001011234567";
		byte [] random = new byte[20];
		// The 20 bytes of 0x5a (R) go both into the hashed VID in the subjectAltName and into the
		// key's randomNum attribute.
		Arrays.fill(random, (byte)0x5a);
		byte [] km = TestCerts.cert(USER, userKp, CA, caKp, KeyUsage.keyEncipherment, TestCerts.vidSan("Hong", idn, random));
		MagicXSign sign = store(km, TestCerts.encKey(TestCerts.pkcs8WithRandom(userKp, random), "pw"));
		KeyPair widgetKp = TestCerts.keyPair();
		byte [] widget = TestCerts.cert("cn=widget,o=yessign,c=kr", widgetKp, CA, caKp, KeyUsage.keyEncipherment);

		// The output checked below starts with a 256-byte RSA/PKCS#1 block holding the session key
		// under the widget's 2048-bit key. The rest is SEED-CBC with a zero IV over DER(idn, R).
		byte [] out = sign.CMS_SF_makeEnvelopedVID(widget, idn, "pw", 0);
		assertNotNull(out);
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", TestCerts.BC);
		rsa.init(Cipher.DECRYPT_MODE, widgetKp.getPrivate());
		byte [] sessionKey = rsa.doFinal(Arrays.copyOf(out, 256));
		Cipher seed = Cipher.getInstance("SEED/CBC/PKCS5Padding", TestCerts.BC);
		seed.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sessionKey, "SEED"), new IvParameterSpec(new byte[16]));
		byte [] plain = seed.doFinal(Arrays.copyOfRange(out, 256, out.length));
		byte [] expected = new DERSequence(new ASN1Encodable[] { new DERPrintableString(idn), new DERBitString(random) }).getEncoded();
		assertArrayEquals(expected, plain);

		// An identity number differing in its last digit does not match the VID, so no envelope is
		// made.
		assertNull(sign.CMS_SF_makeEnvelopedVID(widget, "8001011234568", "pw", 0));
	}

	private static int indexOf(byte [] hay, byte [] needle)
	{
		// Each window is copied and compared. The bound keeps windows in range: for a 17-byte
		// needle in a 500-byte hay, offsets 0 to 483 are tried and the first match is returned.
		for (int i = 0; i + needle.length <= hay.length; i++)
			if (Arrays.equals(Arrays.copyOfRange(hay, i, i + needle.length), needle))
				return i;
		// Reaching the end without a match fails the test instead of returning an index.
		throw new AssertionError("message not found in the SignedData");
	}
}
