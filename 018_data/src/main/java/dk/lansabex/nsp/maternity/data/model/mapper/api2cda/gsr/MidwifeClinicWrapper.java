/*
 * Builds a CDA component for a midwife-clinic section. The assigned clinic becomes a Performer
 * identified by its SOR id and name, and the parental-craft-class choice yields both a wanted flag
 * and a consultation form. Each private helper turns missing input into null, so partial sections
 * still map, and the component then goes to the inherited replaceComponent.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr;

import dk.lansabex.nsp.cdagenerator.maternity.Performer;
import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.cdagenerator.maternity.gsr.ConsultationFormType;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;
import dk.lansabex.nsp.maternity.data.model.v1.HealthCareOrganization;
import dk.lansabex.nsp.maternity.data.model.v1.MidwifeClinicSection;
import dk.lansabex.nsp.maternity.data.model.v1.MidwifeClinicSectionAllOfParentalCraftClassDesired;

import java.time.Instant;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.POCDMT000040Component3;

public class MidwifeClinicWrapper extends VersionedComponentWrapper {

    public MidwifeClinicWrapper(final ClinicalDocument clinicalDocument) {
        super(clinicalDocument, CDAComponentTemplateID.DKMaternityDataCardMidwifeClinicSection.getIdString());
    }

    /**
     * The flag and the form are both read from the same parental-craft object, so when that object
     * is null both arguments become null.
     */
    public void insertComponent(final MidwifeClinicSection midwifeClinic, final Instant editedTime, final ServiceActor newAuthor) {
        final POCDMT000040Component3 refComponent = mapper.createMidwifeCenterComponent(editedTime,
                newAuthor,
                getMidwifeCenter(midwifeClinic.getAssignedMidwifeClinic()),
                getBirthPreparationTeachingWanted(midwifeClinic.getParentalCraftClassDesired()),
                getConsultationForm(midwifeClinic.getParentalCraftClassDesired())
        );
        replaceComponent(refComponent);
    }

    /**
     * Only the id, the literal "SOR" and the name are set; the other five constructor arguments
     * stay null.
     */
    private dk.lansabex.nsp.cdagenerator.maternity.Performer getMidwifeCenter(final HealthCareOrganization midwifeClinic) {
        if (midwifeClinic == null) {
            return null;
        }

        return new Performer(
                null,
                midwifeClinic.getSorId(),
                "SOR",
                midwifeClinic.getName(),
                null,
                null, null, null);
    }

    private Boolean getBirthPreparationTeachingWanted(final MidwifeClinicSectionAllOfParentalCraftClassDesired desired) {
        if (desired != null && desired.getParentalCraftClassDesired() != null) {
            // TRUE and FALSE map to Boolean values; any other constant of that enum maps to null,
            // as a null answer does.
            switch (desired.getParentalCraftClassDesired()) {
                case TRUE:
                    return true;
                case FALSE:
                    return false;
                default:
                    return null;
            }
        }
        return null;
    }

    private ConsultationFormType getConsultationForm(final MidwifeClinicSectionAllOfParentalCraftClassDesired desired) {
        if (desired != null && desired.getConsultationForm() != null) {
            // GROUP and INDIVIDUAL map to the matching ConsultationFormType; any other constant
            // gives null.
            switch (desired.getConsultationForm()) {
                case GROUP:
                    return ConsultationFormType.GROUP;
                case INDIVIDUAL:
                    return ConsultationFormType.INDIVIDUAL;
                default:
                    return null;
            }
        }
        return null;
    }
}
