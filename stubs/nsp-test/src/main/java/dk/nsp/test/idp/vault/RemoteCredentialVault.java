/*
 * Stand-in for the test library's RemoteCredentialVault: credentials from a PKCS#12 (or JKS)
 * keystore read once from a URL (file: or http:), with one password for the store and its keys.
 * With firstKeyIsSystem the system credentials are the keystore's first key entry, else the one
 * under the alias SOSI:ALIAS_SYSTEM.
 */
package dk.nsp.test.idp.vault;

import dk.sosi.seal.vault.ClasspathCredentialVault;
import dk.sosi.seal.vault.CredentialPair;
import dk.sosi.seal.vault.CredentialVault;
import dk.sosi.seal.vault.CredentialVaultException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;

public class RemoteCredentialVault implements CredentialVault {

    private final CredentialPair systemCredentialPair;

    public RemoteCredentialVault(URI keystore, char[] password, boolean firstKeyIsSystem) {
        try (InputStream in = keystore.toURL().openStream()) {
            byte[] bytes = in.readAllBytes();
            KeyStore keyStore = null;
            for (String type : new String[] {"PKCS12", "JKS"}) {
                try {
                    keyStore = KeyStore.getInstance(type);
                    keyStore.load(new ByteArrayInputStream(bytes), password);
                    break;
                } catch (Exception e) {
                    keyStore = null;
                }
            }
            if (keyStore == null) {
                throw new CredentialVaultException("Keystore " + keystore + " is neither PKCS#12 nor JKS, or the password is wrong");
            }
            String alias = ClasspathCredentialVault.ALIAS_SYSTEM;
            if (firstKeyIsSystem) {
                for (String name : Collections.list(keyStore.aliases())) {
                    if (keyStore.isKeyEntry(name)) {
                        alias = name;
                        break;
                    }
                }
            }
            if (!keyStore.isKeyEntry(alias)) {
                throw new CredentialVaultException("No key under alias '" + alias + "' in " + keystore);
            }
            systemCredentialPair = new CredentialPair((X509Certificate) keyStore.getCertificate(alias), (PrivateKey) keyStore.getKey(alias, password));
        } catch (CredentialVaultException e) {
            throw e;
        } catch (Exception e) {
            throw new CredentialVaultException("Could not read keystore " + keystore, e);
        }
    }

    @Override
    public CredentialPair getSystemCredentialPair() {
        return systemCredentialPair;
    }
}
