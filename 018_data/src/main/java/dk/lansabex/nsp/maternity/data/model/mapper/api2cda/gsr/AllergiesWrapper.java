/*
 * Maps the API allergies section into a CDA allergies component for the wrapped document. The
 * mother's allergies pass through unchanged, and the child's predisposition enum is translated
 * into the generator's DispositionType before the inherited replaceComponent is called.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr;

import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.cdagenerator.maternity.gsr.DispositionType;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;
import dk.lansabex.nsp.maternity.data.model.v1.AllergiesSection;

import java.time.Instant;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.POCDMT000040Component3;

public class AllergiesWrapper extends VersionedComponentWrapper {

    public AllergiesWrapper(ClinicalDocument clinicalDocument) {
        super(clinicalDocument, CDAComponentTemplateID.DKMaternityDataCardAllergiesSection.getIdString());
    }

    public void insertComponent(AllergiesSection allergiesSection, Instant editedTime, ServiceActor newAuthor){
        POCDMT000040Component3 allergiesComponent = mapper.createAllergiesComponent(
                editedTime,
                newAuthor,
                allergiesSection.getAllergiesOfMother(),
                translate(allergiesSection.getAllergicPredispositionOfChild())
        );

        replaceComponent(allergiesComponent);
    }

    /**
     * Maps each API predisposition to the matching DispositionType, so DOUBLEPREDISPOSITION
     * becomes DOUBLE. Null input and any constant without a case both give null, so a new API
     * value needs a case here or it is dropped without notice.
     */
    private DispositionType translate(AllergiesSection.AllergicPredispositionOfChildEnum allergicPredispositionOfChild) {
        if (allergicPredispositionOfChild == null) {
            return null;
        } else {
            switch (allergicPredispositionOfChild) {
                case NOPREDISPOSITION:
                    return DispositionType.NONE;
                case DOUBLEPREDISPOSITION:
                    return DispositionType.DOUBLE;
                case SINGLEPREDISPOSITION:
                    return DispositionType.SINGLE;
                default:
                    return null;
            }
        }
    }
}
