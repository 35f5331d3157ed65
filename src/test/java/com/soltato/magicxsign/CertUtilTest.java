package com.soltato.magicxsign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;

@RunWith(RobolectricTestRunner.class)
public class CertUtilTest
{
	@Test
	public void serialPublicKeyAndKeyId() throws Exception
	{
		KeyPair kp = TestCerts.keyPair();
		byte [] der = TestCerts.cert("cn=Hong,ou=RA,o=yessign,c=kr", kp, "cn=CA,o=yessign,c=kr", kp, KeyUsage.digitalSignature);
		Certificate c = Certificate.getInstance(der);
		MagicXSign sign = TestCerts.init(0);

		String serial = sign.CERT_GetAttribute(der, 2, true);
		assertEquals(serial.toUpperCase(), serial);
		assertEquals(c.getSerialNumber().getValue(), new BigInteger(serial, 16));
		String modulus = Hex.toHexString(((RSAPublicKey) kp.getPublic()).getModulus().toByteArray()).toUpperCase();
		assertTrue(sign.CERT_GetAttribute(der, 8, false).contains(modulus));

		// The BIT STRING's content octets: the unused-bits byte (0), then the RSAPublicKey.
		byte [] key = c.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
		byte [] content = new byte[key.length + 1];
		System.arraycopy(key, 0, content, 1, key.length);
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(content), sign.CERT_GetKeyID(der));
	}
}
