/*
 * Makes sure the test identity provider's PKCS#12 keystore (alias "1", password "keystore-password")
 * is at target/NSP_Test_Identity_Provider_sds.p12. It is fetched from the URL the setting
 * nsp.test.keystore.url names; without the setting, it is the keystore the test identity provider
 * (stubs/nsp-test) has from the certificate authority made on this machine, whose CRL TestHelper's
 * CRA database knows and whose root the test federation trusts. The test service consumer's
 * keystore comes from there too.
 */
package dk.lansabex.nsp.accesshandler.utils;

import dk.nsp.test.idp.vault.LocalCertificateAuthority;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.IOUtils;

public class KeystoreUtils {

    public static final String PASSWORD = LocalCertificateAuthority.PASSWORD;

    public static void ensureNSPTestIdentityProviderKeystoreExists() throws Exception {
        Path nspTestIdentityProviderPath = Paths.get("target", "NSP_Test_Identity_Provider_sds.p12");
        // Only existence is checked, so any file already at this path is reused as it is, whatever
        // it contains.
        if (!Files.exists(nspTestIdentityProviderPath)) {
            try (InputStream in = new URL(testIdentityProviderKeystoreUrl()).openStream();
                 FileOutputStream out = new FileOutputStream(nspTestIdentityProviderPath.toFile())) {
                IOUtils.copy(in, out);
                out.flush();
            }
        }
    }

    public static String testIdentityProviderKeystoreUrl() {
        String url = System.getProperty("nsp.test.keystore.url");
        return url != null ? url : LocalCertificateAuthority.instance().identityProviderKeystore().toUri().toString();
    }

    public static String testServiceConsumerKeystoreUrl() {
        return LocalCertificateAuthority.instance().serviceConsumerKeystore().toUri().toString();
    }
}
