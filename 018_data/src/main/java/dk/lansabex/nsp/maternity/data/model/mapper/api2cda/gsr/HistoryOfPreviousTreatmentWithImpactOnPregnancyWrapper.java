/*
 * Copies the treatment history of a HistoryOfPreviousTreatmentWithImpactOnPregnancySection,
 * unchanged, into a CDA component built by the shared mapper with the edit time and new author,
 * and hands it to the inherited replaceComponent; the constructor ties the wrapper to one document
 * and the section's template ID.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr;

import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;
import dk.lansabex.nsp.maternity.data.model.v1.HistoryOfPreviousTreatmentWithImpactOnPregnancySection;

import java.time.Instant;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.POCDMT000040Component3;

public class HistoryOfPreviousTreatmentWithImpactOnPregnancyWrapper extends VersionedComponentWrapper {

    public HistoryOfPreviousTreatmentWithImpactOnPregnancyWrapper(final ClinicalDocument clinicalDocument) {
        super(clinicalDocument, CDAComponentTemplateID.DKMaternityDataCardHistoryOfPreviousTherapySection.getIdString());
    }

    /**
     * The section must not be null; a null history is passed through as is.
     */
    public void insertComponent(final HistoryOfPreviousTreatmentWithImpactOnPregnancySection previousTreatmentHistory, final Instant editedTime, final ServiceActor newAuthor) {
        final POCDMT000040Component3 refComponent = mapper.createPreviousTreatmentsComponent(editedTime,
                newAuthor,
                previousTreatmentHistory.getHistory()
        );
        replaceComponent(refComponent);
    }

}
