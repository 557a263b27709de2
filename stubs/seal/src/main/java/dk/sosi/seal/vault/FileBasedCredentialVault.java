/*
 * Stand-in for SEAL's FileBasedCredentialVault: credentials from a PKCS#12 or JKS keystore file.
 * The system pair is the one under the alias SOSI:ALIAS_SYSTEM.
 */
package dk.sosi.seal.vault;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

public class FileBasedCredentialVault extends ClasspathCredentialVault {

    public FileBasedCredentialVault(Properties properties, File keyStoreFile, String password) throws CredentialVaultException {
        super(read(readFile(keyStoreFile), password), password);
    }

    private static byte[] readFile(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new CredentialVaultException("Could not read keystore file '" + file + "'", e);
        }
    }
}
