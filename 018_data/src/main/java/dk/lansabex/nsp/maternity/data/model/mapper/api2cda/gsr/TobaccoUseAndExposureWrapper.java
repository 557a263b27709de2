/*
 * Converts an API tobacco use and exposure section to the CDA smoking section. Four enum answers
 * are translated to generator types, and the end date is passed through as is. The built component
 * replaces any section with the same template ID in the document, or is appended. Two overloaded
 * translate methods handle the enum types, and Java picks one by argument type.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr;

import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.cdagenerator.maternity.gsr.SmokingType;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;
import dk.lansabex.nsp.maternity.data.model.v1.TobaccoUseAndExposureSection;
import dk.lansabex.nsp.maternity.data.model.v1.YesNoEnum;

import java.time.Instant;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.POCDMT000040Component3;

public class TobaccoUseAndExposureWrapper extends VersionedComponentWrapper {

    public TobaccoUseAndExposureWrapper(ClinicalDocument clinicalDocument) {
        super(clinicalDocument, CDAComponentTemplateID.DKMaternityDataCardTobaccoUseAndExposureSection.getIdString());
    }

    public void insertComponent(TobaccoUseAndExposureSection tobaccoUseAndExposureSection, Instant editedTime, ServiceActor newAuthor) {
        // Arguments map by position. The tobacco user answer goes through the SmokingType
        // overload, and the next three YesNoEnum answers go through the Boolean overload.
        POCDMT000040Component3 smokingComponent = mapper.createSmokingComponent(
                editedTime,
                newAuthor,
                translate(tobaccoUseAndExposureSection.getTobaccoUser()),
                translate(tobaccoUseAndExposureSection.getSmokeDuringPregnancy()),
                translate(tobaccoUseAndExposureSection.getReferredToTobaccoCessationEducation()),
                translate(tobaccoUseAndExposureSection.getExposureToEnvironmentalTobaccoSmoke()),
                tobaccoUseAndExposureSection.getEndDate());
        replaceComponent(smokingComponent);
    }

    /**
     * Unknown constants return null here instead of throwing. For example, FORMER_LONG_AGO becomes
     * STOPPED_BEFORE_PREGNANCY and ACTIVE becomes YES.
     */
    private SmokingType translate(TobaccoUseAndExposureSection.TobaccoUserEnum tobaccoUserEnum) {
        if (tobaccoUserEnum == null) {
            return null;
        }
        switch (tobaccoUserEnum) {
            case ACTIVE:
                return SmokingType.YES;
            case NEVER:
                return SmokingType.NO;
            case FORMER_LONG_AGO:
                return SmokingType.STOPPED_BEFORE_PREGNANCY;
            case FORMER_BECAUSE_PREGNANCY:
                return SmokingType.STOPPED_BECAUSE_OF_PREGNANCY;
            default:
                return null;
        }
    }

    /**
     * Returns a boxed Boolean so that a null answer reaches the mapper as null, not false. Any
     * constant other than TRUE or FALSE also gives null.
     */
    private Boolean translate(YesNoEnum smokeDuringPregnancy) {
        if (smokeDuringPregnancy == null) {
            return null;
        }
        switch (smokeDuringPregnancy) {
            case TRUE:
                return true;
            case FALSE:
                return false;
            default:
                return null;
        }
    }
}
