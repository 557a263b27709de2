/*
 * Maps the multiplicity part of a RiskAssessment2 into the second prenatal risk assessment CDA
 * component and hands the result to replaceComponent. The YesNoEnum risk is first converted to a
 * nullable Boolean, and then the inherited mapper builds the component.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr;

import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;
import dk.lansabex.nsp.maternity.data.model.v1.RiskAssessment2;
import dk.lansabex.nsp.maternity.data.model.v1.YesNoEnum;

import java.time.Instant;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.POCDMT000040Component5;

public class PrenatalRiskAssessment2Wrapper extends VersionedComponentWrapper {


	public PrenatalRiskAssessment2Wrapper(ClinicalDocument clinicalDocument) {
		super(clinicalDocument, CDAComponentTemplateID.DKMaternityDataCardPrenatalRiskAssessment2Section.getIdString(), CDAComponentTemplateID.DKMaternityDataCardPrenatalRiskAssessmentSection.getIdString());

	}

	public void insertComponent(RiskAssessment2 riskAssessment2, Instant editedTime, ServiceActor newAuthor) {
		POCDMT000040Component5 overallAssessmentComponent =
				mapper.createPrenatalRiskAssessment2(
						editedTime,
						translate(riskAssessment2.getMultiplicityRiskAssessment() == null ? null : riskAssessment2.getMultiplicityRiskAssessment().getRisk()),
						riskAssessment2.getMultiplicityRiskAssessment() == null ? null : riskAssessment2.getMultiplicityRiskAssessment().getComment(),
						newAuthor
				);

		replaceComponent(overallAssessmentComponent);
	}

	/**
	 * Three-state conversion: TRUE and FALSE map to the Boolean constants, while null, NULL and
	 * any other constant become null.
	 */
	private Boolean translate(YesNoEnum risk) {
		if(risk == null) return null;
		switch(risk) {
			case TRUE: return Boolean.TRUE;
			case FALSE: return Boolean.FALSE;
			case NULL:
			default:
				return null;
		}
	}
}
