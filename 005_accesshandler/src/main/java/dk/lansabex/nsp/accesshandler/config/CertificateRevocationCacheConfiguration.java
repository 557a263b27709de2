/*
 * Supplies the CRL cache settings, read from "cra.properties" through the Configuration
 * superclass, with a built-in default for each key that is missing.
 */
package dk.lansabex.nsp.accesshandler.config;

/**
 * Konfiguration af cachen som holder på CRA'ens CRL
 */

@SuppressWarnings("WeakerAccess")
public class CertificateRevocationCacheConfiguration extends Configuration {

    public CertificateRevocationCacheConfiguration() {
        super("cra.properties");
    }

    /**
     * Hvor skal CRL hentes fra?
     * @return navnet på den datasource som kan hente den seneste CRL
     */
    public String getCertificateRevocationAuthorityDatasourceName() {
        return getProperties().getProperty("datasource", "java:jboss/datasources/CRARO");
    }

    /**
     * Hvor ofte skal den seneste CRL hentes?
     * @return interval
     */
    public long getRefreshInterval() {
        // A value that is not a whole number makes Long.parseLong throw NumberFormatException.
        return Long.parseLong(getProperties().getProperty("refreshInterval", "5"));
    }

    /**
     * Hvor lang tid holder CRL indenfor gyldig CRL info, inden den betragtes som forældet?
     * @return TTL
     */
    public long getCrlTtl() {
        // The default of 60 is twelve times the default refresh interval of 5.
        return Long.parseLong(getProperties().getProperty("ttl", "60"));
    }
}
