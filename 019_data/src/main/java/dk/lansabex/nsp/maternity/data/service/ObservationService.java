package dk.lansabex.nsp.maternity.data.service;

import dk.lansabex.nsp.maternity.data.exceptions.DataBlockedException;
import dk.lansabex.nsp.maternity.data.exceptions.ResourceNotFoundException;
import dk.lansabex.nsp.maternity.data.model.v1.Observation;
import dk.lansabex.nsp.maternity.data.model.v1.ObservationTable;
import dk.lansabex.nsp.maternity.data.model.v1.SaveRegularObservationsRequest;
import dk.lansabex.nsp.maternity.data.model.v1.SaveUltrasoundObservationsRequest;
import dk.lansabex.nsp.maternity.data.model.v1.ScanningObservationTable;

import java.util.List;

/**
 * The observations of a pregnancy: saved per consultation (regular) or scan (ultrasound) and read
 * back as tables with one row per care plan activity.
 */
public interface ObservationService {

    ObservationTable getClinicalObservationTable(String xNSPGMPlatform, String xNSPGMEpisodeOfCareIdentifier,
                                                 String xNSPGMOrganizationSor, String xNSPGMPatientIdentifier)
            throws ResourceNotFoundException, DataBlockedException;

    ScanningObservationTable getUltrasoundObservationTable(String xNSPGMPlatform, String xNSPGMEpisodeOfCareIdentifier,
                                                           String xNSPGMOrganizationSor, String xNSPGMPatientIdentifier);

    void createScans(String patientId, String episodeOfCareId, String organisationSor,
                     SaveUltrasoundObservationsRequest request) throws DataBlockedException;

    void createRegulars(String patientId, String episodeOfCareId, String organisationSor,
                        SaveRegularObservationsRequest request) throws DataBlockedException;

    /**
     * The single observations of the patient; only the in-memory stub keeps them one by one.
     */
    default List<Observation> list() throws ResourceNotFoundException, DataBlockedException {
        throw new UnsupportedOperationException("list");
    }

    default Observation create(Observation observation) {
        throw new UnsupportedOperationException("create");
    }
}
