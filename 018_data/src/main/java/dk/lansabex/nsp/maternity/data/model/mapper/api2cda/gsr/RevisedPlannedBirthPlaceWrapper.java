/*
 * Builds the revised planned birth place CDA component through the mapper's
 * createChangedBirthPlaceComponent. The organization becomes a SOR-identified Performer, as for
 * the primary place, and the component goes to replaceComponent.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr;

import dk.lansabex.nsp.cdagenerator.maternity.Performer;
import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;
import dk.lansabex.nsp.maternity.data.model.v1.HealthCareOrganization;
import dk.lansabex.nsp.maternity.data.model.v1.RevisedPlannedBirthPlaceSection;

import java.time.Instant;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.POCDMT000040Component3;

public class RevisedPlannedBirthPlaceWrapper extends VersionedComponentWrapper {


	public RevisedPlannedBirthPlaceWrapper(ClinicalDocument clinicalDocument) {
		super(clinicalDocument, CDAComponentTemplateID.DKMaternityDataCardRevisedPlannedBirthPlaceSection.getIdString());

	}

	/**
	 * The section object must be non-null; a missing revised place still reaches the mapper, as a
	 * null Performer.
	 */
	public void insertComponent(RevisedPlannedBirthPlaceSection revisedPlannedBirthPlaceSection, Instant editedTime, ServiceActor newAuthor) {
		POCDMT000040Component3 plannedBirthPlaceComponent =
				mapper.createChangedBirthPlaceComponent(
						editedTime,
						newAuthor,
						translate(revisedPlannedBirthPlaceSection.getRevisedPlannedBirthPlace())
				);

		replaceComponent(plannedBirthPlaceComponent);
	}

	private Performer translate(HealthCareOrganization healthCareOrganization) {
		if(healthCareOrganization == null) return null;
		// The argument layout matches PrimaryPlannedBirthPlaceWrapper's translate, so a change to
		// Performer's constructor needs both methods updated together.
		return new Performer(
				null,
				healthCareOrganization.getSorId(),
				"SOR",
				healthCareOrganization.getName(),
				null,
				null,
				null,
				null
		);
	}
}
