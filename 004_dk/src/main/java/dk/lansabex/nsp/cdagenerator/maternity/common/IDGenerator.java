/*
 * Builds HL7 v3 II identifiers from an injected ObjectFactory, with shorter overloads passing null
 * for the extension and assigning authority name.
 */
package dk.lansabex.nsp.cdagenerator.maternity.common;

import org.hl7.v3.II;
import org.hl7.v3.ObjectFactory;

// Hides details about the use of less often used fields like assigningAuthorityName.
public class IDGenerator {
    private final ObjectFactory objectFactory;

    public IDGenerator(ObjectFactory objectFactory) {
        this.objectFactory = objectFactory;
    }

    public II createId(String root) {
        return createId(root, null, null);
    }

    public II createId(String root, String extension) {
        return createId(root, extension, null);
    }

    /**
     * A null argument skips its setter, so that field stays as the factory left it; createId(root)
     * sets only the root.
     */
    public II createId(String root, String extension, String assigningAuth) {
        II id = objectFactory.createII();
        if (root != null) {
            id.setRoot(root);
        }
        if (extension != null) {
            id.setExtension(extension);
        }
        if (assigningAuth != null) {
            id.setAssigningAuthorityName(assigningAuth);
        }
        return id;
    }
}
