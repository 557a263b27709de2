/*
 * Builds an HL7 person name from a Name, adding parts in a fixed order: prefix, given name, middle
 * name, family name. Each part is added only when it is non-null and non-empty, so a Name with
 * every part blank gives an empty PN.
 */
package dk.lansabex.nsp.cdagenerator.maternity.common;

import dk.lansabex.nsp.cdagenerator.maternity.Name;

import org.hl7.v3.EnFamily;
import org.hl7.v3.EnGiven;
import org.hl7.v3.EnPrefix;
import org.hl7.v3.ObjectFactory;
import org.hl7.v3.PN;

/**
 * Person names: prefix, given and middle names as given parts, family name as family part.
 */
public class PNGenerator {
    private final ObjectFactory o;

    public PNGenerator(ObjectFactory o) {
        this.o = o;
    }

    public PN createPersonName(Name name) {
        PN pn = o.createPN();
        // isEmpty does not trim, so a value of spaces is still written.
        if (name.getPrefixName() != null && !name.getPrefixName().isEmpty()) {
            EnPrefix prefix = o.createEnPrefix();
            prefix.getContent().add(name.getPrefixName());
            pn.getContent().add(o.createENPrefix(prefix));
        }
        addGiven(pn, name.getGivenName());
        // The middle name becomes a second given element, placed after the first name.
        addGiven(pn, name.getMiddleName());
        if (name.getFamilyName() != null && !name.getFamilyName().isEmpty()) {
            EnFamily family = o.createEnFamily();
            family.getContent().add(name.getFamilyName());
            pn.getContent().add(o.createENFamily(family));
        }
        return pn;
    }

    private void addGiven(PN pn, String value) {
        if (value != null && !value.isEmpty()) {
            EnGiven given = o.createEnGiven();
            given.getContent().add(value);
            // The part is wrapped in its element by createENGiven before it goes into the PN's
            // mixed content list.
            pn.getContent().add(o.createENGiven(given));
        }
    }
}
