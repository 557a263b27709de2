/*
 * Stand-in for SEAL's ClasspathCredentialVault: credentials from a PKCS#12 or JKS keystore found
 * on the class path. The system pair is the one under the alias SOSI:ALIAS_SYSTEM.
 */
package dk.sosi.seal.vault;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Properties;

public class ClasspathCredentialVault implements CredentialVault {

    public static final String ALIAS_SYSTEM = "SOSI:ALIAS_SYSTEM";

    private final KeyStore keyStore;
    private final char[] password;

    public ClasspathCredentialVault(Properties properties, String resource, String password) throws CredentialVaultException {
        this(load(resource, password), password);
    }

    ClasspathCredentialVault(KeyStore keyStore, String password) {
        this.keyStore = keyStore;
        this.password = password == null ? new char[0] : password.toCharArray();
    }

    private static KeyStore load(String resource, String password) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader() != null ? Thread.currentThread().getContextClassLoader() : ClasspathCredentialVault.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream(resource)) {
            if (in == null) {
                throw new CredentialVaultException("Keystore '" + resource + "' not found on the class path");
            }
            return read(in.readAllBytes(), password);
        } catch (IOException e) {
            throw new CredentialVaultException("Could not read keystore '" + resource + "'", e);
        }
    }

    /** Tries PKCS#12 first, then JKS. */
    static KeyStore read(byte[] bytes, String password) {
        char[] pw = password == null ? new char[0] : password.toCharArray();
        Exception first = null;
        for (String type : new String[] {"PKCS12", "JKS"}) {
            try {
                KeyStore keyStore = KeyStore.getInstance(type);
                keyStore.load(new java.io.ByteArrayInputStream(bytes), pw);
                return keyStore;
            } catch (Exception e) {
                if (first == null) first = e;
            }
        }
        throw new CredentialVaultException("Keystore is neither PKCS#12 nor JKS, or the password is wrong", first);
    }

    protected CredentialPair getCredentialPairByAlias(String alias) throws CredentialVaultException {
        try {
            if (!keyStore.isKeyEntry(alias)) {
                throw new CredentialVaultException("No key under alias '" + alias + "' in the keystore");
            }
            return new CredentialPair((X509Certificate) keyStore.getCertificate(alias), (PrivateKey) keyStore.getKey(alias, password));
        } catch (java.security.GeneralSecurityException e) {
            throw new CredentialVaultException("Could not read key '" + alias + "'", e);
        }
    }

    @Override
    public CredentialPair getSystemCredentialPair() throws CredentialVaultException {
        return getCredentialPairByAlias(ALIAS_SYSTEM);
    }
}
