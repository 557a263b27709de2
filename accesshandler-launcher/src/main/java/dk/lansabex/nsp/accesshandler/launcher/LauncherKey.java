/*
 * The JTP-H issuer key of this machine: an RSA key with a self-signed certificate, kept in a
 * PKCS#12 keystore under the alias and password jtph.properties names. The certificate names a
 * CRL distribution point, which the launcher registers in the CRA so the access handler's
 * revocation check knows it. issueToken makes a citizen token for the service's audience.
 */
package dk.lansabex.nsp.accesshandler.launcher;

import io.jsonwebtoken.Jwts;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.UUID;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Instances come only from loadOrCreate and hold just the private key; the public certificate
 * stays in the keystore file.
 */
public class LauncherKey {

    /**
     * The same password protects both the keystore file and the key entry, for loading and for
     * storing.
     */
    static final String ALIAS = "launcher";
    static final String PASSWORD = "launcher";
    /**
     * Goes into the JWT header as the key id; ISSUER and AUDIENCE become the iss and aud claims,
     * and SoapClient uses AUDIENCE for its citizen token.
     */
    static final String KEY_ID = "launcher";
    static final String ISSUER = "http://issuer.localhost/accesshandler-launcher";
    static final String AUDIENCE = "http://audience.localhost/service";
    /**
     * Written into the certificate's CRL distribution point and returned by getCrlUrl for
     * registration in the CRA.
     */
    static final String CRL_URL = "http://crl.localhost/accesshandler-launcher.crl";

    private final PrivateKey privateKey;

    private LauncherKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    /**
     * Reuses the stored key while its certificate is present and unexpired; otherwise it makes a
     * new key pair and certificate and overwrites the file.
     */
    public static LauncherKey loadOrCreate(Path file) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                keyStore.load(in, PASSWORD.toCharArray());
            }
            X509Certificate certificate = (X509Certificate) keyStore.getCertificate(ALIAS);
            // A null certificate means the alias is missing; either that or expiry leads to a new
            // key.
            if (certificate != null && certificate.getNotAfter().after(new Date())) {
                return new LauncherKey((PrivateKey) keyStore.getKey(ALIAS, PASSWORD.toCharArray()));
            }
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=JTP-H issuer of the access handler launcher, O=localhost");
        Instant now = Instant.now();
        // Self-signed, because subject and issuer are the same name. The serial is the creation
        // time in milliseconds, so regenerated certificates get new serials. Validity runs from
        // five minutes before now to 365 days after, so a verifier whose clock is a little behind
        // still accepts it.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now.toEpochMilli()),
                Date.from(now.minus(Duration.ofMinutes(5))), Date.from(now.plus(Duration.ofDays(365))), name, keyPair.getPublic());
        // Not critical (false), and one URI distribution point.
        builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
                new DistributionPoint(new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, CRL_URL))), null, null)}));
        X509Certificate certificate = new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));

        // Empties the keystore, dropping an expired entry that was loaded, and initialises it when
        // no file existed, since setKeyEntry needs a loaded keystore.
        keyStore.load(null, null);
        // The chain holds just the self-signed certificate.
        keyStore.setKeyEntry(ALIAS, keyPair.getPrivate(), PASSWORD.toCharArray(), new Certificate[] {certificate});
        Files.createDirectories(file.getParent());
        // newOutputStream truncates an existing file, so the new entry replaces the old keystore
        // completely.
        try (OutputStream out = Files.newOutputStream(file)) {
            keyStore.store(out, PASSWORD.toCharArray());
        }
        return new LauncherKey(keyPair.getPrivate());
    }

    public String getCrlUrl() {
        return CRL_URL;
    }

    /** A citizen token, valid for one hour from now. */
    public String issueToken() {
        Instant now = Instant.now();
        // Each call makes a random token id and a random person UUID as subject, so no two tokens
        // are equal. Expiry is issuedAt plus one hour, and auth_time is in epoch seconds. With a
        // 2048-bit RSA key, JJWT's signWith picks RS256.
        return Jwts.builder()
                .header().keyId(KEY_ID).and()
                .issuer(ISSUER)
                .id(UUID.randomUUID().toString())
                .audience().add(AUDIENCE).and()
                .subject("urn:dk:healthcare:eid:uuid:global:person:" + UUID.randomUUID())
                .issuedAt(Date.from(now))
                .expiration(Date.from(now.plus(Duration.ofHours(1))))
                .claim("auth_time", now.getEpochSecond())
                .claim("acr", "https://data.gov.dk/concept/core/nsis/loa/Substantial")
                .claim("iss_policy", "Development")
                .claim("system_name", "accesshandler-launcher")
                .claim("cpr", "0102732379")
                .claim("given_name", "Anders")
                .claim("family_name", "Holm Lund")
                .signWith(privateKey)
                .compact();
    }
}
