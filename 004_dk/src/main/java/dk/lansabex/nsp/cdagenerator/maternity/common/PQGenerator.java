/*
 * Builds an HL7 physical quantity from unit and value strings passed through unchanged, e.g. unit
 * "kg", value "3.4".
 */
package dk.lansabex.nsp.cdagenerator.maternity.common;

import org.hl7.v3.ObjectFactory;
import org.hl7.v3.PQ;

public class PQGenerator {
    private final ObjectFactory o;

    public PQGenerator(ObjectFactory o) {
        this.o = o;
    }

    public PQ createPQ(String unit, String value) {
        PQ pq = o.createPQ();
        pq.setUnit(unit);
        pq.setValue(value);
        return pq;
    }
}
