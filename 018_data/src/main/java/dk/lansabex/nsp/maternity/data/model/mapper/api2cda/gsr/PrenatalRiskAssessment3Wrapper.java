/*
 * Maps a RiskAssessment3 into the third prenatal risk assessment CDA component through the
 * inherited mapper, then hands it to replaceComponent. Only three values are used: the double-test
 * flag, the first-trimester scan flag and the Downs screening level, which is converted from the
 * API enum to LowHighType.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr;

import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.cdagenerator.maternity.gsr.LowHighType;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;
import dk.lansabex.nsp.maternity.data.model.v1.RiskAssessment3;

import java.time.Instant;
import java.time.LocalDate;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.POCDMT000040Component5;

public class PrenatalRiskAssessment3Wrapper extends VersionedComponentWrapper {


	public PrenatalRiskAssessment3Wrapper(ClinicalDocument clinicalDocument) {
		super(clinicalDocument, CDAComponentTemplateID.DKMaternityDataCardPrenatalRiskAssessment3Section.getIdString(), CDAComponentTemplateID.DKMaternityDataCardPrenatalRiskAssessmentSection.getIdString());

	}

	public void insertComponent(RiskAssessment3 riskAssessment3, Instant editedTime, ServiceActor newAuthor) {
		POCDMT000040Component5 overallAssessmentComponent =
				mapper.createPrenatalRiskAssessment3(
						editedTime,
						newAuthor,
						Boolean.TRUE.equals(riskAssessment3.getDoubleTestCompleted()) ?  LocalDate.now() : null,
						riskAssessment3.getFirstTrimesterUltrasoundScanOfFetusCompleted(),
						translate(riskAssessment3.getDownsScreeningProbabilityAssessment())
				);

		replaceComponent(overallAssessmentComponent);
	}

	/**
	 * HIGH and LOW map by name; null, NULL and any other constant give null.
	 */
	private LowHighType translate(RiskAssessment3.DownsScreeningProbabilityAssessmentEnum downsScreeningProbabilityAssessment) {
		if(downsScreeningProbabilityAssessment == null) return null;
		switch(downsScreeningProbabilityAssessment) {
			case HIGH: return LowHighType.HIGH;
			case LOW: return LowHighType.LOW;
			case NULL:
			default:
				return null;
		}
	}
}
