/*
 * Maps the desired birth place section into the wanted-birth-place component of the wrapped
 * document. The place text is wrapped in a Location, and the home birth value goes unchanged to
 * the inherited mapper before replaceComponent is called.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr;

import dk.lansabex.nsp.cdagenerator.maternity.Location;
import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;
import dk.lansabex.nsp.maternity.data.model.v1.DesiredBirthPlaceSection;

import java.time.Instant;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.POCDMT000040Component3;

public class DesiredBirthPlaceWrapper extends VersionedComponentWrapper {

    public DesiredBirthPlaceWrapper(ClinicalDocument clinicalDocument) {
        super(clinicalDocument, CDAComponentTemplateID.DKMaternityDataCardDesiredBirthPlaceSection.getIdString());
    }

    public void insertComponent(DesiredBirthPlaceSection desiredBirthPlaceSection, Instant editedTime, ServiceActor newAuthor){
        POCDMT000040Component3 plannedBirthPlaceComponent = mapper.createWantedBirthPlaceComponent(
                editedTime,
                newAuthor,
                translate(desiredBirthPlaceSection.getDesiredBirthPlace()),
                desiredBirthPlaceSection.getHomeBirth()
        );

        replaceComponent(plannedBirthPlaceComponent);
    }

    /**
     * A null place gives a null Location. Otherwise the text fills the third of the seven
     * constructor arguments and every other field stays null.
     */
    private Location translate(String desiredBirthPlace) {
        if (desiredBirthPlace==null) return null;
        return new Location(
                null,
                null,
                desiredBirthPlace,
                null,
                null,
                null,
                null
        );
    }
}
