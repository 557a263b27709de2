/*
 * Loads the required elementtexts.config; Properties.load takes the text before the first
 * unescaped '=', ':' or whitespace as the key and the rest as the value.
 */
package dk.lansabex.nsp.accesshandler.config;

/**
 * The file elementtexts.config contains paths in an xml document to an element.
 * The found element will then be processed to construct attributes. The syntax
 * for this file is:
 * <pre>
 * [[path]]=[[matchingGroup]]=[[types]]=[[format]]=[[attribute]]
 * </pre>
 */
public class XMLElementTextConfiguration extends Configuration {

    public XMLElementTextConfiguration() {
        super("elementtexts.config");
    }
}
