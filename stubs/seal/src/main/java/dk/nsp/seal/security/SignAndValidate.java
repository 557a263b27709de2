/*
 * Stand-in for the platform's SignAndValidate helper over SEAL: sets up the crypto provider the
 * same way SEAL's SignatureUtil does.
 */
package dk.nsp.seal.security;

import dk.sosi.seal.model.SignatureUtil;

import java.util.Properties;

public final class SignAndValidate {

    private SignAndValidate() {
    }

    public static Properties setupCryptoProviderForJVM() {
        return SignatureUtil.setupCryptoProviderForJVM();
    }
}
