/*
 * Loads the required attributevalues.config; each name=content line lands in the inherited
 * properties, while lines without '=' become mappings.
 */
package dk.lansabex.nsp.accesshandler.config;

/**
 * SAML assertion attribute value configurations. <br>
 * The file <code>attributevalues.config</code> contains entries in the
 * following format:
 * <pre>
 * [[name]]=[[content]]
 * </pre>
 */
public class SAMLAssertionAttributeValueConfiguration extends Configuration {

    public SAMLAssertionAttributeValueConfiguration() {
        super("attributevalues.config");
    }
}
