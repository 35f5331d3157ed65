/*
 * Checks that attribute type 8 is the upper-case hex of the subject public key's bits, and that
 * CERT_GetKeyID is the SHA-1 digest of those same bits. The certificate used is signed with its
 * own key.
 */
package com.soltato.magicxsign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class CertUtilTest
{
	@Test
	public void publicKeyAndKeyId() throws Exception
	{
		KeyPair kp = TestCerts.keyPair();
		byte [] der = TestCerts.cert("cn=Hong,ou=RA,o=yessign,c=kr", kp, "cn=CA,o=yessign,c=kr", kp, KeyUsage.digitalSignature);
		Certificate c = Certificate.getInstance(der);
		MagicXSign sign = TestCerts.init(0);

		// getBytes gives the key bits without the BIT STRING's unused-bits byte.
		byte [] key = c.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
		assertEquals(Hex.toHexString(key).toUpperCase(), sign.CERT_GetAttribute(der, 8, true));
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(key), sign.CERT_GetKeyID(der));
	}
}
