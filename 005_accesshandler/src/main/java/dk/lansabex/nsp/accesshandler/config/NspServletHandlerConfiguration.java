/*
 * Reads the required handler.properties; getBufferSize parses the buffersize key, 8192 by default,
 * and throws NumberFormatException for non-integer values.
 */
package dk.lansabex.nsp.accesshandler.config;

/**
 * NSP servlet handler configuration class
 */
public class NspServletHandlerConfiguration extends Configuration {

    public NspServletHandlerConfiguration() {
        super("handler.properties");
    }

    /**
     * Get the size of the response buffer
     *
     * @return the buffer size
     */
    public int getBufferSize() {
        return Integer.valueOf(getProperties().getProperty("buffersize", "8192"));
    }
}
