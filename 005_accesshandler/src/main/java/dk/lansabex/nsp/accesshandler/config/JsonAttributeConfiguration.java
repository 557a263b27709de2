/*
 * Loads jsonattributes.config as an optional resource; when it is missing the configuration has no
 * properties and no mappings.
 */
package dk.lansabex.nsp.accesshandler.config;

/**
 * Configuration for generating attributes from the Json Web Tokens.<br>
 * Contents of jsonattributes.config:
 * <pre>
 * [[identifier]]=[[patternAndMatchingGroup]]=[[type]]=[[format]]=[[attribute]]
 * </pre>
 */
public class JsonAttributeConfiguration extends Configuration {

    public JsonAttributeConfiguration() {
        super("jsonattributes.config", false);
    }
}
