package dk.lansabex.nsp.accesshandler.api.properties;

/**
 * Lookups return a default or null rather than throwing for missing or unparsable values.
 */
public interface NspProperties {

    /**
     * Get the value of <code>key</code> as a string.
     * <br/>
     * If the key is not found, null will be returned.
     *
     * @param key
     *
     * @return the value of the property or null if it is not found
     */
    String getString(String key);

    /**
     * Get the value of <code>key</code> as a string.
     * <br/>
     * If the key is not found, a default value will be returned.
     *
     * @param key
     * @param defaultValue
     *
     * @return the value of the property
     */
    String getString(String key, String defaultValue);

    /**
     * Get the value of <code>key</code> as an int.
     * <br/>
     * The default value will be returned if the key doesnt exist, or the
     * property does not contain a valid int value as decoded by
     * Integer.parseInt(String).
     *
     * @param key
     * @param defaultValue
     *
     * @return the value of the property as an int
     */
    int getInt(String key, int defaultValue);

    /**
     * Get the value of <code>key</code> as a boolean value. <br/>
     * This method follows {@link java.lang.Boolean#parseBoolean(java.lang.String)
     * } strictly, in that true is via case insensitive TRUE value.
     * <br/>
     * The default value will be returned if the key doesnt exist.
     *
     * @param key
     * @param defaultValue
     *
     * @return either the parsed value or the default value
     */
    boolean getBoolean(String key, boolean defaultValue);
    
}
