/*
 * Helper of this stand-in (not a member of the library it stands for): the certificate authority
 * of this machine that the test identity provider's credentials are issued by. It is made on first
 * use in the folder named by the system property dk.nsp.test.idp.home (default target/nsp-test-idp):
 * ca.p12 holds its key, ca.cer its certificate, the root a test federation is told to trust
 * (system property dk.sosi.seal.pki.SOSITestFederation.root). The credentials it issues are
 * PKCS#12 keystores in the same folder, each with one key under the alias "1" and the password
 * PASSWORD; their certificates name CRL_URL as CRL distribution point, the CRL an access handler's
 * CRA must know.
 */
package dk.nsp.test.idp.vault;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class LocalCertificateAuthority {

    public static final String PASSWORD = "keystore-password";
    public static final String ALIAS = "1";
    public static final String CRL_URL = "http://crl.localhost/nsp-test-ca.crl";
    public static final String IDENTITY_PROVIDER = "NSP_Test_Identity_Provider_sds.p12";
    public static final String SERVICE_CONSUMER = "NSP_Test_Service_Consumer_sds.p12";

    private static final String CA_ALIAS = "ca";
    private static LocalCertificateAuthority instance;

    private final Path home;
    private final PrivateKey key;
    private final X509Certificate certificate;

    private LocalCertificateAuthority(Path home, PrivateKey key, X509Certificate certificate) {
        this.home = home;
        this.key = key;
        this.certificate = certificate;
    }

    public static synchronized LocalCertificateAuthority instance() {
        if (instance == null) {
            Path home = Path.of(System.getProperty("dk.nsp.test.idp.home", "target/nsp-test-idp"));
            try {
                Path file = home.resolve("ca.p12");
                if (!Files.exists(file)) {
                    KeyPair keys = keyPair();
                    X500Name name = new X500Name("CN=NSP test CA (local), O=NSP test, C=DK");
                    JcaX509v3CertificateBuilder builder = builder(name, name, keys, Duration.ofDays(3650));
                    builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
                    X509Certificate ca = sign(builder, keys.getPrivate());
                    Files.createDirectories(home);
                    store(file, CA_ALIAS, keys.getPrivate(), ca);
                    Files.write(home.resolve("ca.cer"), ca.getEncoded());
                }
                KeyStore keyStore = load(file);
                instance = new LocalCertificateAuthority(home, (PrivateKey) keyStore.getKey(CA_ALIAS, PASSWORD.toCharArray()),
                        (X509Certificate) keyStore.getCertificate(CA_ALIAS));
            } catch (Exception e) {
                throw new IllegalStateException("Could not make or read the local test CA in " + home, e);
            }
        }
        return instance;
    }

    /** The CA's certificate (DER), the root a test federation trusts. */
    public Path certificateFile() {
        return home.resolve("ca.cer");
    }

    /** The keystore of the test identity provider, which signs ID cards and identity tokens. */
    public Path identityProviderKeystore() {
        return keystore(IDENTITY_PROVIDER, "CN=NSP Test Identity Provider, SERIALNUMBER=CVR:30808460-FID:94731315, O=NSP test // CVR:30808460, C=DK");
    }

    /** The keystore of the test service consumer, the holder-of-key of the citizen identities. */
    public Path serviceConsumerKeystore() {
        return keystore(SERVICE_CONSUMER, "CN=NSP Test Service Consumer, SERIALNUMBER=UI:DK-O:G:8d3fa047-c77e-47e4-bdd2-e91488610ce6, O=NSP test, C=DK");
    }

    /** The keystore in the CA's folder by that name, issued for the subject when it is not there yet. */
    public synchronized Path keystore(String fileName, String subject) {
        Path file = home.resolve(fileName);
        if (!Files.exists(file)) {
            try {
                KeyPair keys = keyPair();
                JcaX509v3CertificateBuilder builder = builder(X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded()), new X500Name(subject), keys, Duration.ofDays(730));
                builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
                        new DistributionPoint(new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, CRL_URL))), null, null)}));
                store(file, ALIAS, keys.getPrivate(), sign(builder, key), certificate);
            } catch (Exception e) {
                throw new IllegalStateException("Could not issue " + file, e);
            }
        }
        return file;
    }

    private static KeyPair keyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static JcaX509v3CertificateBuilder builder(X500Name issuer, X500Name subject, KeyPair keys, Duration validity) {
        Instant now = Instant.now();
        return new JcaX509v3CertificateBuilder(issuer, new BigInteger(63, new SecureRandom()),
                Date.from(now.minus(Duration.ofDays(1))), Date.from(now.plus(validity)), subject, keys.getPublic());
    }

    private static X509Certificate sign(X509v3CertificateBuilder builder, PrivateKey issuerKey) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    private static void store(Path file, String alias, PrivateKey key, X509Certificate... chain) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry(alias, key, PASSWORD.toCharArray(), (Certificate[]) chain);
        try (OutputStream out = Files.newOutputStream(file)) {
            keyStore.store(out, PASSWORD.toCharArray());
        }
    }

    private static KeyStore load(Path file) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        return keyStore;
    }
}
