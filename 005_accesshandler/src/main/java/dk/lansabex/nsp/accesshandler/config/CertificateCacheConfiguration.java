/*
 * Reads the required cra.properties and returns a datasource name and two numeric settings, each
 * with a built-in default when its key is absent.
 */
package dk.lansabex.nsp.accesshandler.config;

public class CertificateCacheConfiguration extends Configuration {

    public CertificateCacheConfiguration() {
        super("cra.properties");
    }

    public String getCertificateAuthorityDatasourceName() {
        return getProperties().getProperty("datasource", "java:jboss/datasources/CRARO");
    }

    public long getRefreshInterval() {
        // Non-integer values throw NumberFormatException.
        return Long.parseLong(getProperties().getProperty("refreshInterval", "5"));
    }

    public long getCrlTtl() {
        return Long.parseLong(getProperties().getProperty("ttl", "60"));
    }
}
