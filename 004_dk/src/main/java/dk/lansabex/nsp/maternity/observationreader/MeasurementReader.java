package dk.lansabex.nsp.maternity.observationreader;

import java.util.List;

import org.hl7.v3.POCDMT000040Component3;

/**
 * The name MeasurementParser reads measurement observations by; CDAObservationReader does the work.
 */
public class MeasurementReader extends CDAObservationReader {
    public MeasurementReader(List<POCDMT000040Component3> components) {
        super(components);
    }
}
