package dk.lansabex.nsp.maternity.facade.common.seal;

import dk.sosi.seal.vault.CredentialPair;
import dk.sosi.seal.vault.CredentialVault;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A credential vault over the one certificate and private key that SealContext reads from the
 * facade's keystore: the system credential the facade signs its STS requests and IDWS calls with.
 */
public class CredentialVaultWrapper implements CredentialVault {

    private final CredentialPair credentialPair;

    public CredentialVaultWrapper(X509Certificate certificate, PrivateKey privateKey) {
        this.credentialPair = new CredentialPair(certificate, privateKey);
    }

    @Override
    public CredentialPair getSystemCredentialPair() {
        return credentialPair;
    }
}
