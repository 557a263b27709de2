/*
 * Copies the free text of the dietary and exercise section into a new diet-and-exercise component,
 * stamped with the edit time and author. That component then replaces the matching one in the
 * wrapped document through the inherited mapper and replaceComponent.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr;

import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;
import dk.lansabex.nsp.maternity.data.model.v1.DietaryAndExerciseSection;

import java.time.Instant;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.POCDMT000040Component3;

public class DietaryAndExerciseWrapper extends VersionedComponentWrapper {

    public DietaryAndExerciseWrapper(ClinicalDocument clinicalDocument) {
        super(clinicalDocument, CDAComponentTemplateID.DKMaternityDataCardDietaryAndExerciseSection.getIdString());
    }

    public void insertComponent(DietaryAndExerciseSection dietaryAndExerciseSection, Instant editedTime, ServiceActor newAuthor){
        // The text is passed unchanged, null or empty values included.
        POCDMT000040Component3 dietAndExerciseComponent = mapper.createDietAndExerciseComponent(
                editedTime,
                newAuthor,
                dietaryAndExerciseSection.getText()
        );

        replaceComponent(dietAndExerciseComponent);
    }
}
