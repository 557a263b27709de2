/*
 * Maps the status of an MmrVaccinationSection onto the generator's MFRVaccineStatusType and passes
 * it, with the edit time and author, to the shared mapper's vaccines component, which then goes to
 * the inherited replaceComponent.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr;

import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.cdagenerator.maternity.gsr.MFRVaccineStatusType;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;
import dk.lansabex.nsp.maternity.data.model.v1.MmrVaccinationSection;

import java.time.Instant;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.POCDMT000040Component3;

public class MmrVaccinationWrapper extends VersionedComponentWrapper {
    public MmrVaccinationWrapper(final ClinicalDocument clinicalDocument) {
        super(clinicalDocument, CDAComponentTemplateID.DKMaternityDataCardMMRVaccinationStatusSection.getIdString());
    }

    /**
     * The section must not be null; a null status maps to null.
     */
    public void insertComponent(final MmrVaccinationSection mmrVaccination, final Instant editedTime, final ServiceActor newAuthor) {
        final POCDMT000040Component3 refComponent = mapper.createVaccinesComponent(editedTime,
                newAuthor,
                translate(mmrVaccination.getStatus())
        );
        replaceComponent(refComponent);
    }

    private MFRVaccineStatusType translate(final MmrVaccinationSection.StatusEnum status) {
        if (status == null) {
            return null;
        }
        // Each API constant maps to its counterpart by name, with NOTVACCINATED becoming
        // NOT_VACCINATED; any other constant gives null.
        switch (status) {
            case UNKNOWN:
                return MFRVaccineStatusType.UNKNOWN;
            case VACCINATED:
                return MFRVaccineStatusType.VACCINATED;
            case NOTVACCINATED:
                return MFRVaccineStatusType.NOT_VACCINATED;
            default:
                return null;
        }
    }
}
