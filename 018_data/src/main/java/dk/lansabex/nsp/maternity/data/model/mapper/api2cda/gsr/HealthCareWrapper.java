/*
 * Builds a CDA component for a clinical document from a HealthCareSection and hands it to the
 * inherited replaceComponent. The constructor binds the wrapper to one document and the section's
 * template ID. insertComponent collects three values through private helpers that each return null
 * for missing input: the ward as a Performer, the nurse's name split into three parts, and the
 * nurse's phone. It passes them, with the edit time and author, to the shared mapper.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr;

import dk.lansabex.nsp.cdagenerator.maternity.Name;
import dk.lansabex.nsp.cdagenerator.maternity.Performer;
import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.cdagenerator.maternity.TelecomAddress;
import dk.lansabex.nsp.cdagenerator.maternity.common.Use;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;
import dk.lansabex.nsp.maternity.data.model.v1.HealthCareNurse;
import dk.lansabex.nsp.maternity.data.model.v1.HealthCareOrganization;
import dk.lansabex.nsp.maternity.data.model.v1.HealthCareSection;

import java.time.Instant;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.POCDMT000040Component3;

public class HealthCareWrapper extends VersionedComponentWrapper{

    public HealthCareWrapper(final ClinicalDocument clinicalDocument) {
        super(clinicalDocument, CDAComponentTemplateID.DKMaternityDataCardPostpartumNurseSection.getIdString());
    }

    /**
     * The section must not be null, since its getters are called without a guard; the nurse object
     * is read once for the name and once for the phone.
     */
    public void insertComponent(final HealthCareSection healthCare, final Instant editedTime, final ServiceActor newAuthor) {
        final POCDMT000040Component3 refComponent = mapper.createHealthCareComponent(editedTime,
                newAuthor, getWard(healthCare.getWard()), getHealthNurseName(healthCare.getHealthNurse()), healthNursePhone(healthCare.getHealthNurse()));
        replaceComponent(refComponent);
    }

    private TelecomAddress healthNursePhone(final HealthCareNurse healthNurse) {
        if (healthNurse != null && healthNurse.getPhone() != null) {
            return new TelecomAddress(healthNurse.getPhone(), Use.WORK_PLACE);
        }
        return null;
    }

    // Splits the full name into first word (given), last word (family) and everything in between (middle)
    private Name getHealthNurseName(final HealthCareNurse healthNurse) {
        if (healthNurse != null && healthNurse.getName() != null) {
            // middleName starts as the full name and serves as the remainder that both splits
            // shrink.
            String firstGiven, middleName = healthNurse.getName(), lastName;
            if (healthNurse.getName().contains(" ")) {
                firstGiven = middleName.substring(0, middleName.indexOf(" "));
                middleName = middleName.substring(middleName.indexOf(" ") + 1);
            } else {
                firstGiven = middleName;
                middleName = null;
            }

            // For "Anna Marie Louise Hansen" the first split gives "Anna" and this one gives
            // family "Hansen" and middle "Marie Louise"; for "Anna Hansen" no space remains, so
            // "Hansen" becomes the family name and middle is null; a single word leaves both null.
            if (middleName != null && middleName.contains(" ")) {
                lastName = middleName.substring(middleName.lastIndexOf(" ") + 1);
                middleName = middleName.substring(0, middleName.lastIndexOf(" "));
            } else {
                lastName = middleName;
                middleName = null;
            }
            return new Name(firstGiven, middleName, lastName);
        }
        return null;
    }

    private Performer getWard(final HealthCareOrganization ward) {
        if (ward == null) {
            return null;
        }
        return new Performer(
                null,
                ward.getSorId(),
                "SOR",
                ward.getName(),
                null,
                null, null, null);
    }
}
