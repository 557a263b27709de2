/*
 * Keeps an in-memory snapshot of two things, both loaded from a JDBC data source named through
 * JNDI: the CRL table (last-modified and next-update times per CRL URL) and the revoked serial
 * numbers per URL. The single instance loads the snapshot in its constructor, and if that load
 * fails the class fails to initialize. It then schedules itself on a one-thread executor to reload
 * at a configured interval in minutes. Each reload builds a fresh Cache and swaps it in through an
 * AtomicReference, so lookups always read one complete snapshot and a failed reload leaves the
 * previous one in place.
 */
package dk.lansabex.nsp.accesshandler.cra;

import dk.lansabex.nsp.accesshandler.config.CertificateCacheConfiguration;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * A cache containing the urls from the CA's serial numbers of revoked certificates and the names and last updated dates of CRL's.
 */
public class CertificateRevocationCache implements Runnable {
    private static final Logger LOG = Logger.getLogger(CertificateRevocationCache.class.getName());

    /**
     * Statics are initialized in declaration order, and the instance's constructor uses both the
     * executor and the configuration, so both must stay declared above instance.
     */
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new NspThreadFactory());
    private static final CertificateCacheConfiguration configuration = new CertificateCacheConfiguration();
    private static final CertificateRevocationCache instance = new CertificateRevocationCache();

    /**
     * Replaced as a whole and never mutated after being set, so readers need no locking.
     */
    private final AtomicReference<Cache> cache = new AtomicReference<>();
    private final String craJndiName = configuration.getCertificateAuthorityDatasourceName();

    /**
     * Any failure of the first load is logged and turned into IllegalStateException. Because this
     * runs from a static initializer, the class then fails to initialize and instance() can never
     * be reached.
     */
    private CertificateRevocationCache() {
        try {
            refreshCertificateRevocationList();
        } catch(NamingException e) {
            LOG.log(Level.SEVERE, "Could not update from the Certificate Revocation Authority datasource: " + craJndiName, e);
            throw new IllegalStateException("Could not find Certificate Revocation Authority datasource: " + craJndiName, e);
        } catch (SQLException e) {
            LOG.log(Level.SEVERE, "Could not update from the Certificate Revocation Authority datasource", e);
            throw new IllegalStateException("Could not read from the Certificate Revocation Authority datasource", e);
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "Could not update from the Certificate Revocation Authority datasource", t);
            throw new IllegalStateException("Could not read from the Certificate Revocation Authority datasource", t);
        }
        // The first scheduled reload runs one interval after construction, and each later one runs
        // one interval after the previous one finishes, so reloads never overlap.
        executor.scheduleWithFixedDelay(this, configuration.getRefreshInterval(), configuration.getRefreshInterval(), TimeUnit.MINUTES);
        LOG.info("The Certificate Revocation Cache will be refreshed every " + configuration.getRefreshInterval() + " minutes.");
    }

    public static CertificateRevocationCache instance() {
        return instance;
    }

    /**
     * Catches everything because an exception escaping a task on a ScheduledExecutorService
     * cancels its further runs; a failed reload just keeps the old snapshot.
     */
    @Override
    public void run() {
        try {
            refreshCertificateRevocationList();
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "Could not update from the Certificate Revocation Authority datasource", t);
        }
    }

    /**
     * Runs both queries on one connection and fills a new Cache, publishing it only after both
     * loops complete, so an exception at any point leaves the old snapshot current. The statements
     * and the connection are closed in the finally block, and a failure while closing is only
     * logged.
     */
    private void refreshCertificateRevocationList() throws SQLException, NamingException {
        LOG.info("Updating the Certificate Revocation Cache");
        Connection connection = null;
        PreparedStatement crlsStatement = null;
        PreparedStatement revokedCertificatesStatement = null;
        try {
            DataSource dataSoure = (DataSource) new InitialContext().lookup(craJndiName);
            connection = dataSoure.getConnection();
            crlsStatement = connection.prepareStatement(CRL_SQL);
            revokedCertificatesStatement = connection.prepareStatement(REVOKED_SQL);

            int certificateRevocationsLists = 0;
            Cache cache = new Cache();
            ResultSet resultSet = crlsStatement.executeQuery();
            while (resultSet.next()) {
                certificateRevocationsLists++;
                String url = resultSet.getString("url");
                // If a URL appears twice, the values from its last row win. getLong yields 0 for
                // SQL NULL, so both maps always get the same keys and a known URL never has a null
                // nextUpdate.
                cache.lastModified.put(url, resultSet.getLong("lastmodified"));
                cache.nextUpdate.put(url, resultSet.getLong("nextupdate"));
            }
            LOG.info("Found " + certificateRevocationsLists + " certificate revocation lists");

            int revokedCertificates = 0;
            ResultSet revokedResultSet = revokedCertificatesStatement.executeQuery();
            while (revokedResultSet.next()) {
                revokedCertificates++;
                String url = revokedResultSet.getString("url");
                String encodedSerialNumber = revokedResultSet.getString("serialnumber");
                BigInteger serialnumber;
                // Serial numbers are parsed as decimal text, so a non-numeric value throws
                // NumberFormatException and aborts the reload. A NULL serial is kept as a null
                // entry, which isRevoked treats as revoking every serial under that URL.
                if (encodedSerialNumber != null) {
                    serialnumber = new BigInteger(encodedSerialNumber);
                } else {
                    serialnumber = null;
                }

                Set<BigInteger> serialnumbers = cache.revoked.get(url);
                if (serialnumbers == null) {
                    serialnumbers = new HashSet<>();
                    cache.revoked.put(url, serialnumbers);
                }
                serialnumbers.add(serialnumber);
            }
            LOG.info("Found " + revokedCertificates + " revoked certificates");
            this.cache.set(cache);
        } finally {
            try {
                if (crlsStatement != null) {
                    crlsStatement.close();
                }
                if (revokedCertificatesStatement != null) {
                    revokedCertificatesStatement.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (SQLException e) {
                LOG.log(Level.SEVERE, "Could not clean database connection", e);
            }
        }
    }

    /**
     * Returns null for a URL absent from the crl table, which the guard treats as an unknown
     * issuer.
     */
    public Long getLastModified(String crlUrl) {
        return cache.get().lastModified.get(crlUrl);
    }

    public Long getNextUpdate(String crlUrl) {
        return cache.get().nextUpdate.get(crlUrl);
    }

    /**
     * True only when the URL's set holds the null entry, meaning the whole CRL, and so its issuer,
     * is marked revoked.
     */
    public boolean isRevoked(String crlUrl) {
        return isRevoked(crlUrl, null);
    }

    /**
     * False for an unknown URL. Example: with the set {5, 7}, serial 7 gives true and 9 gives
     * false; with {null, 5}, any serial gives true.
     */
    public boolean isRevoked(String crlUrl, BigInteger serialNumber) {
        Set<BigInteger> serialNumbers = cache.get().revoked.get(crlUrl);
        return serialNumbers != null && (serialNumbers.contains(serialNumber) || serialNumbers.contains(null));
    }

    private static class Cache {
        private final Map<String, Long> lastModified = new HashMap<>();
        private final Map<String, Long> nextUpdate = new HashMap<>();
        private final Map<String, Set<BigInteger>> revoked = new HashMap<>();
    }

    private static final String CRL_SQL =
            "SELECT url, lastmodified, nextupdate FROM crl";

    private static final String REVOKED_SQL =
            "SELECT c.url as url, r.serialnumber as serialnumber FROM revoked r INNER JOIN crl c ON (r.crlid=c.id)";

    /**
     * Names each executor thread after this class plus a counter starting at 1, for example
     * CertificateRevocationCache-1.
     */
    private static class NspThreadFactory implements ThreadFactory {
        private static final AtomicInteger threadIndex = new AtomicInteger(0);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, CertificateRevocationCache.class.getSimpleName() + "-" + threadIndex.incrementAndGet());
        }
    }

    /**
     * The guard adds this value, as minutes, to a CRL's next-update time to decide whether the CRL
     * is still usable.
     */
    public long getCrlTtl() {
        return configuration.getCrlTtl();
    }
}
