/*
 * Keeps certificates in an in-memory HashMapCertificateCache. On a miss for an intermediate
 * certificate, it reads the certificate by URL from the caintermediate table of the CRA data
 * source. A certificate found there is decoded from Base64 and stored in memory, so later lookups
 * skip the database; misses in other categories simply return null. The data source is looked up
 * through JNDI once, in the constructor, which throws IllegalStateException if the name cannot be
 * resolved.
 */
package dk.lansabex.nsp.accesshandler.cra;

import dk.lansabex.nsp.accesshandler.config.CertificateCacheConfiguration;
import dk.sosi.seal.pki.CertificateCache;
import dk.sosi.seal.pki.PKIException;
import dk.sosi.seal.pki.impl.HashMapCertificateCache;
import dk.sosi.seal.xml.CertificateParser;
import dk.sosi.seal.xml.XmlUtil;

import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class CraDbCertificateCache implements CertificateCache {

    private static final Logger LOGGER = Logger.getLogger(CraDbCertificateCache.class.getName());
    private static final CertificateCacheConfiguration configuration = new CertificateCacheConfiguration();
    private final CertificateCache cache;
    private final DataSource dataSource;


    public CraDbCertificateCache() {
        cache = new HashMapCertificateCache();
        String craJndiName = configuration.getCertificateAuthorityDatasourceName();
        try {
            dataSource = (DataSource) new InitialContext().lookup(craJndiName);
        } catch (NamingException e) {
            throw new IllegalStateException("Failed to initialize DataSource from JNDI: " + craJndiName, e);
        }
    }

    @Override
    public void putCertificate(CertificateCache.Category category, String key, X509Certificate certificate) throws PKIException {
        cache.putCertificate(category, key, certificate);
    }

    /**
     * A key the database does not have is not remembered, so repeated lookups of an absent
     * intermediate certificate query the database every time.
     */
    @Override
    public X509Certificate getCertificate(CertificateCache.Category category, String key) throws PKIException {
        X509Certificate certificate = cache.getCertificate(category, key);
        if (certificate == null && category == Category.IntermediateCert) {
            certificate = loadIntermediateFromDatabase(key);
            if (certificate != null) {
                putCertificate(category, key, certificate);
            }
        }
        return certificate;
    }

    /**
     * Exactly one matching row yields the decoded certificate. A second row raises PKIException,
     * and a database error is wrapped in PKIException; these are thrown without being declared and
     * so propagate unchecked to getCertificate's caller. No rows logs at severe level and returns
     * null, and a row whose certificate column is NULL also returns null, through decode, without
     * that log.
     */
    private X509Certificate loadIntermediateFromDatabase(String key) {
        LOGGER.fine("Reading intermediate certificate '" + key + "' from CRA");
        try (Connection connection = dataSource.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(SQL_GET_INTERMEDIATE)) {
            preparedStatement.setString(1, key);
            try (ResultSet rs = preparedStatement.executeQuery()) {
                if (rs.next()) {
                    String encodedCertificate = rs.getString("certificate");
                    if (rs.next()) {
                        throw new PKIException("More than one intermediate certificate '" + key + "' found in CRA");
                    }
                    return decode(encodedCertificate);
                }
            }
        } catch (SQLException e) {
            throw new PKIException("Could not read intermediate certificate '" + key + "' from CRA", e);
        }
        LOGGER.severe("intermediate certificate '" + key + "' not found in CRA");
        return null;
    }

    /**
     * Decode certificate.
     *
     * @param encodedCertificate Base64-encoded binary certificate, may be null
     * @return An instance of X509Certificate or null if input was null
     */
    public static X509Certificate decode(String encodedCertificate) {
        if (encodedCertificate == null) {
            return null;
        }
        byte[] certificateAsBytes = XmlUtil.fromBase64(encodedCertificate);
        return CertificateParser.asCertificate(certificateAsBytes);
    }

    private static final String SQL_GET_INTERMEDIATE = "SELECT certificate FROM caintermediate WHERE url = ?";
}
