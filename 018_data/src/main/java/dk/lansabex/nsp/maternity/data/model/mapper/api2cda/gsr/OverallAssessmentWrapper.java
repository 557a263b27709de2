/*
 * Flattens an OverallAssessmentSection into a CDA component from three optional sub-assessments:
 * prenatal care, obstetric, and social-services perinatal care. Every value read from a
 * sub-assessment becomes null when that sub-assessment is missing. The care level is mapped to the
 * generator's AssessmentLevelType, and the component goes to the inherited replaceComponent.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr;

import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.cdagenerator.maternity.gsr.AssessmentLevelType;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;
import dk.lansabex.nsp.maternity.data.model.v1.OverallAssessmentSection;
import dk.lansabex.nsp.maternity.data.model.v1.OverallAssessmentSectionAllOfPrenatalCareAssessment;
import dk.lansabex.nsp.maternity.data.model.v1.YesNoEnum;

import java.time.Instant;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.POCDMT000040Component3;

public class OverallAssessmentWrapper extends VersionedComponentWrapper {
    public OverallAssessmentWrapper(final ClinicalDocument clinicalDocument) {
        super(clinicalDocument, CDAComponentTemplateID.DKMaternityDataCardOverallAssessmentSection.getIdString());
    }

    /**
     * The section must not be null; its getters are called without a guard.
     */
    public void insertComponent(final OverallAssessmentSection overallAssessment, final Instant editedTime, final ServiceActor newAuthor) {
        // Arguments are positional: prenatal text and level, then the social-services assessment
        // date, then obstetric required and reason, then social-services required and reason. Each
        // required flag is three-valued: null stays null, TRUE gives true and any other value
        // gives false.
        final POCDMT000040Component3 refComponent = mapper.createOverallAssessmentComponent(editedTime,
                newAuthor,
                overallAssessment.getPrenatalCareAssessment() == null ? null : overallAssessment.getPrenatalCareAssessment().getAssessment(),
                overallAssessment.getPrenatalCareAssessment() == null ? null : translate(overallAssessment.getPrenatalCareAssessment().getCareLevel()),
                overallAssessment.getSocialServicesPerinatalCareAssessment() == null ? null : overallAssessment.getSocialServicesPerinatalCareAssessment().getAssessmentDate(),
                overallAssessment.getObstetricAssessment() == null ? null : overallAssessment.getObstetricAssessment().getRequired() == null ? null : overallAssessment.getObstetricAssessment().getRequired().equals(YesNoEnum.TRUE),
                overallAssessment.getObstetricAssessment() == null ? null : overallAssessment.getObstetricAssessment().getReason(),
                overallAssessment.getSocialServicesPerinatalCareAssessment() == null ? null : overallAssessment.getSocialServicesPerinatalCareAssessment().getRequired() == null ? null : overallAssessment.getSocialServicesPerinatalCareAssessment().getRequired().equals(YesNoEnum.TRUE),
                overallAssessment.getSocialServicesPerinatalCareAssessment() == null ? null : overallAssessment.getSocialServicesPerinatalCareAssessment().getReason()
        );
        replaceComponent(refComponent);
    }

    private AssessmentLevelType translate(final OverallAssessmentSectionAllOfPrenatalCareAssessment.CareLevelEnum careLevel) {
        if (careLevel == null) {
            return null;
        }
        // BASIC keeps its name, but the others differ between the models: EXTENDED becomes
        // EXTENDED_BASIC, SPECIALISTMULTIDISCIPLINARYTEAM becomes
        // EXTENDED_BASIC_WITH_COLLABORATION and HIGHRISKPREGNANCYCARE becomes
        // COLLABORATION_WITH_SPECIALIZED_INSTITUTIONS; any other constant gives null.
        switch (careLevel) {
            case BASIC:
                return AssessmentLevelType.BASIC;
            case EXTENDED:
                return AssessmentLevelType.EXTENDED_BASIC;
            case SPECIALISTMULTIDISCIPLINARYTEAM:
                return AssessmentLevelType.EXTENDED_BASIC_WITH_COLLABORATION;
            case HIGHRISKPREGNANCYCARE:
                return AssessmentLevelType.COLLABORATION_WITH_SPECIALIZED_INSTITUTIONS;
            default:
                return null;
        }
    }
}
