/*
 * Writes body mass index, prenatal weight and height from the API section into the physical data
 * component of the wrapped document, using the inherited mapper and replaceComponent.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr;

import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;
import dk.lansabex.nsp.maternity.data.model.v1.BodyMeasuresSection;

import java.time.Instant;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.POCDMT000040Component3;

public class BodyMeasuresWrapper extends VersionedComponentWrapper {

    public BodyMeasuresWrapper(ClinicalDocument clinicalDocument) {
        super(clinicalDocument, CDAComponentTemplateID.DKMaternityDataCardBodyMeasuresSection.getIdString());
    }

    public void insertComponent(BodyMeasuresSection bodyMeasuresSection, Instant editedTime, ServiceActor author){
        // Each measure is unwrapped to its getValue(), or to null when the field is absent. The
        // positional order BMI, prenatal weight, height must match the parameters of
        // createPhysicalDataComponent.
        POCDMT000040Component3 physicalDataComponent = mapper.createPhysicalDataComponent(
                editedTime,
                author,
                bodyMeasuresSection.getBodyMassIndex() == null ? null : bodyMeasuresSection.getBodyMassIndex().getValue(),
                bodyMeasuresSection.getPrenatalBodyWeight() == null ? null : bodyMeasuresSection.getPrenatalBodyWeight().getValue(),
                bodyMeasuresSection.getBodyHeight() == null ? null : bodyMeasuresSection.getBodyHeight().getValue()
        );

        replaceComponent(physicalDataComponent);
    }
}
