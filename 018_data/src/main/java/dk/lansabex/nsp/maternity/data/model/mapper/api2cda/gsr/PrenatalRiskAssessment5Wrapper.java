/*
 * Builds the fifth prenatal risk assessment CDA component from the placental biopsy observation of
 * a RiskAssessment5. The observation's result and date go to the inherited mapper, and the
 * component it returns goes to replaceComponent.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr;

import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;
import dk.lansabex.nsp.maternity.data.model.v1.RiskAssessment5;

import java.time.Instant;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.POCDMT000040Component5;

public class PrenatalRiskAssessment5Wrapper extends VersionedComponentWrapper {


	public PrenatalRiskAssessment5Wrapper(ClinicalDocument clinicalDocument) {
		super(clinicalDocument, CDAComponentTemplateID.DKMaternityDataCardPrenatalRiskAssessment5Section.getIdString(), CDAComponentTemplateID.DKMaternityDataCardPrenatalRiskAssessmentSection.getIdString());

	}

	public void insertComponent(RiskAssessment5 riskAssessment5, Instant editedTime, ServiceActor newAuthor) {
		POCDMT000040Component5 overallAssessmentComponent =
				mapper.createPrenatalRiskAssessment5(
						editedTime,
						newAuthor,
						riskAssessment5.getPlacentalBiopsiObservation() == null ? null : riskAssessment5.getPlacentalBiopsiObservation().getResult(),
						riskAssessment5.getPlacentalBiopsiObservation() == null ? null : riskAssessment5.getPlacentalBiopsiObservation().getDate()
				);

		replaceComponent(overallAssessmentComponent);
	}

}
