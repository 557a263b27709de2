/*
 * Builds the primary planned birth place CDA component. The API HealthCareOrganization becomes a
 * Performer identified by its SOR id, and the mapper's createPlannedBirthPlaceComponent wraps it
 * before replaceComponent receives it.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr;

import dk.lansabex.nsp.cdagenerator.maternity.Performer;
import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;
import dk.lansabex.nsp.maternity.data.model.v1.HealthCareOrganization;
import dk.lansabex.nsp.maternity.data.model.v1.PrimaryPlannedBirthPlaceSection;

import java.time.Instant;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.POCDMT000040Component3;

public class PrimaryPlannedBirthPlaceWrapper extends VersionedComponentWrapper {


	public PrimaryPlannedBirthPlaceWrapper(ClinicalDocument clinicalDocument) {
		// Unlike the risk assessment wrappers, only one template id is passed to the superclass.
		super(clinicalDocument, CDAComponentTemplateID.DKMaternityDataCardPrimaryPlannedBirthPlaceSection.getIdString());

	}

	public void insertComponent(PrimaryPlannedBirthPlaceSection primaryPlannedBirthPlaceSection, Instant editedTime, ServiceActor newAuthor) {
		POCDMT000040Component3 plannedBirthPlaceComponent =
				mapper.createPlannedBirthPlaceComponent(
						editedTime,
						newAuthor,
						translate(primaryPlannedBirthPlaceSection.getPrimaryPlannedBirthPlace())
				);

		replaceComponent(plannedBirthPlaceComponent);
	}

	private Performer translate(HealthCareOrganization primaryPlannedBirthPlace) {
		if(primaryPlannedBirthPlace == null) return null;
		// Only the SOR id, the literal "SOR" in third position and the name are filled; the other
		// five Performer arguments are null. A null organization yields a null performer.
		return new Performer(
				null,
				primaryPlannedBirthPlace.getSorId(),
				"SOR",
				primaryPlannedBirthPlace.getName(),
				null,
				null,
				null,
				null
		);
	}
}
