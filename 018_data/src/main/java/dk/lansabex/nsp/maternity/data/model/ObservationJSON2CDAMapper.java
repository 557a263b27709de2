/*
 * Builds PHMR measurement CDA documents from a regular-observations request and returns them as
 * DOM Elements. mapFromNew makes a first version: a random UUID, version 0, the current time, and
 * a performer built from the given author's organization. mapOntoExisting parses a stored document
 * and reuses its author time, represented organization and patient identity, while taking the
 * document id and version from the caller. Both get their measurement list only from
 * mapToMeasurements, which reads just the blood pressure.
 */
package dk.lansabex.nsp.maternity.data.model;

import dk.lansabex.nsp.cdagenerator.maternity.Address;
import dk.lansabex.nsp.cdagenerator.maternity.Name;
import dk.lansabex.nsp.cdagenerator.maternity.Performer;
import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.cdagenerator.maternity.phmr.PhmrClinicalDocumentMapper;
import dk.lansabex.nsp.maternity.CDADocumentParser;
import dk.lansabex.nsp.maternity.data.model.v1.SaveRegularObservationsRequest;
import dk.lansabex.nsp.maternity.measurement.Measurement;
import dk.lansabex.nsp.maternity.measurement.MeasurementData;
import dk.lansabex.nsp.maternity.measurement.MeasurementParser;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.JAXBException;

import org.hl7.v3.ClinicalDocument;
import org.w3c.dom.Element;

public class ObservationJSON2CDAMapper {

    public static Element mapFromNew(SaveRegularObservationsRequest observation, ServiceActor author, String patientId,
                                     Name patientName, Address patientAddress) {
        // The performer carries only the author's organization id and name, typed as "SOR". All of
        // its other fields are null.
        Performer performer = new Performer(null,
                author.getOrganizationId(),
                "SOR", author.getOrganizationName(), null,
                null, null, null);
        ClinicalDocument measurementCda = new PhmrClinicalDocumentMapper()
                .createMesurementCda(
                        UUID.randomUUID().toString(),
                        0,
                        Instant.now(),
                        null,
                        performer,
                        patientId, patientName, patientAddress,
                        mapToMeasurements(observation));
        return DataMapperHelper.getElement(measurementCda);
    }

    /**
     * The diastolic reading is added before the systolic one. A missing blood pressure, or a
     * missing value, is left out. So 120/80 gives [diastolic "80", systolic "120"], and a request
     * with no blood pressure gives an empty list.
     */
    private static List<Measurement> mapToMeasurements(SaveRegularObservationsRequest observation) {
        List<Measurement> measurements = new ArrayList<>();
        if(observation.getBloodPressure() != null){
            Integer diastolic = observation.getBloodPressure().getDiastolic();
            if(diastolic != null){
                measurements.add(Measurement.diastolicBP(diastolic.toString()));
            }

            Integer systolic = observation.getBloodPressure().getSystolic();
            if(systolic != null){
                measurements.add(Measurement.systolicBP(systolic.toString()));
            }
        }
        return measurements;
    }

    /**
     * The version string goes through Integer.parseInt, so a non-numeric value throws
     * NumberFormatException. The measurements are rebuilt from the request alone; nothing read by
     * the parser is passed on as a measurement.
     */
    public static Element mapOntoExisting(SaveRegularObservationsRequest observation, String documentUniqueId, String version, Element existingObservation) throws JAXBException {
        ClinicalDocument existingClinicalDocument = CDADocumentParser.parseCDADocumentFromDOM(existingObservation);
        MeasurementData measurementData = new MeasurementParser(existingClinicalDocument).parseMeasurements();

        PhmrClinicalDocumentMapper cdaGenerator = new PhmrClinicalDocumentMapper();
        Performer performer = new Performer(null,
                measurementData.getRepresentedOrganizationSor(),
                "SOR", measurementData.getRepresentedOrganizationName(), null,
                null, null, null);

        // The version is used exactly as given, not incremented. The author time of the stored
        // document is kept.
        ClinicalDocument measurementCda = cdaGenerator.createMesurementCda(documentUniqueId, Integer.parseInt(version),
                measurementData.getAuthorTime().toInstant(),
                null, performer,
                measurementData.getPatientIdentifier(),
                DataMapperHelper.toName(measurementData.getPatientName()),
                DataMapperHelper.toAddress(measurementData.getPatientAddress()),
                mapToMeasurements(observation)
        );
        return DataMapperHelper.getElement(measurementCda);
    }
}
