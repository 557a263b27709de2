/*
 * Reads the optional jtph.properties and answers questions about JSON web tokens: whether checking
 * is enabled, which issuers are known with their per-issuer limits, and which verification key
 * belongs to a key identifier. getSigningKey reduces the identifier to an alias with getKeyAlias,
 * then either builds an HMAC key from a configured secret or loads a keystore and checks the
 * certificate's validity dates and then its revocation status. The revocation step takes the CRL
 * URL from getCRLUrlFromCertificate and consults the CertificateRevocationCache. Every failure on
 * that path is logged and turned into an empty Optional.
 */
package dk.lansabex.nsp.accesshandler.config;

import dk.lansabex.nsp.accesshandler.cra.CertificateRevocationCache;

import io.jsonwebtoken.security.Keys;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Period;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

/**
 * Configuration reader for the JWT/JTPH
 */
public class JsonWebTokenProfileForHealthcareConfiguration extends Configuration {

    private static final Logger LOG = Logger.getLogger(JsonWebTokenProfileForHealthcareConfiguration.class.getName());

    /**
     * Obtained once per configuration object; checkCertificateRevocation reads all its revocation
     * data from this cache.
     */
    private final CertificateRevocationCache certificateRevocationCache = CertificateRevocationCache.instance();

    public JsonWebTokenProfileForHealthcareConfiguration() {
        // false makes the resource optional, so without it isEnabled returns false and every
        // keystore lookup finds no file and returns empty.
        super("jtph.properties", false);
    }

    /**
     * Find out if the JWT and JTPH is enabled
     *
     * @return true if the JWT and JTPH is enabled
     */
    public boolean isEnabled() {
        // Only the text true, ignoring case and surrounding whitespace, enables it; 'yes', '1' or
        // a missing key all give false.
        return getProperties().getProperty("jtph.enabled", "false").trim().equalsIgnoreCase("true");
    }

    /**
     * Finds and checks the signing key belonging to the specified key identifier
     *
     * @param keyIdentifier the key identifier from the JWT header
     * @return an optional key. The optional is empty if no key exists or if the
     * key is invalid
     */
    public Optional<Key> getSigningKey(final String keyIdentifier) {
        // Every setting for the key is read under jtph.keys.<alias>.; e.g. identifier 'Key-01'
        // gives alias 'key01', so its file is read from jtph.keys.key01.file.
        final String keyAlias = getKeyAlias(keyIdentifier);
        // The type doubles as the KeyStore type, pkcs12 by default, and the keystore alias
        // defaults to the key alias itself.
        final String keyType = getProperties().getProperty("jtph.keys." + keyAlias + ".type", "pkcs12");
        final String keyStoreFilename = getProperties().getProperty("jtph.keys." + keyAlias + ".file");
        final String keyStorePassword = getProperties().getProperty("jtph.keys." + keyAlias + ".password");
        final String certificateAlias = getProperties().getProperty("jtph.keys." + keyAlias + ".alias", keyAlias);

        // A secret is used only when no keystore file is configured; its UTF-8 bytes become an
        // HMAC-SHA key, which Keys.hmacShaKeyFor accepts only when it is at least 32 bytes (256
        // bits) long.
        if (keyType.equals("secret") && keyStoreFilename == null) {
            final String secret = getProperties().getProperty("jtph.keys." + keyAlias + ".secret");
            return Optional.of(Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8)));
        }

        // Without both a file and a password there is nothing to load; this is logged as a warning
        // rather than an error.
        if (keyStoreFilename == null || keyStorePassword == null) {
            LOG.log(Level.WARNING, "No keystore configured for key '" + keyIdentifier + "' with key alias '" + keyAlias + "'");
            return Optional.empty();
        }

        try {
            final KeyStore keyStore = KeyStore.getInstance(keyType);
            // The keystore path is a file-system path, not a class-path resource, and the same
            // password opens it.
            try (final InputStream keyStoreIn = Files.newInputStream(Paths.get(keyStoreFilename))) {
                keyStore.load(keyStoreIn, keyStorePassword.toCharArray());
            }
            final Certificate certificate = keyStore.getCertificate(certificateAlias);
            // getCertificate returns null when the alias is not present in the keystore.
            if (certificate == null) {
                LOG.log(Level.SEVERE, "No " + keyType + " keystore found at '" + keyStoreFilename + "' for key '" + keyIdentifier + "' with key alias '" + keyAlias + "'");
                return Optional.empty();
            } else if (!(certificate instanceof X509Certificate)) {
                LOG.log(Level.SEVERE, "Unknown certificate type '" + certificate.getClass() + "' found in " + keyType + " keystore at '" + keyStoreFilename + "' for key '" + keyIdentifier + "' with alias '" + certificateAlias + "'");
                return Optional.empty();
            } else {
                final X509Certificate x509Certificate = (X509Certificate) certificate;
                // Validity dates are checked before revocation, so an expired certificate is
                // reported as expired without consulting the revocation cache; both steps signal
                // failure by exception, caught below.
                x509Certificate.checkValidity();
                checkCertificateRevocation(x509Certificate);
                // Only the certificate's public key is returned; no private key is read from the
                // keystore.
                return Optional.of(certificate).map(Certificate::getPublicKey);
            }
        } catch (final CertificateNotYetValidException e) {
            LOG.log(Level.SEVERE, "Certificate in " + keyType + " keystore at '" + keyStoreFilename + "' configured for key '" + keyIdentifier + "' with alias '" + certificateAlias + "' not yet valid", e);
        } catch (final CertificateExpiredException e) {
            LOG.log(Level.SEVERE, "Certificate in " + keyType + " keystore at '" + keyStoreFilename + "' configured for key '" + keyIdentifier + "' with alias '" + certificateAlias + "' expired", e);
        } catch (final GeneralSecurityException | IOException e) {
            LOG.log(Level.SEVERE, "Error reading " + keyType + " keystore at '" + keyStoreFilename + "' configured for key '" + keyIdentifier + "' with alias '" + certificateAlias + "'", e);
        }
        return Optional.empty();
    }

    /**
     * Get the recognized issuers<br>
     * The returned map is modifiable but does not affect the issuer configuration
     *
     * @return a map of name to issuer alias
     */
    public Map<String, String> getIssuers() {
        // Scans keys of the form jtph.issuers.<alias>.name and maps each value to the alias
        // between prefix and suffix; e.g. jtph.issuers.idp1.name=Issuer A gives 'Issuer A' ->
        // 'idp1'. When two aliases share a name, only the one reached last in key iteration
        // remains.
        final Properties properties = getProperties();
        final Map<String, String> issuers = new HashMap<>();
        properties.keySet().stream().map(String::valueOf)
                .filter(k -> k.startsWith("jtph.issuers."))
                .filter(k -> k.endsWith(".name"))
                .forEach(k -> issuers.put(properties.getProperty(k), k.substring("jtph.issuers.".length(), k.length() - ".name".length())));
        return issuers;
    }

    /**
     * Get the audience for the issuer with the specified alias
     *
     * @param issuerAlias the alias for the issuer to find the audience for
     * @return the audience
     */
    public String getAudience(final String issuerAlias) {
        // Returns null when no audience is configured for the alias.
        return getProperties().getProperty("jtph.issuers." + issuerAlias + ".audience");
    }

    /**
     * Get the JWT/JTPH issued at time to live
     *
     * @param issuerAlias the alias for the issuer to find the max issued at time
     * to live for
     * @return the max time that have passed between issuing the token and it
     * being used
     */
    public Duration getIssuedAtTimeToLive(final String issuerAlias) {
        // The value must be an ISO-8601 duration such as PT5M; a missing key passes null to
        // Duration.parse, which throws NullPointerException, and a malformed value throws
        // DateTimeParseException.
        return Duration.parse(getProperties().getProperty("jtph.issuers." + issuerAlias + ".iat.ttl"));
    }

    /**
     * Get the JWT/JTPH authentication time to live
     *
     * @param issuerAlias the alias for the issuer to find the max auth time to
     * live for
     * @return the max time that have passed where the original information was
     * provided by the user
     */
    public Period getAuthTimeToLive(final String issuerAlias) {
        // Unlike the other limits this is a Period, so it takes date-based values such as P1D or
        // P30D and rejects time parts such as PT1H.
        return Period.parse(getProperties().getProperty("jtph.issuers." + issuerAlias + ".authtime.ttl"));
    }

    /**
     * The max time into the future that an issued at time is allowed to have
     *
     * @param issuerAlias the alias for the issuer
     * @return the time into the future that can be tolerated
     */
    public Duration getIssuedAtFutureTimeLeniency(final String issuerAlias) {
        // Same ISO-8601 duration format and missing-key behaviour as getIssuedAtTimeToLive.
        return Duration.parse(getProperties().getProperty("jtph.issuers." + issuerAlias + ".iat.ftl"));
    }

    /**
     * The max time into the future that an authentication time is allowed to
     * have
     *
     * @param issuerAlias the alias for the issuer
     * @return the time into the future that can be tolerated
     */
    public Duration getAuthTimeFutureTimeLeniency(final String issuerAlias) {
        return Duration.parse(getProperties().getProperty("jtph.issuers." + issuerAlias + ".authtime.ftl"));
    }

    /**
     * Get the accepted assurance levels for this issuer
     *
     * @param issuerAlias the alias for the issuer to find assurance levels for
     * @return a Set with the accepted assurance levels
     */
    public Set<String> getAssuranceLevels(final String issuerAlias) {
        final Properties properties = getProperties();
        // Collects the values of every key starting with jtph.issuers.<alias>.assurance.level, so
        // numbered keys such as ...assurance.level.1 and ...assurance.level.2 each add one level;
        // equal values collapse in the Set and no match gives an empty set.
        return properties.keySet().stream().map(String::valueOf)
                .filter(k -> k.startsWith("jtph.issuers." + issuerAlias + ".assurance.level"))
                .map(properties::getProperty)
                .collect(Collectors.toSet());
    }

    /**
     * Get the accepted issuance policies for this issuer
     *
     * @param issuerAlias the alias for the issuer to find issuance policies for
     * @return a Set with the accepted issuance policies
     */
    public Set<String> getIssuancePolicies(final String issuerAlias) {
        final Properties properties = getProperties();
        // Same prefix rule as getAssuranceLevels, applied to the issuance.policy keys.
        return properties.keySet().stream().map(String::valueOf)
                .filter(k -> k.startsWith("jtph.issuers." + issuerAlias + ".issuance.policy"))
                .map(properties::getProperty)
                .collect(Collectors.toSet());
    }

    /**
     * Generate the actual keystore alias for a key identifier
     *
     * @param keyIdentifier the key identifier as found in the JWT header
     * @return the actual keystore alias
     */
    private static String getKeyAlias(final String keyIdentifier) {
        // Lower-cases the identifier, looks at no more than its first 256 characters, keeps only
        // ASCII letters and digits and stops after 32 of them; e.g. 'My_Key.07' becomes 'mykey07'.
        // An identifier with no ASCII letters or digits gives an empty alias, and a null
        // identifier throws NullPointerException.
        final StringBuilder simpleKeyIdentifier = new StringBuilder();
        keyIdentifier.toLowerCase().chars()
                .limit(256)
                .filter(c -> ('a' <= c && c <= 'z') || '0' <= c && c <= '9')
                .limit(32)
                .forEach(c -> simpleKeyIdentifier.append((char) c));
        return simpleKeyIdentifier.toString();
    }

    /**
     * Checks in a fixed order and throws CertificateException at the first failure: no cache entry
     * for the CRL URL, then the issuing authority revoked, then this serial number revoked, and
     * finally a cached CRL that is too old. A null lastModified is what marks the CRL as unknown
     * to the cache.
     */
    private void checkCertificateRevocation(final X509Certificate x509Certificate) throws GeneralSecurityException, IOException {
        final String crlUrl = getCRLUrlFromCertificate(x509Certificate);
        final BigInteger serialNumber = x509Certificate.getSerialNumber();

        final Long lastModified = certificateRevocationCache.getLastModified(crlUrl);
        final Long nextUpdate = certificateRevocationCache.getNextUpdate(crlUrl);
        if (lastModified == null) {
            LOG.warning("A certificate signed by an unknown certificate authority was used: '" + x509Certificate.getSubjectX500Principal() + "'");
            LOG.info("The revocation was based on the crl-url '" + crlUrl + "' and the serial number '" + serialNumber + "'");
            throw new CertificateException("A certificate signed by an unknown certificate authority was used to access the resource");
        } else if (certificateRevocationCache.isRevoked(crlUrl)) {
            LOG.warning("A certificate signed by a revoked certificate authority was used: '" + x509Certificate.getSubjectX500Principal() + "'");
            LOG.info("The revocation was based on the crl-url '" + crlUrl + "' and the serial number '" + serialNumber + "'");
            throw new CertificateException("A certificate signed by a revoked certificate authority was used to access the resource. The certificate authority was revoked " + new Date(lastModified));
        } else if (certificateRevocationCache.isRevoked(crlUrl, serialNumber)) {
            LOG.warning("A revoked certificate was used: '" + x509Certificate.getSubjectX500Principal() + "'");
            LOG.info("The revocation was based on the crl-url '" + crlUrl + "' and the serial number '" + serialNumber + "'");
            throw new CertificateException("A revoked certificate was used to access the resource. The certificate was revoked " + new Date(lastModified) + " by the certificate revocation list at " + crlUrl);
        } else if (nextUpdate + TimeUnit.MINUTES.toMillis(certificateRevocationCache.getCrlTtl()) < System.currentTimeMillis()) {
            LOG.warning("The CRL for " + crlUrl + " is to old to be used, CRA replication might be broken");
            throw new CertificateException("The CRL at " + crlUrl + " is too old to verify the certificate against");
        }
    }

    /**
     * To find the CRL URL for checking if the certificate has been revoked
     *
     * @param cert the certificate to find the CRL URL from
     * @return The CRL URL for the certificate authority
     * @throws IOException if the extension can not be decoded
     * @throws GeneralSecurityException if the extension is missing or no URL is
     * contained in the extension
     * @see #checkCertificateRevocation(X509Certificate)
     */
    private static String getCRLUrlFromCertificate(final X509Certificate cert) throws IOException, GeneralSecurityException {
        // A certificate without a CRL distribution points extension cannot be checked and is
        // rejected.
        final byte[] extensionValue = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
        if (extensionValue == null) {
            throw new GeneralSecurityException("The extension '" + Extension.cRLDistributionPoints.getId() + "' was not found");
        }
        try (final ASN1InputStream asn1ExtennsionValueIn = new ASN1InputStream(new ByteArrayInputStream(extensionValue))) {
            // getExtensionValue returns the extension wrapped in a DER OCTET STRING, so it is
            // unwrapped here and its octets parsed again as the distribution points sequence.
            DEROctetString oct = (DEROctetString) asn1ExtennsionValueIn.readObject();
            try (final ASN1InputStream asn1OctetsIn = new ASN1InputStream(oct.getOctets())) {
                final ASN1Sequence seq = (ASN1Sequence) asn1OctetsIn.readObject();
                final CRLDistPoint distPoint = CRLDistPoint.getInstance(seq);
                // Returns the first URI general name of the first full-name distribution point;
                // relative-name points and non-URI names such as directory names are skipped.
                for (final DistributionPoint distributionPoint : distPoint.getDistributionPoints()) {
                    if (distributionPoint.getDistributionPoint().getType() == DistributionPointName.FULL_NAME) {
                        for (final GeneralName name : ((GeneralNames) distributionPoint.getDistributionPoint().getName()).getNames()) {
                            if (name.getTagNo() == GeneralName.uniformResourceIdentifier) {
                                return DERIA5String.getInstance(name.getName().toASN1Primitive()).getString();
                            }
                        }
                    }
                }
            }
        }
        // Reached when no distribution point holds a URI name.
        throw new GeneralSecurityException("The extension '" + Extension.cRLDistributionPoints.getId() + "' did not contain an url");
    }

    /**
     * If an argument is provided then that argument is read as the key-id.
     * Otherwise the key-id is read from standard input
     *
     * @param args arguments
     * @throws IOException if standard input can not be read
     */
    public static void main(String args[]) throws IOException {
        // Prints the alias under which jtph.keys.<alias>. properties are looked up for a given
        // identifier; only the first argument or the first line of standard input is used.
        if (args.length > 0) {
            System.out.println(getKeyAlias(args[0]));
        } else {
            final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            System.out.println(getKeyAlias(in.readLine()));
        }
    }
}
