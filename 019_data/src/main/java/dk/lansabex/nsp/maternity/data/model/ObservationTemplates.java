/*
 * Groups observation types into four fixed lists, split by source (clinical visit or scan) and by
 * subject (mother or fetus). FETUS_PRESENTATION appears in both the clinical and the scan fetus
 * lists, so one type can belong to more than one group.
 */
package dk.lansabex.nsp.maternity.data.model;

import dk.lansabex.nsp.maternity.data.model.v1.ObservationType;

import java.util.Arrays;
import java.util.List;

public class ObservationTemplates {
    /**
     * Arrays.asList gives a fixed-size list: elements can be replaced with set, but add or remove
     * throws UnsupportedOperationException.
     */
    public static List<ObservationType> CLINICAL_MOTHER_RELATED_TYPES = Arrays.asList(
            ObservationType.WEIGHT,
            ObservationType.BLOOD_PRESSURE,
            ObservationType.URINE,
            ObservationType.EDEMA,
            ObservationType.PUBIS_MEASUREMENTS,
            ObservationType.GESTATION_AGE
    );

    public static List<ObservationType> CLINICAL_FETUS_RELATED_TYPES = Arrays.asList(
            ObservationType.FETUS_PRESENTATION,
            ObservationType.FETUS_WEIGHT_ESTIMATE,
            ObservationType.FETUS_ACTIVITY
    );

    public static List<ObservationType> SCAN_MOTHER_RELATED_TYPES = Arrays.asList(
            ObservationType.AMNIOTIC_FLUID,
            ObservationType.FLOW,
            ObservationType.CERVIX,
            ObservationType.DVP,
            ObservationType.GESTATION_AGE_ULTRASOUND
    );

    public static List<ObservationType> SCAN_FETUS_RELATED_TYPES = Arrays.asList(
            ObservationType.FETUS_WEIGHT_ESTIMATE_ULTRASOUND,
            ObservationType.WEIGHT_DEVIATION,
            ObservationType.FETUS_PRESENTATION_ULTRASOUND,
            ObservationType.FETUS_PRESENTATION
    );
}
