/*
 * Tests the file-system store under a temporary root. It checks where certificates and keys land
 * for each PKI family, and how reload, read, password change and delete act on those files. It
 * also checks how the DB and disk stores combine when both are loaded. In these tests the first
 * MEDIA_Load argument picks families as bits: 1, 2, 4 and 8 reach the NPKI, GPKI, PPKI and MPKI
 * folders. The last argument of a write picks store 1 or 2, and tests call MEDIA_ReLoad after
 * writing before reading back.
 */
package com.soltato.magicxsign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DiskStoreTest
{
	private static final String YESSIGN_CA = "cn=yessignCA Class 2,ou=AccreditedCA,o=yessign,c=kr";
	private static final String USER_DN = "cn=Hong,ou=personal4IB,o=yessign,c=kr";

	/**
	 * Each test gets a fresh folder that is deleted afterwards, so every store starts empty.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void npkiUserCertLivesOnDisk() throws Exception
	{
		String root = tmp.getRoot().getPath();
		KeyPair ca = TestCerts.keyPair(), user = TestCerts.keyPair();
		byte [] cert = TestCerts.cert(USER_DN, user, YESSIGN_CA, ca, KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
		byte [] key = TestCerts.encKey(user, "old-pass");
		MagicXSign sign = TestCerts.init(0);
		sign.MEDIA_Load(1, 3, 1, 2, root);
		// Writing to store 2 places the files under NPKI, then the issuer's organization, then
		// user and the subject DN, as the path below shows.
		assertTrue(sign.MEDIA_WriteCertAndPriKey(cert, key, 2));
		sign.MEDIA_ReLoad();
		assertEquals(1, sign.MEDIA_GetCertCount());
		assertArrayEquals(cert, sign.MEDIA_ReadCert(0, 1, null));
		assertArrayEquals(key, sign.MEDIA_ReadPriKey(0, 1));
		String dir = root + "/NPKI/yessign/user/" + USER_DN;
		// The path array has four slots, signing certificate and key first; the last two stay null
		// when no second pair is stored.
		assertArrayEquals(new String [] { dir + "/signCert.der", dir + "/signPri.key", null, null }, sign.MEDIA_ReadCertFilePath(0));
		assertArrayEquals("hello".getBytes(), sign.CMS_VerifyData(0, sign.CMS_SignData(0, 0, "old-pass", "hello".getBytes())));

		// The key file is rewritten under the new password: its bytes change, yet it decrypts to
		// the same PKCS#8.
		assertTrue(sign.MEDIA_ChangePassword(0, "old-pass", "new-pass"));
		byte [] newKey = sign.MEDIA_ReadPriKey(0, 1);
		assertFalse(Arrays.equals(key, newKey));
		assertArrayEquals(user.getPrivate().getEncoded(), sign.PRIKEY_Decrypt(newKey, "new-pass"));

		assertTrue(sign.MEDIA_DeleteCertificate(0));
		// Delete removes the whole subject directory, not just the two files.
		assertFalse(new File(dir).exists());
		assertEquals(0, sign.MEDIA_GetCertCount());
		sign.MEDIA_ReLoad();
		// The count stays 0 after a reload, so nothing is left on disk to be found again.
		assertEquals(0, sign.MEDIA_GetCertCount());
	}

	@Test
	public void gpkiAndMpkiLayouts() throws Exception
	{
		String root = tmp.getRoot().getPath();
		KeyPair ca = TestCerts.keyPair(), user = TestCerts.keyPair();
		byte [] key = TestCerts.encKey(user, "pass");
		String gca = "cn=CA131000001,ou=GPKI,o=Government of Korea,c=kr";
		byte [] caCert = TestCerts.cert(gca, ca, "cn=GPKIRootCA1,ou=GPKI,o=Government of Korea,c=kr", ca,
				KeyUsage.digitalSignature | KeyUsage.keyCertSign | KeyUsage.cRLSign);
		byte [] gpki = TestCerts.cert("cn=Kim,ou=people,o=Government of Korea,c=kr", user, gca, ca, KeyUsage.digitalSignature);
		MagicXSign sign = TestCerts.init(0);
		sign.MEDIA_Load(2, 3, 1, 2, root);
		assertTrue(sign.MEDIA_WriteCertAndPriKey(caCert, key, 2));
		assertTrue(sign.MEDIA_WriteCertAndPriKey(gpki, key, 2));
		// A CA's CN files it with the CA certificates (class1), a user's with the users (class2).
		assertTrue(new File(root + "/GPKI/certificate/class1/CA131000001_sig.cer").isFile());
		sign.MEDIA_ReLoad();
		// Two pairs were written, but the class1 file is not listed by this load, so one entry
		// remains.
		assertEquals(1, sign.MEDIA_GetCertCount());
		String dir = root + "/GPKI/certificate/class2/";
		assertArrayEquals(new String [] { dir + "Kim_sig.cer", dir + "Kim_sig.key", null, null }, sign.MEDIA_ReadCertFilePath(0));
		assertArrayEquals(gpki, sign.MEDIA_ReadCert(0, 1, null));

		byte [] mpki = TestCerts.cert("cn=Lee,ou=people,o=Government of Korea,c=kr", user, "cn=CA1,ou=MPKI,o=Government of Korea,c=kr", ca, KeyUsage.digitalSignature);
		// A new MEDIA_Load replaces the GPKI view, so index 0 is now the MPKI entry.
		sign.MEDIA_Load(8, 2, 1, 2, root);
		assertTrue(sign.MEDIA_WriteCertAndPriKey(mpki, key, 2));
		sign.MEDIA_ReLoad();
		dir = root + "/MPKI/org/";
		assertArrayEquals(new String [] { dir + "Lee_sig.cer", dir + "Lee_sig.key", null, null }, sign.MEDIA_ReadCertFilePath(0));
		assertArrayEquals(key, sign.MEDIA_ReadPriKey(0, 1));
		// UnLoad clears the list, so the count drops to 0.
		sign.MEDIA_UnLoad();
		assertEquals(0, sign.MEDIA_GetCertCount());

		// An MPKI root is filed in "org" too, and read from there.
		String mnd = "cn=MNDRootCA,ou=MPKI,o=Ministry of National Defense,c=kr";
		// Subject and issuer share one DN and one key pair, so the root is self-signed.
		byte [] mndRoot = TestCerts.cert(mnd, ca, mnd, ca, KeyUsage.keyCertSign | KeyUsage.cRLSign);
		sign.MEDIA_Load(8, 1, 2, 2, root);
		assertTrue(sign.MEDIA_WriteCertAndPriKey(mndRoot, key, 2));
		sign.MEDIA_ReLoad();
		// The read uses 2, the number passed as the third MEDIA_Load argument for this load.
		assertArrayEquals(mndRoot, sign.MEDIA_ReadCert(0, 2, null));
	}

	@Test
	public void rootsOfNpkiAndPpkiLoadTogether() throws Exception
	{
		String root = tmp.getRoot().getPath();
		// The same DER is written to both folders.
		byte [] der = TestCerts.cert(YESSIGN_CA, TestCerts.keyPair(), YESSIGN_CA, TestCerts.keyPair(), KeyUsage.keyCertSign);
		for (String dir : new String [] { "/NPKI/KISA", "/PPKI/rootCA" })
		{
			new File(root + dir).mkdirs();
			Files.write(new File(root + dir + "/root.der").toPath(), der);
		}
		MagicXSign sign = TestCerts.init(0);
		// Flags 1|4, that is 5, load the NPKI and PPKI root folders together. The duplicate file
		// still counts twice.
		sign.MEDIA_Load(1 | 4, 1, 1, 2, root);
		assertEquals(2, sign.MEDIA_GetCertCount());
	}

	@Test
	public void deletingFromASharedFolderKeepsTheOtherCertificates() throws Exception
	{
		String root = tmp.getRoot().getPath();
		KeyPair ca = TestCerts.keyPair(), user = TestCerts.keyPair();
		byte [] key = TestCerts.encKey(user, "pass");
		MagicXSign sign = TestCerts.init(0);
		// GPKI loaded beside NPKI; "Kim" is a part of "Kim2".
		sign.MEDIA_Load(1 | 2, 3, 1, 2, root);
		// Both users share class2 with key file names built from the CN, so deleting Kim must not
		// touch Kim2.
		for (String cn : new String [] { "Kim", "Kim2" })
			assertTrue(sign.MEDIA_WriteCertAndPriKey(TestCerts.cert("cn=" + cn + ",ou=people,o=Government of Korea,c=kr", user,
					"cn=CA131000001,ou=GPKI,o=Government of Korea,c=kr", ca, KeyUsage.digitalSignature), key, 2));
		sign.MEDIA_ReLoad();
		String dir = root + "/GPKI/certificate/class2/";
		// The reload order is not assumed; whichever index carries Kim's path is the one deleted.
		assertTrue(sign.MEDIA_DeleteCertificate((dir + "Kim_sig.cer").equals(sign.MEDIA_ReadCertFilePath(0)[0]) ? 0 : 1));
		assertFalse(new File(dir + "Kim_sig.key").exists());
		assertTrue(new File(dir + "Kim2_sig.cer").isFile() && new File(dir + "Kim2_sig.key").isFile());

		// MPKI "org" holds the certificates of every user.
		sign.MEDIA_Load(8, 2, 1, 2, root);
		for (String cn : new String [] { "Lee", "Park" })
			assertTrue(sign.MEDIA_WriteCertAndPriKey(TestCerts.cert("cn=" + cn + ",ou=people,o=Government of Korea,c=kr", user,
					"cn=CA1,ou=MPKI,o=Government of Korea,c=kr", ca, KeyUsage.digitalSignature), key, 2));
		sign.MEDIA_ReLoad();
		// Deleting one entry from the shared org folder must leave the other pair, so one remains
		// after the reload.
		assertTrue(sign.MEDIA_DeleteCertificate(0));
		sign.MEDIA_ReLoad();
		assertEquals(1, sign.MEDIA_GetCertCount());
	}

	@Test
	public void keyAgreementOnlyCertIsStoredAsKmPair() throws Exception
	{
		String root = tmp.getRoot().getPath();
		KeyPair ca = TestCerts.keyPair(), user = TestCerts.keyPair();
		// The certificate's only key usage is key agreement.
		byte [] cert = TestCerts.cert(USER_DN, user, YESSIGN_CA, ca, KeyUsage.keyAgreement);
		byte [] key = TestCerts.encKey(user, "pass");
		MagicXSign sign = TestCerts.init(0);
		sign.MEDIA_Load(1, 3, 2, 2, root);
		assertTrue(sign.MEDIA_WriteCertAndPriKey(cert, key, 2));
		// The key file is named kmPri.key, and both certificate and key read back with 2 rather
		// than 1.
		assertTrue(new File(root + "/NPKI/yessign/user/" + USER_DN + "/kmPri.key").isFile());
		sign.MEDIA_ReLoad();
		assertArrayEquals(cert, sign.MEDIA_ReadCert(0, 2, null));
		assertArrayEquals(key, sign.MEDIA_ReadPriKey(0, 2));
	}

	@Test
	public void bothStoresReadOneEntrysKmPair() throws Exception
	{
		KeyPair ca = TestCerts.keyPair(), a = TestCerts.keyPair(), c = TestCerts.keyPair();
		int both = KeyUsage.digitalSignature | KeyUsage.keyEncipherment;
		MagicXSign sign = TestCerts.init(0);
		sign.MEDIA_Load(1, 3, 2, 3, tmp.getRoot().getPath());
		// The DB: one pair with both keys, one with a signing key only. The disk: one pair with both.
		assertTrue(sign.MEDIA_WriteCertAndPriKey(TestCerts.cert("cn=A,ou=RA,o=yessign,c=kr", a, YESSIGN_CA, ca, both), TestCerts.encKey(a, "pass"), 1));
		assertTrue(sign.MEDIA_WriteCertAndPriKey(TestCerts.cert("cn=B,ou=RA,o=yessign,c=kr", a, YESSIGN_CA, ca, KeyUsage.digitalSignature), TestCerts.encKey(a, "pass"), 1));
		byte [] cert = TestCerts.cert(USER_DN, c, YESSIGN_CA, ca, both);
		assertTrue(sign.MEDIA_WriteCertAndPriKey(cert, TestCerts.encKey(c, "pass"), 2));
		sign.MEDIA_ReLoad();
		// The three-part address (1, 1, 2) returns the disk certificate, and its key decrypts to
		// c's private key.
		assertArrayEquals(cert, sign.MEDIA_ReadCert(1, 1, 2, null));
		assertArrayEquals(c.getPrivate().getEncoded(), sign.PRIKEY_Decrypt(sign.MEDIA_ReadPriKey(1, 1, 2), "pass"));
		// A password change through the same address rewrites that very key.
		assertTrue(sign.MEDIA_ChangePassword(1, 1, "pass", "new-pass"));
		assertArrayEquals(c.getPrivate().getEncoded(), sign.PRIKEY_Decrypt(sign.MEDIA_ReadPriKey(1, 1, 2), "new-pass"));
	}

	@Test
	public void bothStoresRunningIndexTakesDbTypesInOrderThenTheDisk() throws Exception
	{
		KeyPair ca = TestCerts.keyPair(), a = TestCerts.keyPair();
		String gca = "cn=CA131000001,ou=GPKI,o=Government of Korea,c=kr";
		MagicXSign sign = TestCerts.init(0);
		// The disk holds GPKI, the DB one NPKI and one GPKI certificate.
		sign.MEDIA_Load(2, 3, 1, 3, tmp.getRoot().getPath());
		assertTrue(sign.MEDIA_WriteCertAndPriKey(TestCerts.cert(USER_DN, a, YESSIGN_CA, ca, KeyUsage.digitalSignature), TestCerts.encKey(a, "pass"), 1));
		byte [] dbCert = TestCerts.cert("cn=Kim,ou=people,o=Government of Korea,c=kr", a, gca, ca, KeyUsage.digitalSignature);
		assertTrue(sign.MEDIA_WriteCertAndPriKey(dbCert, TestCerts.encKey(a, "pass"), 1));
		byte [] diskCert = TestCerts.cert("cn=Lee,ou=people,o=Government of Korea,c=kr", a, gca, ca, KeyUsage.digitalSignature);
		assertTrue(sign.MEDIA_WriteCertAndPriKey(diskCert, TestCerts.encKey(a, "disk-pass"), 2));
		sign.MEDIA_ReLoad();
		// DB entries come first in the running index: index 1 is the DB's GPKI certificate and
		// index 2 the disk one.
		assertArrayEquals(dbCert, sign.MEDIA_ReadCert(1, 1, null));
		assertArrayEquals(diskCert, sign.MEDIA_ReadCert(2, 1, null));
		// Signing at index 2 uses the disk key with its own password.
		assertArrayEquals("hello".getBytes(), sign.CMS_VerifyData(0, sign.CMS_SignData(0, 2, "disk-pass", "hello".getBytes())));
	}
}
