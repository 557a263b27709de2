/*
 * Lists, reads, creates, updates and closes the maternity data cards of one patient, keyed by
 * episode of care; no method takes a patient identifier. Only the read by episode declares
 * DataBlockedException, and closePregnancyCourse declares no checked exception.
 */
package dk.lansabex.nsp.maternity.data.service;

import dk.lansabex.nsp.maternity.data.exceptions.DataBlockedException;
import dk.lansabex.nsp.maternity.data.exceptions.ResourceNotFoundException;
import dk.lansabex.nsp.maternity.data.model.v1.DataCard;

import java.util.List;

/**
 * The maternity data cards of the patient in the request, one per pregnancy course.
 */
public interface DataCardService {

    List<DataCard> get() throws ResourceNotFoundException;

    DataCard get(String episodeOfCareId) throws ResourceNotFoundException, DataBlockedException;

    DataCard create() throws ResourceNotFoundException;

    DataCard update(String episodeOfCareId, String documentUniqueId, String version, DataCard dataCard)
            throws ResourceNotFoundException;

    void closePregnancyCourse(String episodeOfCareId);
}
