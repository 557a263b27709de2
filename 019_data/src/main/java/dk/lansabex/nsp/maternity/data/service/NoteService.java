/*
 * Lists, creates and updates the notes of an episode of care, passing the xNSPGM request values
 * through as separate strings. All three methods declare DataBlockedException; only list also
 * declares ResourceNotFoundException.
 */
package dk.lansabex.nsp.maternity.data.service;

import dk.lansabex.nsp.maternity.data.exceptions.DataBlockedException;
import dk.lansabex.nsp.maternity.data.exceptions.ResourceNotFoundException;
import dk.lansabex.nsp.maternity.data.model.v1.Note;

import java.util.List;

/**
 * The notes written on the activities of a care plan.
 */
public interface NoteService {

    List<Note> list(String xNSPGMEpisodeOfCareIdentifier, String xNSPGMPlatform, String xNSPGMChosenRole,
                    String xNSPGMBreakTheGlassReason, String xNSPGMOrganizationSor,
                    String xNSPGMInstitutionOwnerSor, String xNSPGMPatientIdentifier)
            throws ResourceNotFoundException, DataBlockedException;

    /**
     * Unlike list and update, create takes no break-the-glass reason, and it names the activity
     * the note is attached to.
     */
    Note create(String xNSPGMEpisodeOfCareIdentifier, String activityId, String xNSPGMPlatform,
                String xNSPGMChosenRole, String xNSPGMOrganizationSor, String xNSPGMInstitutionOwnerSor,
                String xNSPGMPatientIdentifier, Note note) throws DataBlockedException;

    /**
     * The note is picked by documentUniqueId; no version is passed and no MergeConflictException
     * is declared.
     */
    Note update(String documentUniqueId, String xNSPGMEpisodeOfCareIdentifier, String xNSPGMPlatform,
                String xNSPGMChosenRole, String xNSPGMBreakTheGlassReason, String xNSPGMOrganizationSor,
                String xNSPGMInstitutionOwnerSor, String xNSPGMPatientIdentifier, Note note)
            throws DataBlockedException;
}
