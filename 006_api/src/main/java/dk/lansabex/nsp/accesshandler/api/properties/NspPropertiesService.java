/*
 * Loads a named properties file from the base configuration directory through
 * NspConfigLoader.INSTANCE, logs whether it was found, and wraps the result as NspProperties.
 */
package dk.lansabex.nsp.accesshandler.api.properties;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Logger;

public class NspPropertiesService {

    private static final Logger LOG = Logger.getLogger(NspPropertiesService.class.getName());

    public static NspProperties getProperties(String propertyFileName) throws IOException {
        boolean found = false;
        Properties defaultProperties = new Properties();

        // Try-with-resources closes the stream, and it skips the close when the file is missing
        // and the stream is null.
        try (InputStream inputStream = NspConfigLoader.INSTANCE.openDefault(propertyFileName)) {
            if (inputStream != null) {
                found = true;
                defaultProperties.load(inputStream);
            }
        }
        if (found) {
            LOG.info("Configuration resource loaded: " + propertyFileName);
        } else {
            LOG.warning("No configuration resource found: " + propertyFileName);
        }
        // A missing file still yields an object, backed by empty Properties.
        return new NspPropertiesImpl(defaultProperties);
    }
}
