/*
 * Builds the sixth prenatal risk assessment CDA component from the amniocentesis observation of a
 * RiskAssessment6. The observation's result and date go to the inherited mapper, and the component
 * it returns goes to replaceComponent.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr;

import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;
import dk.lansabex.nsp.maternity.data.model.v1.RiskAssessment6;

import java.time.Instant;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.POCDMT000040Component5;

public class PrenatalRiskAssessment6Wrapper extends VersionedComponentWrapper {


	public PrenatalRiskAssessment6Wrapper(ClinicalDocument clinicalDocument) {
		// Own section template id first, shared prenatal risk assessment id second, the same order
		// as in the sibling wrappers.
		super(clinicalDocument, CDAComponentTemplateID.DKMaternityDataCardPrenatalRiskAssessment6Section.getIdString(), CDAComponentTemplateID.DKMaternityDataCardPrenatalRiskAssessmentSection.getIdString());

	}

	public void insertComponent(RiskAssessment6 riskAssessment6, Instant editedTime, ServiceActor newAuthor) {
		POCDMT000040Component5 overallAssessmentComponent =
				mapper.createPrenatalRiskAssessment6(
						editedTime,
						newAuthor,
						riskAssessment6.getPrenatalAmniocentesisiObservation() == null ? null : riskAssessment6.getPrenatalAmniocentesisiObservation().getResult(),
						riskAssessment6.getPrenatalAmniocentesisiObservation() == null ? null : riskAssessment6.getPrenatalAmniocentesisiObservation().getDate()
				);

		replaceComponent(overallAssessmentComponent);
	}

}
