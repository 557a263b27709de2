/*
 * Wraps a name string as the only content item of a new HL7 ON organisation name.
 */
package dk.lansabex.nsp.cdagenerator.maternity.common;

import org.hl7.v3.ON;
import org.hl7.v3.ObjectFactory;

public class ONGenerator {
    private final ObjectFactory o;

    public ONGenerator(ObjectFactory o) {
        this.o = o;
    }

    public ON createOrganisationName(String name) {
        ON on = o.createON();
        on.getContent().add(name);
        return on;
    }
}
