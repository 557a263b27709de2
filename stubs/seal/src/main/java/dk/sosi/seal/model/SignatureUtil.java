/*
 * Stand-in for SEAL's SignatureUtil: prepares the JVM for the signing and checking that the
 * factories and federations do. It registers the BouncyCastle provider once and returns the crypto
 * properties they are built with, naming that provider.
 */
package dk.sosi.seal.model;

import java.security.Security;
import java.util.Properties;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class SignatureUtil {

    public static final String PROPERTYNAME_CRYPTOPROVIDER = "sosi:cryptoprovider";

    private SignatureUtil() {
    }

    public static synchronized Properties setupCryptoProviderForJVM() {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        Properties properties = new Properties();
        properties.setProperty(PROPERTYNAME_CRYPTOPROVIDER, BouncyCastleProvider.PROVIDER_NAME);
        return properties;
    }
}
