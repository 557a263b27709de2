/*
 * Copies the number of fetuses from a MultiplePregnancySection into a CDA component via the shared
 * mapper, with the edit time and author, and hands it to the inherited replaceComponent.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr;

import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;
import dk.lansabex.nsp.maternity.data.model.v1.MultiplePregnancySection;

import java.time.Instant;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.POCDMT000040Component3;

public class MultiplePregnancyWrapper extends VersionedComponentWrapper{

    public MultiplePregnancyWrapper(final ClinicalDocument clinicalDocument) {
        super(clinicalDocument, CDAComponentTemplateID.DKMaternityDataCardMultiplePregnancySection.getIdString());
    }

    public void insertComponent(final MultiplePregnancySection multiplePregnancy, final Instant editedTime, final ServiceActor newAuthor) {
        // The count is passed as is, with no range check here; the section must not be null.
        final POCDMT000040Component3 refComponent = mapper.createMultiplePregnancyComponent(editedTime,
                newAuthor,
                multiplePregnancy.getNumberOfFetuses()
        );
        replaceComponent(refComponent);
    }
}
