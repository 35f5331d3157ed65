/*
 * Runs certificate issuance and key update over CMP against a CA server that is started on a free
 * loopback port before each test and stopped after it. The first test issues a signing pair and a
 * key-management pair, stores both and signs with the new signing key. It then sends that
 * SignedData, together with the random value taken from the old key-management key, to get
 * replacement certificates. The second test checks that a wrong authorization code, or a
 * SignedData whose certificate the CA never signed, leaves no certificate behind.
 */
package com.soltato.magicxsign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.soltato.dstoolkit.cmp.CA;
import com.soltato.dstoolkit.cmp.CaServer;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.util.Arrays;

/** CMP issue and update through MagicXSign against the stand-in CA (stubs/ca) on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class CmpTest
{
	/* The registration in stubs/ca/registration.properties. */
	private static final String REF = "00112233";
	private static final String CODE = "TESTAUTHCODE2024";
	private static final String IDN = "8001011234567";
	private static final String PWD = "cmp-pass1!";
	private static final byte [] MSG = "renew my certificates".getBytes();

	private CaServer server;
	private CA ca;

	@Before
	public void startCa() throws Exception
	{
		// Port 0 asks for any free port, and the client then reads the real port back from the
		// server.
		server = new CaServer(0);
		server.start();
		ca = new CA("127.0.0.1", server.getPort());
	}

	@After
	public void stopCa()
	{
		server.stop();
	}

	@Test
	public void issueWithVidSignAndUpdate() throws Exception
	{
		MagicXSign sign = TestCerts.init(0);
		// The same IDN is checked later by VID_Verify on the renewed key.
		sign.CMP_VIDInfo(IDN, "cmpcert.der");
		// Issuance returns nothing directly; its results are read back through the CMP_Get*
		// accessors.
		sign.CMP_IssueCert(ca, "issue", 1, PWD, REF, CODE);
		byte [] signCert = sign.CMP_GetSignCert();
		byte [] signPri = sign.CMP_GetSignPri();
		byte [] kmCert = sign.CMP_GetKMCert();
		byte [] kmPri = sign.CMP_GetKMPri();
		assertNotNull(signCert);
		assertNotNull(kmCert);

		// stored like any NPKI pair (issuer o=yessign), then signing with it verifies
		sign.MEDIA_Load(1, 3, 1, 1, null);
		// Both pairs are stored with PWD, the password they were issued under, and the later
		// signing and VID calls use that password.
		assertTrue(sign.MEDIA_WriteCertAndPriKey(signCert, signPri, 1));
		assertTrue(sign.MEDIA_WriteCertAndPriKey(kmCert, kmPri, 1));
		byte [] signed = sign.CMS_SignData(1, 0, 0, PWD, MSG);
		assertArrayEquals(MSG, sign.CMS_VerifyData(0, signed));

		// key update authenticated by that SignedData: new keys and certificates, same R and VID
		byte [] random = sign.VID_GetRandom(kmPri, PWD);
		// The message string is the content signed above, and the old key-management certificate
		// and key travel with it.
		sign.CMP_UpdateCert(ca, new String(MSG), 1, PWD, random, kmCert, kmPri, signed);
		byte [] newSignCert = sign.CMP_GetSignCert();
		byte [] newKmPri = sign.CMP_GetKMPri();
		assertNotNull(newSignCert);
		assertNotNull(sign.CMP_GetKMCert());
		// The certificate bytes and the key identifier must both change, so a reissue over the
		// same key would fail here.
		assertFalse(Arrays.equals(signCert, newSignCert));
		assertFalse(Arrays.equals(sign.CERT_GetKeyID(signCert), sign.CERT_GetKeyID(newSignCert)));
		assertArrayEquals(random, sign.VID_GetRandom(newKmPri, PWD));
		assertTrue(sign.VID_Verify(newSignCert, newKmPri, PWD, IDN));
		// Attribute 6 must carry over unchanged from the old signing certificate to the new one.
		assertEquals(sign.CERT_GetAttribute(signCert, 6, true), sign.CERT_GetAttribute(newSignCert, 6, true));
	}

	@Test
	public void refusedRequestsGiveNoCertificate() throws Exception
	{
		// wrong authorization code: the CA's MAC check fails
		MagicXSign sign = TestCerts.init(0);
		// At exception level 0 a refused request does not throw; the failure shows only as null
		// from the getters.
		sign.CMP_IssueCert(ca, "issue", 1, PWD, REF, "WRONGAUTHCODE000");
		assertNull(sign.CMP_GetSignCert());
		assertNull(sign.CMP_GetKMPri());

		// update with a SignedData whose certificate names the CA but was not signed by it
		KeyPair kp = TestCerts.keyPair();
		// Subject and issuer use the same pair kp, so the certificate is signed by its own key
		// while its issuer DN names the CA.
		byte [] forged = TestCerts.cert("cn=Mallory,ou=personal4IB,o=yessign,c=kr", kp, "cn=yessignCA Test,ou=AccreditedCA,o=yessign,c=kr", kp,
				KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
		sign.MEDIA_Load(1, 3, 1, 1, null);
		assertTrue(sign.MEDIA_WriteCertAndPriKey(forged, TestCerts.encKey(kp, PWD), 1));
		byte [] signed = sign.CMS_SignData(1, 0, 0, PWD, MSG);
		assertNotNull(signed);
		// The random value and key-management material are null here; the test only expects no
		// signing certificate to come back.
		sign.CMP_UpdateCert(ca, new String(MSG), 1, PWD, null, null, null, signed);
		assertNull(sign.CMP_GetSignCert());
	}
}
