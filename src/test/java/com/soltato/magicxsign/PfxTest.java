/*
 * Round-trips one certificate and key through PFX export and import under flags 0 and 2. The flag
 * read back from CertPFX is checked as well as the bytes. An import with a wrong password gives an
 * empty list rather than an exception.
 */
package com.soltato.magicxsign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;

@RunWith(RobolectricTestRunner.class)
public class PfxTest
{
	@Test
	public void exportThenImportGivesThePairBackInEachMode() throws Exception
	{
		MagicXSign sign = TestCerts.init(0);
		KeyPair kp = TestCerts.keyPair();
		byte [] cert = TestCerts.cert("cn=Hong,ou=RA,o=yessign,c=kr", kp, "cn=CA,o=yessign,c=kr", TestCerts.keyPair(), KeyUsage.digitalSignature);
		byte [] encKey = TestCerts.encKey(kp, "pw1234!");

		// flag 0: the key goes in decrypted and comes back decrypted
		byte [] pfx = sign.PFX_Export(cert, encKey, "pw1234!".getBytes(), 0);
		// Import returns a list, and its first element is cast to the pair.
		MagicXSign.CertPFX pair = (MagicXSign.CertPFX) sign.PFX_Import(pfx, "pw1234!".getBytes()).get(0);
		assertEquals(0, pair.getFlag());
		assertArrayEquals(cert, pair.getCert());
		assertArrayEquals(kp.getPrivate().getEncoded(), pair.getKey());

		// flag 2: the encrypted key goes in and comes back as it stands
		pfx = sign.PFX_Export(cert, encKey, "pw1234!".getBytes(), 2);
		pair = (MagicXSign.CertPFX) sign.PFX_Import(pfx, "pw1234!".getBytes()).get(0);
		assertEquals(2, pair.getFlag());
		assertArrayEquals(cert, pair.getCert());
		assertArrayEquals(encKey, pair.getKey());

		// The file from the flag 2 export is reused for the wrong-password case.
		assertTrue(sign.PFX_Import(pfx, "wrong".getBytes()).isEmpty());
	}
}
