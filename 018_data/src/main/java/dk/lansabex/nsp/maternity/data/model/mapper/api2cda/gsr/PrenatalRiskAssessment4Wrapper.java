/*
 * Builds the fourth prenatal risk assessment CDA component from the second-trimester scan flag of
 * a RiskAssessment4 and hands it to the inherited replaceComponent.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr;

import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;
import dk.lansabex.nsp.maternity.data.model.v1.RiskAssessment4;

import java.time.Instant;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.POCDMT000040Component5;

public class PrenatalRiskAssessment4Wrapper extends VersionedComponentWrapper {


	public PrenatalRiskAssessment4Wrapper(ClinicalDocument clinicalDocument) {
		// As in the sibling risk assessment wrappers, passes its own section template id first and
		// the shared prenatal risk assessment id second.
		super(clinicalDocument, CDAComponentTemplateID.DKMaternityDataCardPrenatalRiskAssessment4Section.getIdString(), CDAComponentTemplateID.DKMaternityDataCardPrenatalRiskAssessmentSection.getIdString());

	}

	/**
	 * riskAssessment4 must be non-null; its single flag is forwarded as is, null included.
	 */
	public void insertComponent(RiskAssessment4 riskAssessment4, Instant editedTime, ServiceActor newAuthor) {
		POCDMT000040Component5 overallAssessmentComponent =
				mapper.createPrenatalRiskAssessment4(
						editedTime,
						newAuthor,
						riskAssessment4.getSecondTrimesterUltrasoundScanOfFetusCompleted()
				);

		replaceComponent(overallAssessmentComponent);
	}

}
