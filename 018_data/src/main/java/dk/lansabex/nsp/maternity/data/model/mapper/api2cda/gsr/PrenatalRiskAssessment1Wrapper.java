/*
 * Builds the CDA component for the first prenatal risk assessment section from a RiskAssessment1
 * API object. The inherited mapper does the construction, and the result is handed to the
 * inherited replaceComponent.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr;

import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;
import dk.lansabex.nsp.maternity.data.model.v1.RiskAssessment1;

import java.time.Instant;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.POCDMT000040Component5;

public class PrenatalRiskAssessment1Wrapper extends VersionedComponentWrapper {


	public PrenatalRiskAssessment1Wrapper(ClinicalDocument clinicalDocument) {
		// Gives the superclass both this section's own template id and the shared prenatal risk
		// assessment section id.
		super(clinicalDocument, CDAComponentTemplateID.DKMaternityDataCardPrenatalRiskAssessment1Section.getIdString(), CDAComponentTemplateID.DKMaternityDataCardPrenatalRiskAssessmentSection.getIdString());

	}

	/**
	 * riskAssessment1 must be non-null because its getters are called without a check; the five
	 * values are forwarded unchanged, nulls included.
	 */
	public void insertComponent(RiskAssessment1 riskAssessment1, Instant editedTime, ServiceActor newAuthor) {
		POCDMT000040Component5 overallAssessmentComponent =
				mapper.createPrenatalRiskAssessment1(
						editedTime,
						newAuthor,
						riskAssessment1.getFamilyHistory(),
						riskAssessment1.getConsanguinity(),
						riskAssessment1.getFirstTrimesterUltrasoundScanOfFetusRequested(),
						riskAssessment1.getSecondTrimesterUltrasoundScanOfFetusRequested(),
						riskAssessment1.getPrenatalRiskAssessmentRequested()
				);

		replaceComponent(overallAssessmentComponent);
	}

}
