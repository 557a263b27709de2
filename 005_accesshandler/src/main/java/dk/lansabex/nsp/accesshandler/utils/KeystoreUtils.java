/*
 * Makes sure a PKCS#12 keystore file exists under the target directory, downloading it over HTTPS
 * only when it is missing.
 */
package dk.lansabex.nsp.accesshandler.utils;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.IOUtils;

public class KeystoreUtils {
    public static void ensureNSPTestIdentityProviderKeystoreExists() throws Exception {
        Path nspTestIdentityProviderPath = Paths.get("target", "NSP_Test_Identity_Provider_sds.p12");
        // Only existence is checked, so any file already at this path is reused as it is, whatever
        // it contains.
        if (!Files.exists(nspTestIdentityProviderPath)) {
            try (InputStream in = new URL("https://downloads.example/download/attachments/190481050/NSP_Test_Identity_Provider_sds.p12").openStream();
                 FileOutputStream out = new FileOutputStream(nspTestIdentityProviderPath.toFile())) {
                IOUtils.copy(in, out);
                out.flush();
            }
        }
    }
}
