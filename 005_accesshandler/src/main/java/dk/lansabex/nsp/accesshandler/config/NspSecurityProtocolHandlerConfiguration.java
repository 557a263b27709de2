/*
 * Reads the required security.properties and exposes the keystore file, password and alias used
 * for signing.
 */
package dk.lansabex.nsp.accesshandler.config;

/**
 * NSP SPH configuration class
 */
public class NspSecurityProtocolHandlerConfiguration extends Configuration {

    public NspSecurityProtocolHandlerConfiguration() {
        super("security.properties");
    }

    /**
     * Get the filename for the signature keystore
     *
     * @return the keystore filename
     */
    public String getSigningKeystoreFilename() {
        // Returns null when the key is absent; unlike the alias, no default is given.
        return getProperties().getProperty("signing.keystore.filename");
    }

    /**
     * Get the password for the signature keystore
     *
     * @return the keystore password
     */
    public String getSigningKeystorePassword() {
        return getProperties().getProperty("signing.keystore.password");
    }

    /**
     * Get the alias for the certificate and private key to sign responses with
     *
     * @return the keystore alias
     */
    public String getSigningKeystoreAlias() {
        // The alias falls back to a built-in name when signing.keystore.alias is not set.
        return getProperties().getProperty("signing.keystore.alias", "SOSI:ALIAS_SYSTEM");
    }
}
