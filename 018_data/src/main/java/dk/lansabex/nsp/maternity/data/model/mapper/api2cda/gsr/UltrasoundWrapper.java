/*
 * Writes the expected delivery date from a prenatal ultrasound scan into the CDA
 * estimated-delivery section. It replaces the section with the same template ID, or appends a new
 * one.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr;

import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;
import dk.lansabex.nsp.maternity.data.model.v1.UltrasoundSection;

import java.time.Instant;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.POCDMT000040Component3;

public class UltrasoundWrapper extends VersionedComponentWrapper {

    public UltrasoundWrapper(ClinicalDocument clinicalDocument) {
        super(clinicalDocument, CDAComponentTemplateID.DKMaternityDataCardEstimatedDateOfDeliveryFromUltrasoundScanSection.getIdString());
    }

    public void insertComponent(UltrasoundSection ultrasoundSection, Instant editedTime, ServiceActor newAuthor) {
        // The date is passed straight through with no null check here, so a null date reaches the
        // mapper unchanged.
        POCDMT000040Component3 ultrasoundComponent = mapper.createUltrasoundComponent(
                editedTime,
                newAuthor,
                ultrasoundSection.getExpectedDateOfDeliveryFromPrenatalUltrasoundScan());
        replaceComponent(ultrasoundComponent);
    }
}
