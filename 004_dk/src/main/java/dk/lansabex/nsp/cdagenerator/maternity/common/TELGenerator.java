/*
 * Builds HL7 telecom values as a URL scheme plus the raw value, with one optional use code; a
 * missing value can be written as a null flavor instead.
 */
package dk.lansabex.nsp.cdagenerator.maternity.common;

import org.hl7.v3.ObjectFactory;
import org.hl7.v3.TEL;

/**
 * Telecom addresses as URLs (tel:, fax:, mailto:) with an optional use code.
 */
public class TELGenerator {
    private final ObjectFactory o;

    public TELGenerator(ObjectFactory o) {
        this.o = o;
    }

    public TEL telephone(String value, Use use) {
        return create("tel:", value, use);
    }

    public TEL fax(String value, Use use) {
        return create("fax:", value, use);
    }

    public TEL email(String value, Use use) {
        return create("mailto:", value, use);
    }

    public TEL createNullFlavor(NullFlavor nullFlavor) {
        TEL tel = o.createTEL();
        tel.getNullFlavors().add(nullFlavor.getCode());
        return tel;
    }

    private TEL create(String scheme, String value, Use use) {
        TEL tel = o.createTEL();
        // The value is not checked: telephone("12345678", Use.WORK_PLACE) gives "tel:12345678"
        // with use "WP", and a null value gives "tel:null".
        tel.setValue(scheme + value);
        // A null use adds no use code at all.
        if (use != null) {
            tel.getUses().add(use.getCode());
        }
        return tel;
    }
}
