/*
 * Resolves configuration files against a base directory chosen once, at construction, from
 * nsp.config.dir or else jboss.server.config.dir. open looks in a subdirectory named after the
 * servlet context path, while openDefault looks in the base directory itself. Both return null
 * instead of failing when no usable base directory was found or the file is absent.
 */
package dk.lansabex.nsp.accesshandler.api.properties;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

public class NspConfigLoaderImpl implements NspConfigLoader {

    private final Logger LOG = Logger.getLogger(this.getClass().getName());
    private static final String NSP_CONFIG_DIR = "nsp.config.dir";
    private static final String JBOSS_CONFIG_DIR = "jboss.server.config.dir";
    private final File nspConfigDir;

    public NspConfigLoaderImpl() {
        // The JBoss directory is only the fallback, so a set nsp.config.dir wins even when it
        // names a missing directory.
        String nspConfig = System.getProperty(NSP_CONFIG_DIR,
                System.getProperty(JBOSS_CONFIG_DIR));
        if (nspConfig == null) {
            LOG.warning("System property undefined: " + NSP_CONFIG_DIR + " - all configuration will be ignored");
            nspConfigDir = null;
        } else {
            File nspConfigDir = new File(nspConfig);
            if (nspConfigDir.exists() && nspConfigDir.isDirectory()) {
                this.nspConfigDir = nspConfigDir;
            } else {
                this.nspConfigDir = null;
                LOG.warning("Config dir " + nspConfigDir + " is not a directory. Configuration will be ignored.");
            }
        }
    }

    @Override
    public InputStream open(String resourcePath, ServletContext servletContext) throws FileNotFoundException {
        if (nspConfigDir == null) {
            return null;
        }
        // For example, context path /app and resource x.properties resolve to
        // <base>/app/x.properties.
        File configDir = new File(nspConfigDir, servletContext.getContextPath());
        File configFile = new File(configDir, resourcePath);
        // The caller owns the returned stream and must close it.
        return configFile.exists() ? new BufferedInputStream(new FileInputStream(configFile)) : null;
    }

    @Override
    public InputStream openDefault(String resourcePath) throws FileNotFoundException {
        if (nspConfigDir == null) {
            return null;
        }
        File configFile = new File(nspConfigDir, resourcePath);
        return configFile.exists() ? new BufferedInputStream(new FileInputStream(configFile)) : null;
    }
}
