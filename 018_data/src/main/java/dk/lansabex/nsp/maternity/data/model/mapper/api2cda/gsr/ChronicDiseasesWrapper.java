/*
 * Converts the chronic diseases section, a list of condition codes plus a comment, into the
 * chronic diseases component of the wrapped document. The list is expanded into one boolean flag
 * per known condition, which the inherited mapper's createChronicDiseasesComponent takes by
 * position. The result then replaces the component under the chronic diseases template id.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr;

import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;
import dk.lansabex.nsp.maternity.data.model.v1.ChronicDiseasesSection;

import java.time.Instant;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.POCDMT000040Component3;

public class ChronicDiseasesWrapper extends VersionedComponentWrapper {

    public ChronicDiseasesWrapper(ClinicalDocument clinicalDocument) {
        super(clinicalDocument, CDAComponentTemplateID.DKMaternityDataCardChronicDiseasesSection.getIdString());
    }

    public void insertComponent(ChronicDiseasesSection chronicDiseasesSection, Instant editedTime, ServiceActor newAuthor){
        // A flag is true only when the conditions list is non-null and contains that constant. A
        // null or empty list sets every flag false, duplicates make no difference, and the
        // argument order must match the mapper's parameters. For example, conditions [THYROID,
        // GBS] set the third and eleventh flags true and all others false. The comment passes
        // through unchanged, separate from the flags.
        POCDMT000040Component3 chronicDiseasesComponent = mapper.createChronicDiseasesComponent(
                editedTime,
                newAuthor,
                chronicDiseasesSection.getConditions() !=null && chronicDiseasesSection.getConditions().contains(ChronicDiseasesSection.ConditionsEnum.CIRCULATORY_SYSTEM),
                chronicDiseasesSection.getConditions() !=null && chronicDiseasesSection.getConditions().contains(ChronicDiseasesSection.ConditionsEnum.RESPIRATORY_SYSTEM),
                chronicDiseasesSection.getConditions() !=null && chronicDiseasesSection.getConditions().contains(ChronicDiseasesSection.ConditionsEnum.THYROID),
                chronicDiseasesSection.getConditions() !=null && chronicDiseasesSection.getConditions().contains(ChronicDiseasesSection.ConditionsEnum.DIABETES),
                chronicDiseasesSection.getConditions() !=null && chronicDiseasesSection.getConditions().contains(ChronicDiseasesSection.ConditionsEnum.EPILEPSY),
                chronicDiseasesSection.getConditions() !=null && chronicDiseasesSection.getConditions().contains(ChronicDiseasesSection.ConditionsEnum.MENTAL_ILLNESS),
                chronicDiseasesSection.getConditions() !=null && chronicDiseasesSection.getConditions().contains(ChronicDiseasesSection.ConditionsEnum.HERPES),
                chronicDiseasesSection.getConditions() !=null && chronicDiseasesSection.getConditions().contains(ChronicDiseasesSection.ConditionsEnum.UVI),
                chronicDiseasesSection.getConditions() !=null && chronicDiseasesSection.getConditions().contains(ChronicDiseasesSection.ConditionsEnum.CONE_SECTION),
                chronicDiseasesSection.getConditions() !=null && chronicDiseasesSection.getConditions().contains(ChronicDiseasesSection.ConditionsEnum.MRSA),
                chronicDiseasesSection.getConditions() !=null && chronicDiseasesSection.getConditions().contains(ChronicDiseasesSection.ConditionsEnum.GBS),
                chronicDiseasesSection.getComment()
        );

        replaceComponent(chronicDiseasesComponent);
    }
}
