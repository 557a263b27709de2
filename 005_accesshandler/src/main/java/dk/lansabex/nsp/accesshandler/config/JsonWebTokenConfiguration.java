/*
 * Loads the required resource jsonwebtoken.config through the shared Configuration line parser.
 */
package dk.lansabex.nsp.accesshandler.config;

/**
 * JsonWebToken configuration class.
 */
public class JsonWebTokenConfiguration extends Configuration {

    public JsonWebTokenConfiguration() {
        super("jsonwebtoken.config");
    }
}
