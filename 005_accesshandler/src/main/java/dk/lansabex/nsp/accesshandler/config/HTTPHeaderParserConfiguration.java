/*
 * Loads the required resource httpheaders.config, exposing its properties and mappings unchanged.
 */
package dk.lansabex.nsp.accesshandler.config;

public class HTTPHeaderParserConfiguration extends Configuration {

    public HTTPHeaderParserConfiguration() {
        super("httpheaders.config");
    }
}
