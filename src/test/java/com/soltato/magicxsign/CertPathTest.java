/*
 * Tests certificate path checks on a fresh two-level hierarchy: a self-signed root, an
 * intermediate signed by it, and user certificates issued by the intermediate. One test covers
 * CERT_VerifyCert against trusted certificates, expiry, and a configuration that turns revocation
 * checking on. The other covers CERT_VerifyCertEX: first its error code when nothing is trusted,
 * then a CRL that a distribution point names as a local file.
 */
package com.soltato.magicxsign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class CertPathTest
{
	private static final String ROOT = "cn=Root CA,o=KISA,c=kr";
	private static final String CA = "cn=yessignCA,o=yessign,c=kr";
	/**
	 * Both CA certificates may sign certificates and CRLs; user certificates get digitalSignature
	 * only.
	 */
	private static final int CA_USAGE = KeyUsage.keyCertSign | KeyUsage.cRLSign;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final KeyPair rootKp;
	private final KeyPair caKp;
	private final byte [] root;
	private final byte [] ca;

	/**
	 * Every test instance gets new keys and certificates, since JUnit constructs one instance per
	 * test method.
	 */
	public CertPathTest() throws Exception
	{
		rootKp = TestCerts.keyPair();
		caKp = TestCerts.keyPair();
		root = TestCerts.cert(ROOT, rootKp, ROOT, rootKp, CA_USAGE);
		ca = TestCerts.cert(CA, caKp, ROOT, rootKp, CA_USAGE);
	}

	private byte [] user(String cn, Extension... extra) throws Exception
	{
		return TestCerts.cert("cn=" + cn + ",ou=RA,o=yessign,c=kr", TestCerts.keyPair(), CA, caKp, KeyUsage.digitalSignature, extra);
	}

	@Test
	public void userCertVerifiesUnderItsRootAndIntermediateOnly() throws Exception
	{
		byte [] user = user("Hong");
		long now = System.currentTimeMillis();
		// Valid from ten days ago until yesterday, so already expired.
		byte [] expired = TestCerts.cert("cn=Kim,ou=RA,o=yessign,c=kr", TestCerts.keyPair(), CA, caKp, KeyUsage.digitalSignature,
				new Date(now - 10 * TestCerts.DAY), new Date(now - TestCerts.DAY));

		MagicXSign sign = TestCerts.init(0);
		assertTrue(sign.CERT_AddTrustedRootCert(root));
		assertTrue(sign.CERT_AddTrustedCert(ca));
		assertTrue(sign.CERT_VerifyCert(0, user));
		assertFalse(sign.CERT_VerifyCert(0, expired));

		// init(path) reads that folder's DSToolkitV30.conf: with its revocation check on, a user
		// certificate that names no CRL fails
		File conf = tmp.newFolder("conf");
		Files.write(new File(conf, "DSToolkitV30.conf").toPath(), "revocation.check=1\n".getBytes());
		MagicXSign checking = new MagicXSign();
		checking.init(conf.getPath(), 0);
		checking.CERT_AddTrustedRootCert(root);
		checking.CERT_AddTrustedCert(ca);
		// The same user certificate now fails, because it carries no CRL distribution point.
		assertFalse(checking.CERT_VerifyCert(0, user));
	}

	@Test
	public void verifyCertEXChecksTheCrlThatTheDistributionPointNames() throws Exception
	{
		// With nothing trusted, checking the root fails; here that failure arrives as a
		// MagicXSign_Exception with code 1544.
		MagicXSign sign = TestCerts.init(1);
		try
		{
			sign.CERT_VerifyCertEX(0, 0, root);
			fail("expected 1544");
		}
		catch (MagicXSign_Exception e)
		{
			assertEquals(1544, e.getCode());
		}

		File crlFile = tmp.newFile("yessignCA.crl");
		// A file URI keeps the CRL on local disk, so the check needs no network.
		GeneralNames uri = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlFile.toURI().toString()));
		Extension crlDp = new Extension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
				new DistributionPoint(new DistributionPointName(uri), null, null) }).getEncoded());
		byte [] good = user("Hong", crlDp);
		byte [] revoked = user("Kim", crlDp);
		long now = System.currentTimeMillis();
		// The CRL is issued in the intermediate's name and signed with its key. It is current from
		// yesterday until tomorrow and lists only the revoked certificate's serial.
		X509v2CRLBuilder crl = new X509v2CRLBuilder(TestCerts.name(CA), new Date(now - TestCerts.DAY));
		crl.setNextUpdate(new Date(now + TestCerts.DAY));
		crl.addCRLEntry(new X509CertificateHolder(revoked).getSerialNumber(), new Date(now - TestCerts.DAY), CRLReason.keyCompromise);
		Files.write(crlFile.toPath(), crl.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(TestCerts.BC)
				.build(caKp.getPrivate())).getEncoded());

		sign = TestCerts.init(0);
		assertTrue(sign.CERT_AddTrustedCertEX(root));
		assertTrue(sign.CERT_AddTrustedCert(ca));
		// The second argument 1 brings the CRL in: the good certificate passes with 0 and with 1,
		// and the revoked one fails with 1.
		assertTrue(sign.CERT_VerifyCertEX(0, 0, good));
		assertTrue(sign.CERT_VerifyCertEX(0, 1, good));
		assertFalse(sign.CERT_VerifyCertEX(0, 1, revoked));
	}
}
