/*
 * Reads typed settings from the Properties object given at construction, which it keeps and reads
 * on each call without copying it. String lookups give null, or the given default, when a key is
 * absent; getInt and getBoolean parse the raw text and give the default when the key is absent.
 */
package dk.lansabex.nsp.accesshandler.api.properties;

import java.util.Properties;

/**
 * NspProperties backed by a loaded Properties object; missing or unparsable values give the
 * default.
 */
public class NspPropertiesImpl implements NspProperties {

    private final Properties properties;

    public NspPropertiesImpl(Properties properties) {
        this.properties = properties;
    }

    @Override
    public String getString(String key) {
        return properties.getProperty(key);
    }

    @Override
    public String getString(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        String value = properties.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            // Integer.parseInt rejects text such as "thirty" or "30 " with a trailing space, and
            // those values also give the default.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        String value = properties.getProperty(key);
        // Boolean.parseBoolean ignores case and returns false for any text other than true, so a
        // present but misspelt value gives false rather than the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }
}
