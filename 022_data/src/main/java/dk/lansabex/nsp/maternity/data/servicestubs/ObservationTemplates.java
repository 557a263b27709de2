/*
 * Groups observation types into four lists, split by whether they come from a clinical exam or a
 * scan and whether they concern the mother or the fetus.
 */
package dk.lansabex.nsp.maternity.data.servicestubs;

import dk.lansabex.nsp.maternity.data.model.v1.ObservationType;

import java.util.Arrays;
import java.util.List;

public class ObservationTemplates {

    /**
     * Arrays.asList gives a fixed-size list, so adding or removing an element throws
     * UnsupportedOperationException, while replacing one with set works.
     */
    public static List<ObservationType> CLINICAL_MOTHER_RELATED_TYPES = Arrays.asList(
            ObservationType.WEIGHT,
            ObservationType.BLOOD_PRESSURE,
            ObservationType.URINE,
            ObservationType.EDEMA,
            ObservationType.PUBIS_MEASUREMENTS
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
            ObservationType.DVP
    );

    /**
     * FETUS_PRESENTATION is also in the clinical fetus list, so code merging these lists may see
     * it twice.
     */
    public static List<ObservationType> SCAN_FETUS_RELATED_TYPES = Arrays.asList(
            ObservationType.UL_WEIGHT,
            ObservationType.WEIGHT_DEVIATION,
            ObservationType.FETUS_PRESENTATION
    );

}
