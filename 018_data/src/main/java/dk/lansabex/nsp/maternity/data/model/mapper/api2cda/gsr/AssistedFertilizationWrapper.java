/*
 * Converts the API assisted-fertilization section into the fertility treatment component of the
 * wrapped document. The treatment type is translated to FertilityTreatmentType, the remarks pass
 * through unchanged, and the built component goes to the inherited replaceComponent.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr;

import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.cdagenerator.maternity.gsr.FertilityTreatmentType;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;
import dk.lansabex.nsp.maternity.data.model.v1.AssistedFertilizationSection;

import java.time.Instant;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.POCDMT000040Component3;

public class AssistedFertilizationWrapper extends VersionedComponentWrapper {

    public AssistedFertilizationWrapper(ClinicalDocument clinicalDocument) {
        super(clinicalDocument, CDAComponentTemplateID.DKMaternityDataCardAssistedFertilizationSection.getIdString());
    }

    public void insertComponent(AssistedFertilizationSection assistedFertilizationSection, Instant editedTime, ServiceActor newAuthor){
        // The edit time and author stamp the new component, and the remarks are passed even when
        // no treatment type is set.
        POCDMT000040Component3 fertilityTreatmentComponent = mapper.createFertilityTreatmentComponent(
                editedTime,
                newAuthor,
                translate(assistedFertilizationSection.getType()),
                assistedFertilizationSection.getRemarks()
        );

        replaceComponent(fertilityTreatmentComponent);
    }

    /**
     * Most constants map to the FertilityTreatmentType of the same name. Null input, or a constant
     * without a case, returns null, which leaves the treatment type empty.
     */
    private FertilityTreatmentType translate(AssistedFertilizationSection.TypeEnum typeEnum) {
        if (typeEnum == null) {
            return null;
        } else {
            switch (typeEnum) {
                case UNKNOWN:
                    return FertilityTreatmentType.UNKNOWN;
                case IVF:
                    return FertilityTreatmentType.IVF;
                case ICSI:
                    return FertilityTreatmentType.ICSI;
                case SPONTANEOUS:
                    return FertilityTreatmentType.SPONTANEOUS;
                case EGG_DONATION:
                    return FertilityTreatmentType.EGG_DONATION;
                case INSEMINATION:
                    return FertilityTreatmentType.INSEMINATION;
                // Two names differ between the models: HORMONE_THERAPY becomes
                // HORMONAL_STIMULATION and OVULATION_INDUCTION_IVF becomes
                // OVULATION_INDUCTION_WITHOUT_IVF. Renaming either enum means updating these
                // cases.
                case HORMONE_THERAPY:
                    return FertilityTreatmentType.HORMONAL_STIMULATION;
                case OVULATION_INDUCTION_IVF:
                    return FertilityTreatmentType.OVULATION_INDUCTION_WITHOUT_IVF;
                default:
                    return null;
            }
        }
    }
}
