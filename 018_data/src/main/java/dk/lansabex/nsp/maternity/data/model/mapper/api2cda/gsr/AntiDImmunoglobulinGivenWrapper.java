/*
 * Turns a yes/no/date screening section into the anti-D component of the wrapped document. The
 * answer is reduced to a nullable Boolean, the date is passed as it is, and the result replaces
 * the component under the anti-D template id.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr;

import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;
import dk.lansabex.nsp.maternity.data.model.v1.YesNoDateScreeningSection;
import dk.lansabex.nsp.maternity.data.model.v1.YesNoEnum;

import java.time.Instant;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.POCDMT000040Component3;

public class AntiDImmunoglobulinGivenWrapper extends VersionedComponentWrapper {

    public AntiDImmunoglobulinGivenWrapper(ClinicalDocument clinicalDocument) {
        super(clinicalDocument, CDAComponentTemplateID.DKMaternityDataCardAntiDSection.getIdString());
    }

    public void insertComponent(YesNoDateScreeningSection yesNoDateScreeningSection, Instant editedTime, ServiceActor newAuthor){
        POCDMT000040Component3 plannedBirthPlaceComponent = mapper.createAntiDComponent(
                editedTime,
                newAuthor,
                translate(yesNoDateScreeningSection.getValue()),
                yesNoDateScreeningSection.getDate()
        );

        replaceComponent(plannedBirthPlaceComponent);
    }

    /**
     * TRUE gives true and FALSE gives false. Null, or any other constant the enum may hold, gives
     * null, so the mapper receives no answer.
     */
    private Boolean translate(YesNoEnum value) {
        if (value == null) {
            return null;
        } else {
            switch (value) {
                case TRUE:
                    return true;
                case FALSE:
                    return false;
                default:
                    return null;
            }
        }
    }
}
