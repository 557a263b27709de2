/*
 * Stand-in for SEAL's Federation: the certificate authorities a party trusts. A certificate is
 * valid in the federation when it is within its validity period and chains, signature by
 * signature, up to one of the federation's root certificates. Intermediate certificates are taken
 * from the certificate cache under the "CA Issuers" URL the issued certificate names (Authority
 * Information Access). The root certificates are read from the DER or PEM files named by the system
 * property "dk.sosi.seal.pki.<federation class>.root" (several separated by the path separator),
 * each when first needed once it exists; without the property the federation trusts nothing.
 */
package dk.sosi.seal.pki;

import dk.sosi.seal.pki.impl.HashMapCertificateCache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;

public abstract class Federation {

    private static final int MAX_CHAIN_LENGTH = 6;

    private final Properties properties;
    private final CertificateCache certificateCache;
    private final String rootFiles;
    private final Map<String, List<X509Certificate>> rootCertificatesByFile = new ConcurrentHashMap<>();

    protected Federation(Properties properties, CertificateCache certificateCache) {
        this.properties = properties;
        this.certificateCache = certificateCache != null ? certificateCache : new HashMapCertificateCache();
        this.rootFiles = System.getProperty(rootPropertyClass().getName() + ".root");
    }

    protected Federation(Properties properties) {
        this(properties, null);
    }

    /** The federation class whose root property applies, also for subclasses made by callers. */
    private Class<?> rootPropertyClass() {
        Class<?> c = getClass();
        while (c.getSuperclass() != Federation.class) {
            c = c.getSuperclass();
        }
        return c;
    }

    /** The certificates of the root files read so far; a file not there yet is read on a later call. */
    private List<X509Certificate> rootCertificates() {
        List<X509Certificate> roots = new ArrayList<>();
        if (rootFiles != null) {
            for (String file : rootFiles.split(File.pathSeparator)) {
                if (!rootCertificatesByFile.containsKey(file) && Files.exists(Path.of(file))) {
                    rootCertificatesByFile.put(file, readRootCertificates(file));
                }
                roots.addAll(rootCertificatesByFile.getOrDefault(file, List.of()));
            }
        }
        return roots;
    }

    private static List<X509Certificate> readRootCertificates(String file) {
        List<X509Certificate> roots = new ArrayList<>();
        try {
            byte[] bytes = Files.readAllBytes(Path.of(file));
            for (java.security.cert.Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(bytes))) {
                roots.add((X509Certificate) c);
            }
        } catch (IOException | GeneralSecurityException e) {
            throw new PKIException("Could not read the federation's root certificates from " + file, e);
        }
        return roots;
    }

    public Properties getProperties() {
        return properties;
    }

    public boolean isValidCertificate(X509Certificate certificate) {
        try {
            X509Certificate current = certificate;
            List<X509Certificate> rootCertificates = rootCertificates();
            for (int i = 0; i < MAX_CHAIN_LENGTH && current != null; i++) {
                current.checkValidity();
                for (X509Certificate root : rootCertificates) {
                    if (root.equals(current)) {
                        return true;
                    }
                    if (isIssuedBy(current, root)) {
                        root.checkValidity();
                        return true;
                    }
                }
                X509Certificate issuer = getIntermediateCertificate(current);
                current = issuer != null && isIssuedBy(current, issuer) ? issuer : null;
            }
            return false;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /** The certificates that sign messages for the federation (STS, identity providers). */
    public boolean isValidSTSCertificate(X509Certificate certificate) {
        return isValidCertificate(certificate);
    }

    private static boolean isIssuedBy(X509Certificate certificate, X509Certificate issuer) {
        if (!certificate.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
            return false;
        }
        try {
            certificate.verify(issuer.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private X509Certificate getIntermediateCertificate(X509Certificate certificate) {
        byte[] extension = certificate.getExtensionValue(Extension.authorityInfoAccess.getId());
        if (extension == null) {
            return null;
        }
        AuthorityInformationAccess access = AuthorityInformationAccess.getInstance(ASN1OctetString.getInstance(extension).getOctets());
        for (AccessDescription description : access.getAccessDescriptions()) {
            if (AccessDescription.id_ad_caIssuers.equals(description.getAccessMethod())
                    && description.getAccessLocation().getTagNo() == GeneralName.uniformResourceIdentifier) {
                X509Certificate issuer = certificateCache.getCertificate(CertificateCache.Category.IntermediateCert, description.getAccessLocation().getName().toString());
                if (issuer != null) {
                    return issuer;
                }
            }
        }
        return null;
    }
}
