/*
 * Lists, creates and updates the notes on care plan activities; each note is stored as its own
 * resume CDA document linked to an activity. list merges the episode's care plan documents and
 * reads the note held for each activity. create and update first load the care plan through
 * CarePlanService to find the related activity. They then upload the resume and, if the activity
 * is not yet FINISHED, mark it so and save the whole plan through CarePlanService.update. Most
 * failures leave as ProblemDetailsException with status 500.
 */
package dk.lansabex.nsp.maternity.data.service;

import dk.lansabex.nsp.cdagenerator.maternity.Performer;
import dk.lansabex.nsp.maternity.FSKData;
import dk.lansabex.nsp.maternity.GCPData;
import dk.lansabex.nsp.maternity.ResumeData;
import dk.lansabex.nsp.maternity.data.client.MaternityFolderClient;
import dk.lansabex.nsp.maternity.data.client.MaternityFolderClientFactory;
import dk.lansabex.nsp.maternity.data.exceptions.DataBlockedException;
import dk.lansabex.nsp.maternity.data.exceptions.MergeConflictException;
import dk.lansabex.nsp.maternity.data.exceptions.ResourceNotFoundException;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.DataMapperHelper;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.ResumeJSON2CDAMapper;
import dk.lansabex.nsp.maternity.data.model.mapper.prvs2note.ResumeDataMapper;
import dk.lansabex.nsp.maternity.data.model.merger.AggregatedGCPData;
import dk.lansabex.nsp.maternity.data.model.merger.CDAMerger;
import dk.lansabex.nsp.maternity.data.model.v1.Activity;
import dk.lansabex.nsp.maternity.data.model.v1.CarePlan;
import dk.lansabex.nsp.maternity.data.model.v1.Note;
import dk.lansabex.nsp.maternity.facade.common.exception.ProblemDetailsException;
import dk.lansabex.nsp.maternity.facade.common.sores.SoresService;
import dk.jalrovel.maternity._2020._11.ErrorCodeType;
import dk.jalrovel.maternity._2020._11.ErrorType;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class NoteServiceImpl implements NoteService {

    private final MaternityFolderClientFactory clientFactory;
    private final SoresService soresService;
    private final CDAMerger cdaMerger = new CDAMerger();
    private final CarePlanService carePlanService;
    private DataMapperHelper dataMapperHelper;
    /**
     * Passed to every ProblemDetailsException factory call, so each failure is logged under this
     * class.
     */
    private Logger LOGGER = Logger.getLogger(NoteServiceImpl.class);
    private final FskService fskService;

    public NoteServiceImpl(MaternityFolderClientFactory clientFactory, SoresService soresService, CarePlanService carePlanService, FskService fskService, DataMapperHelper dataMapperHelper) {
        this.clientFactory = clientFactory;
        this.soresService = soresService;
        this.dataMapperHelper = dataMapperHelper;
        this.carePlanService = carePlanService;
        this.fskService = fskService;
    }

    @Override
    public List<Note> list(String xNSPGMEpisodeOfCareIdentifier, String xNSPGMPlatform, String xNSPGMChosenRole, String xNSPGMBreakTheGlassReason, String xNSPGMOrganizationSor, String xNSPGMInstitutionOwnerSor, String xNSPGMPatientIdentifier) throws ResourceNotFoundException, DataBlockedException {
        try {
            MaternityFolderClient.CDADocumentsResponse cdaDocumentsResponse = this.clientFactory.getClient()
                    .callGetCarePlansByEpisodeOfCare(xNSPGMEpisodeOfCareIdentifier);
            // The merge gets no login SOR entity, unlike CarePlanService.get.
            AggregatedGCPData mergedDocument = cdaMerger.mergeMaternityCareplanDocuments(cdaDocumentsResponse, soresService, null);
            List<ErrorType> errors = cdaDocumentsResponse.getErrors() == null ? Collections.emptyList() : cdaDocumentsResponse.getErrors();
            boolean anyErrors = errors.stream().anyMatch(errorType -> errorType.getErrorCode().equals(ErrorCodeType.ERROR));
            boolean anyBlocked = errors.stream().anyMatch(errorType -> errorType.getErrorCode().equals(ErrorCodeType.BLOCKED));

            // As in the care plan read, ERROR wins over BLOCKED. A blocked folder yields an empty
            // list rather than an error.
            if (anyErrors) {
                throw new ResourceNotFoundException("Errors encountered when reading CDA documents for care plan");
            }
            if (anyBlocked) {
                return new ArrayList<>();
            }

            // When no care plan documents were merged, mapToNotes returns null, so list then
            // returns null rather than an empty list.
            return mapToNotes(mergedDocument);

        } catch (IOException e) {
            throw ProblemDetailsException.createProblemDetailsException(LOGGER, "Could not retrieve notes", "Could not retrieve or parse notes", e, 500);
        }
    }

    /**
     * For each merged activity it looks up the activity's plan id and resume. Activities whose
     * resume maps to null are skipped; each kept note is given its plan id and the activity's
     * title.
     */
    private List<Note> mapToNotes(AggregatedGCPData aggregatedGCP) {
        if (aggregatedGCP == null) {
            return null;
        }

        ArrayList<Note> notes = new ArrayList<>();
        for (GCPData.Activity activity : aggregatedGCP.getActivities()) {
            String activityId = activity.getId();
            String careplanIdForActivity = aggregatedGCP.getCareplanIdForActivity(activityId);
            ResumeData noteForActivity = aggregatedGCP.getNoteForActivity(activityId);

            Note note = ResumeDataMapper.mapToNote(noteForActivity);

            if (note != null) {
                note.setCareplanId(careplanIdForActivity);
                note.setTitle(activity.getTitle());
                notes.add(note);
            }

        }
        return notes;
    }

    @Override
    public Note create(String xNSPGMEpisodeOfCareIdentifier, String activityId, String xNSPGMPlatform, String xNSPGMChosenRole, String xNSPGMOrganizationSor, String xNSPGMInstitutionOwnerSor, String xNSPGMPatientIdentifier, Note note) throws DataBlockedException {

        CarePlan carePlan;
        Activity relatedActivity;
        try {
            carePlan = carePlanService.get(xNSPGMEpisodeOfCareIdentifier, xNSPGMOrganizationSor, xNSPGMPatientIdentifier);
            // A missing activity throws ResourceNotFoundException inside the try. The catch below
            // then rewraps it as a 500 ProblemDetailsException.
            relatedActivity = carePlan.getActivities().stream().filter(activity -> activity.getId().equals(activityId)).findFirst().orElseThrow(() -> new ResourceNotFoundException("No activity with the given id was related to this careplan"));
            // Only one note is allowed per activity. An activity that already has one is refused
            // here, and changes to its note go through update.
            if (relatedActivity == null) {
                throw ProblemDetailsException.createProblemDetailsException(LOGGER, "Could not find the activity with id " + activityId, "Could not find the related activity", null, 500);
            } else if (relatedActivity.getNote() != null) {
                throw ProblemDetailsException.createProblemDetailsException(LOGGER, "Could not create a new note for the activity " + activityId + " as one already existed", "Could not find the related activity", null, 500);
            }
        } catch (ResourceNotFoundException e) {
            throw ProblemDetailsException.createProblemDetailsException(LOGGER, "Could not find the activity with id " + activityId, "Could not find the related activity", e, 500);
        }

        FSKData fskData = this.fskService.getFsk();
        Performer performer = dataMapperHelper.getPerformerFromLogin(xNSPGMOrganizationSor);
        // A client-supplied documentUniqueId is kept; otherwise a random UUID becomes the resume's
        // id.
        ensureId(note);
        note.setDate(note.getDate() != null ? note.getDate() : OffsetDateTime.now());

        try {
            // Any failure while mapping or uploading the resume becomes a 500 error, and the
            // activity status is then left untouched.
            Element element = ResumeJSON2CDAMapper.mapToPrvsCda(note, performer, fskData.getRecordTarget());

            this.clientFactory.getClient().callCreateResume(element, xNSPGMEpisodeOfCareIdentifier, activityId);
        } catch (Exception e) {
            throw ProblemDetailsException.createProblemDetailsException(LOGGER, "Could not create Note", null, e, 500);
        }

        try {
            // The activity's note was null when loaded, so the plan save triggered here does not
            // upload the resume a second time.
            modifyRelatedActivity(xNSPGMOrganizationSor, xNSPGMPatientIdentifier, note, relatedActivity, carePlan);
            return note;

        } catch (ResourceNotFoundException | MergeConflictException e) {
            throw ProblemDetailsException.createProblemDetailsException(LOGGER, "Could not update the activity with id " + activityId, "Could not update status and time for the activity", e, 500);
        }
    }

    private void ensureId(Note note) {
        if (note.getDocumentUniqueId() != null) {
            return;
        }

        note.setDocumentUniqueId(UUID.randomUUID().toString());
    }

    @Override
    public Note update(String documentUniqueId, String xNSPGMEpisodeOfCareIdentifier, String xNSPGMPlatform, String xNSPGMChosenRole, String xNSPGMBreakTheGlassReason, String xNSPGMOrganizationSor, String xNSPGMInstitutionOwnerSor, String xNSPGMPatientIdentifier, Note note) throws DataBlockedException {

        CarePlan carePlan;
        Activity relatedActivity;
        try {
            carePlan = carePlanService.get(xNSPGMEpisodeOfCareIdentifier, xNSPGMOrganizationSor, xNSPGMPatientIdentifier);
            // Finds the activity whose note has the given documentUniqueId; activities without a
            // note are skipped.
            relatedActivity = carePlan.getActivities().stream().filter(activity -> activity.getNote() != null && activity.getNote().getDocumentUniqueId().equals(documentUniqueId)).findFirst().orElseThrow(() -> new ResourceNotFoundException("No activity with the given id was related to this careplan"));
            if (relatedActivity == null) {
                throw ProblemDetailsException.createProblemDetailsException(LOGGER, "Could not find the related activity", "Could not find the related activity", null, 500);
            }

        } catch (ResourceNotFoundException e) {
            throw ProblemDetailsException.createProblemDetailsException(LOGGER, "Could not find the activity found", " with a related note with id " + documentUniqueId, e, 500);
        }

        Performer performer = dataMapperHelper.getPerformerFromLogin(xNSPGMOrganizationSor);
        FSKData fsk = this.fskService.getFsk();
        // The id from the argument overrides any id in the body, so the resume that is replaced is
        // always the one looked up.
        note.setDocumentUniqueId(documentUniqueId);
        note.setDate(note.getDate() != null ? note.getDate() : OffsetDateTime.now());
        // Unlike create, the mapping and upload here are outside any try block, so their
        // exceptions reach the caller unwrapped.
        Element element = ResumeJSON2CDAMapper.mapToPrvsCda(note, performer, fsk.getRecordTarget());

        this.clientFactory.getClient().callUpdateResume(element, documentUniqueId);

        try {
            modifyRelatedActivity(xNSPGMOrganizationSor, xNSPGMPatientIdentifier, note, relatedActivity, carePlan);
            return note;

        } catch (ResourceNotFoundException | MergeConflictException e) {
            throw ProblemDetailsException.createProblemDetailsException(LOGGER, "Could not update the activity with id " + relatedActivity.getId(), "Could not update status for the activity", e, 500);
        }
    }

    /**
     * Nothing is sent when the activity is already FINISHED. Otherwise the whole loaded plan is
     * saved with its id and version, and that save checks the version again. The plan that update
     * returns is discarded.
     */
    private void modifyRelatedActivity(String xNSPGMOrganizationSor, String xNSPGMPatientIdentifier, Note note, Activity relatedActivity, CarePlan carePlan) throws ResourceNotFoundException, DataBlockedException, MergeConflictException {
        if (!Activity.StatusEnum.FINISHED.equals(relatedActivity.getStatus())) {
            relatedActivity.setStatus(Activity.StatusEnum.FINISHED);
            carePlanService.update(carePlan.getId(), carePlan.getVersion().toString(), carePlan, xNSPGMOrganizationSor, xNSPGMPatientIdentifier);
        }
    }

}
