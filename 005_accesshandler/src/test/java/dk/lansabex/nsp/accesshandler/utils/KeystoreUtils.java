/*
 * Makes sure the test identity provider's PKCS#12 keystore (alias "1", password
 * "keystore-password") is at target/NSP_Test_Identity_Provider_sds.p12. It is fetched from the URL
 * the setting nsp.test.keystore.url names; without the setting, from a keystore made on this
 * machine: a key certified by a local test CA (whose certificate is written beside it as
 * nsp-test-ca.cer), with a CRL distribution point that TestHelper's CRA database knows.
 */
package dk.lansabex.nsp.accesshandler.utils;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class KeystoreUtils {

    public static final String PASSWORD = "keystore-password";
    private static final String CRL_URL = "http://crl.systemtest19.trust2408.com/systemtest19.crl";

    public static void ensureNSPTestIdentityProviderKeystoreExists() throws Exception {
        Path nspTestIdentityProviderPath = Paths.get("target", "NSP_Test_Identity_Provider_sds.p12");
        // Only existence is checked, so any file already at this path is reused as it is, whatever
        // it contains.
        if (!Files.exists(nspTestIdentityProviderPath)) {
            try (InputStream in = new URL(testIdentityProviderKeystoreUrl()).openStream();
                 FileOutputStream out = new FileOutputStream(nspTestIdentityProviderPath.toFile())) {
                IOUtils.copy(in, out);
                out.flush();
            }
        }
    }

    public static String testIdentityProviderKeystoreUrl() throws Exception {
        String url = System.getProperty("nsp.test.keystore.url");
        return url != null ? url : createLocalKeystore(Paths.get("target", "local-test-identity-provider.p12")).toUri().toString();
    }

    private static synchronized Path createLocalKeystore(Path file) throws Exception {
        if (Files.exists(file)) {
            return file;
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair caKeys = generator.generateKeyPair();
        KeyPair keys = generator.generateKeyPair();
        X500Name caName = new X500Name("CN=Local test CA, O=NSP test, C=DK");
        Instant now = Instant.now();
        Date from = Date.from(now.minus(Duration.ofDays(1)));
        Date to = Date.from(now.plus(Duration.ofDays(365)));

        JcaX509v3CertificateBuilder caBuilder = new JcaX509v3CertificateBuilder(caName, BigInteger.ONE, from, to, caName, caKeys.getPublic());
        caBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        X509Certificate ca = new JcaX509CertificateConverter().getCertificate(caBuilder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));

        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caName, BigInteger.valueOf(now.toEpochMilli()), from, to,
                new X500Name("CN=Test identity provider, SERIALNUMBER=CVR:30808460-FID:12345678, O=NSP test // CVR:30808460, C=DK"), keys.getPublic());
        builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
                new DistributionPoint(new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, CRL_URL))), null, null)}));
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("1", keys.getPrivate(), PASSWORD.toCharArray(), new Certificate[] {certificate, ca});
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            keyStore.store(out, PASSWORD.toCharArray());
        }
        Files.write(file.resolveSibling("nsp-test-ca.cer"), ca.getEncoded());
        return file;
    }
}
