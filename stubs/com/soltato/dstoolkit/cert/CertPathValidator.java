/* Stand-in for the toolkit's certificate path validator: links a certificate through the added CA certificates to a trusted root and hands the checking of the path, and of the CRLs its distribution points name, to BouncyCastle's PKIX CertPathValidator. */
package com.soltato.dstoolkit.cert;

/*
 * What the callers' numbers select (CERT_VerifyCert, CERT_AddTrustedCertEX, CERT_VerifyCertEX):
 *
 * range (nRangeNum): how much of the path is checked, counted from the certificate up. The path is
 *   [certificate, CA certificates..., trusted root]; it must always reach a trusted root (each link's
 *   signature is checked on the way up), else validate throws.
 *   0 (or less, or at least the path's length): the whole path: the certificate and each CA certificate
 *     (PKIX: signatures, validity periods, CA basic constraints and key usage) and the trusted root itself
 *     (its validity period, and its self-signature when it is self-issued).
 *   n > 0: the lowest n certificates; the n-th certificate up is taken as it stands, as the trust anchor
 *     (only its key is used). 1 = the certificate alone, checked with its issuer's key.
 *
 * Revocation type (setRevokationCheck, CERT_VerifyCertEX's itype; the setting revocation.check gives the
 * type a validator starts with):
 *   0 = none; 1 = the certificate itself; 2 = every checked certificate below the trust anchor.
 *   A checked certificate's CRL is read from the file: or http: URI of its CRL distribution point
 *   (the setting crl.timeout bounds a download) and PKIX checks it with the issuer's key: a certificate
 *   that it lists fails, and so does one whose CRL can't be had.
 *
 * Settings come from DSToolkitV30.conf (see DSToolkit): the file given to CertPathValidator(String), or
 * what DSToolkit.init last read for the other constructors.
 */

import com.soltato.dstoolkit.DSToolkit;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.security.cert.CRL;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CertPathValidator {
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    private final List<java.security.cert.X509Certificate> caCerts = new ArrayList<>();
    private final List<java.security.cert.X509Certificate> roots = new ArrayList<>();
    /** This validator's own settings (a conf file), or null for DSToolkit's. */
    private final Properties settings;
    private int range;
    private int revocationType;

    public CertPathValidator() {
        this(0);
    }

    public CertPathValidator(int range) {
        this.settings = null;
        this.range = range;
        this.revocationType = parseType(setting("revocation.check"));
    }

    /** Reads the settings from that DSToolkitV30.conf. */
    public CertPathValidator(String confPath) throws Exception {
        this.settings = DSToolkit.read(new File(confPath));
        this.range = 0;
        this.revocationType = parseType(setting("revocation.check"));
    }

    /** An intermediate CA certificate the path may go through. */
    public void addCACert(X509Certificate cert) throws Exception {
        caCerts.add(toJca(cert));
    }

    /** A trust anchor: a path ends at one of these. */
    public void addTrustedRootCert(X509Certificate cert) throws Exception {
        roots.add(toJca(cert));
    }

    public void setVerifyRange(int range) {
        this.range = range;
    }

    public void setRevokationCheck(int type) throws Exception {
        this.revocationType = type;
    }

    public void validate(X509Certificate cert) throws Exception {
        validate(range, cert);
    }

    /** Throws when the path of that range doesn't hold (see the top of the file). */
    public void validate(int range, X509Certificate cert) throws Exception {
        List<java.security.cert.X509Certificate> path = buildPath(toJca(cert));
        int top = path.size() - 1;
        boolean whole = range <= 0 || range > top;
        int anchor = whole ? top : range;
        if (whole) {
            java.security.cert.X509Certificate root = path.get(top);
            root.checkValidity();
            if (root.getSubjectX500Principal().equals(root.getIssuerX500Principal()))
                root.verify(root.getPublicKey(), BC);
        }
        if (anchor > 0)
            pkix(path.subList(0, anchor), path.get(anchor), false);
        int revoked = revocationType == 0 ? 0 : revocationType == 1 ? Math.min(1, anchor) : anchor;
        for (int i = 0; i < revoked; i++)
            pkix(path.subList(i, i + 1), path.get(i + 1), true);
    }

    /** [cert, its issuer, ..., a trusted root]: each link by issuer name and signature. */
    private List<java.security.cert.X509Certificate> buildPath(java.security.cert.X509Certificate cert) throws Exception {
        List<java.security.cert.X509Certificate> path = new ArrayList<>();
        java.security.cert.X509Certificate c = cert;
        path.add(c);
        while (!roots.contains(c)) {
            java.security.cert.X509Certificate issuer = findIssuer(c, roots);
            if (issuer == null)
                issuer = findIssuer(c, caCerts);
            if (issuer == null || path.contains(issuer))
                throw new java.security.cert.CertPathValidatorException("no path to a trusted root: issuer "
                        + c.getIssuerX500Principal() + " of " + c.getSubjectX500Principal() + " not found");
            path.add(issuer);
            c = issuer;
        }
        return path;
    }

    private static java.security.cert.X509Certificate findIssuer(java.security.cert.X509Certificate c,
            List<java.security.cert.X509Certificate> candidates) {
        for (java.security.cert.X509Certificate cand : candidates) {
            if (!cand.getSubjectX500Principal().equals(c.getIssuerX500Principal()))
                continue;
            try {
                c.verify(cand.getPublicKey(), BC);
                return cand;
            } catch (Exception e) {
                // not this one: a key of the same name that did not sign it
            }
        }
        return null;
    }

    /** BouncyCastle's PKIX on certs (lowest first) under that anchor; with the certs' CRLs when revocation is on. */
    private void pkix(List<java.security.cert.X509Certificate> certs, java.security.cert.X509Certificate anchor,
            boolean revocation) throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509", BC);
        PKIXParameters params = new PKIXParameters(Collections.singleton(new TrustAnchor(anchor, null)));
        params.setRevocationEnabled(revocation);
        if (revocation) {
            List<CRL> crls = new ArrayList<>();
            for (java.security.cert.X509Certificate c : certs)
                crls.addAll(readCrls(c, cf));
            params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(crls), BC));
        }
        java.security.cert.CertPathValidator.getInstance("PKIX", BC).validate(cf.generateCertPath(certs), params);
    }

    /** The CRLs that the certificate's CRL distribution points name (file:, http: URIs); none read throws. */
    private List<CRL> readCrls(java.security.cert.X509Certificate c, CertificateFactory cf) throws Exception {
        List<String> uris = new ArrayList<>();
        byte[] ext = c.getExtensionValue(Extension.cRLDistributionPoints.getId());
        if (ext != null) {
            CRLDistPoint dps = CRLDistPoint.getInstance(ASN1OctetString.getInstance(ext).getOctets());
            for (DistributionPoint dp : dps.getDistributionPoints()) {
                DistributionPointName dpn = dp.getDistributionPoint();
                if (dpn == null || dpn.getType() != DistributionPointName.FULL_NAME)
                    continue;
                for (GeneralName n : GeneralNames.getInstance(dpn.getName()).getNames())
                    if (n.getTagNo() == GeneralName.uniformResourceIdentifier)
                        uris.add(DERIA5String.getInstance(n.getName()).getString());
            }
        }
        int timeout = Integer.parseInt(setting("crl.timeout").trim());
        List<CRL> crls = new ArrayList<>();
        Exception failure = null;
        for (String uri : uris) {
            try {
                URLConnection conn = new URI(uri).toURL().openConnection();
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
                try (InputStream in = conn.getInputStream()) {
                    crls.addAll(cf.generateCRLs(in));
                }
            } catch (Exception e) {
                failure = e;
            }
        }
        if (crls.isEmpty())
            throw new java.security.cert.CertPathValidatorException("no CRL for " + c.getSubjectX500Principal()
                    + (uris.isEmpty() ? ": no CRL distribution point URI" : " from " + uris), failure);
        return crls;
    }

    private String setting(String name) {
        return settings != null ? settings.getProperty(name) : DSToolkit.getSetting(name);
    }

    private static int parseType(String value) {
        return Integer.parseInt(value.trim());
    }

    private static java.security.cert.X509Certificate toJca(X509Certificate cert) throws Exception {
        return (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509", BC)
                .generateCertificate(new ByteArrayInputStream(cert.getCert()));
    }
}
