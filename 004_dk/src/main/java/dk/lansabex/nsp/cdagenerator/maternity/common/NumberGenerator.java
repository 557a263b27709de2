/*
 * Wraps a nullable Integer as an HL7 INT: null gets the NO_INFORMATION null flavor, otherwise the
 * value is stored as a BigInteger.
 */
package dk.lansabex.nsp.cdagenerator.maternity.common;

import java.math.BigInteger;

import org.hl7.v3.INT;
import org.hl7.v3.ObjectFactory;

public class NumberGenerator {
    private final ObjectFactory o;

    public NumberGenerator(ObjectFactory o) {
        this.o = o;
    }

    public INT createINT(Integer i) {
        INT value = o.createINT();
        if (i == null) {
            value.getNullFlavors().add(NullFlavor.NO_INFORMATION.getCode());
        } else {
            value.setValue(BigInteger.valueOf(i));
        }
        return value;
    }
}
