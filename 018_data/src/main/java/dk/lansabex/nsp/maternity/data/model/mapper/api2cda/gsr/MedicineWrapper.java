/*
 * Maps a MedicineSection into a CDA medicine component by passing its real and nature medicine
 * values unchanged, with the edit time and author, to the shared mapper, then hands the result to
 * the inherited replaceComponent.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr;

import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;
import dk.lansabex.nsp.maternity.data.model.v1.MedicineSection;

import java.time.Instant;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.POCDMT000040Component3;

public class MedicineWrapper extends VersionedComponentWrapper{

    public MedicineWrapper(final ClinicalDocument clinicalDocument) {
        super(clinicalDocument, CDAComponentTemplateID.DKMaternityDataCardMedicineSection.getIdString());
    }

    /**
     * The section must not be null; its getters are called without a guard.
     */
    public void insertComponent(final MedicineSection medicine, final Instant editedTime, final ServiceActor newAuthor) {
        final POCDMT000040Component3 refComponent = mapper.createMedicineComponent(editedTime,
                newAuthor,
                medicine.getRealMedicine(),
                medicine.getNatureMedicine()
        );
        replaceComponent(refComponent);
    }
}
