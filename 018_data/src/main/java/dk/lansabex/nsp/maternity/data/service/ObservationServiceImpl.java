/*
 * Reads the maternity care plan documents for an episode of care, merges them and maps their
 * measurements into either a clinical or an ultrasound observation table. It also stores new or
 * edited observations and then marks the care plan activity they belong to as finished. Both read
 * paths fetch CDA documents through the client factory, merge them with the shared CDAMerger,
 * check the response's error list, then map and decorate the result. Both write paths first load
 * the care plan and find the referenced activity, so an unknown activity id fails before anything
 * is stored. Only then is the observation document written and the care plan updated, so if the
 * write throws, the care plan is left untouched.
 */
package dk.lansabex.nsp.maternity.data.service;

import dk.lansabex.nsp.cdagenerator.maternity.Performer;
import dk.lansabex.nsp.maternity.FSKData;
import dk.lansabex.nsp.maternity.data.client.MaternityFolderClient;
import dk.lansabex.nsp.maternity.data.client.MaternityFolderClientFactory;
import dk.lansabex.nsp.maternity.data.exceptions.DataBlockedException;
import dk.lansabex.nsp.maternity.data.exceptions.MergeConflictException;
import dk.lansabex.nsp.maternity.data.exceptions.ResourceNotFoundException;
import dk.lansabex.nsp.maternity.data.model.decorator.ObservationDecorator;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.DataMapperHelper;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.ObservationJSON2CDAMapper;
import dk.lansabex.nsp.maternity.data.model.mapper.phmr2observation.MeasurementDataMapper;
import dk.lansabex.nsp.maternity.data.model.merger.AggregatedGCPData;
import dk.lansabex.nsp.maternity.data.model.merger.CDAMerger;
import dk.lansabex.nsp.maternity.data.model.v1.Activity;
import dk.lansabex.nsp.maternity.data.model.v1.CarePlan;
import dk.lansabex.nsp.maternity.data.model.v1.ObservationTable;
import dk.lansabex.nsp.maternity.data.model.v1.SaveRegularObservationsRequest;
import dk.lansabex.nsp.maternity.data.model.v1.SaveUltrasoundObservationsRequest;
import dk.lansabex.nsp.maternity.data.model.v1.ScanningObservationTable;
import dk.lansabex.nsp.maternity.facade.common.exception.ProblemDetailsException;
import dk.lansabex.nsp.maternity.facade.common.sores.SoresService;
import dk.lansabex.nsp.maternity.facade.common.util.Headers;
import dk.jalrovel.maternity._2020._11.ErrorCodeType;
import dk.jalrovel.maternity._2020._11.ErrorType;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class ObservationServiceImpl implements ObservationService {

    private final MaternityFolderClientFactory clientFactory;
    private final SoresService soresService;
    /**
     * One merger instance is created with the service and shared by every call to both read
     * methods.
     */
    private final CDAMerger cdaMerger = new CDAMerger();
    private final FskService fskService;
    private final DataMapperHelper dataMapperHelper;
    /**
     * Handed to ProblemDetailsException whenever a failure is turned into a problem response.
     */
    private Logger LOGGER = Logger.getLogger(ObservationServiceImpl.class);
    private final CarePlanService carePlanService;

    public ObservationServiceImpl(MaternityFolderClientFactory factory, SoresService soresService, CarePlanService carePlanService, FskService fskService, DataMapperHelper dataMapperHelper) {
        this.clientFactory = factory;
        this.soresService = soresService;
        this.carePlanService = carePlanService;
        this.fskService = fskService;
        this.dataMapperHelper = dataMapperHelper;
    }

    @Override
    public ObservationTable getClinicalObservationTable(String xNSPGMPlatform, String xNSPGMEpisodeOfCareIdentifier, String xNSPGMOrganizationSor, String xNSPGMPatientIdentifier)
            throws ResourceNotFoundException, DataBlockedException {
        // An ERROR entry is checked before BLOCKED, so it wins: a response with one ERROR and one
        // BLOCKED entry throws ResourceNotFoundException rather than returning null. A BLOCKED
        // entry alone, or a merge that yields nothing, makes the method return null instead of a
        // table.
        try {
            MaternityFolderClient.CDADocumentsResponse cdaDocumentsResponse = this.clientFactory.getClient().callGetCarePlansByEpisodeOfCare(xNSPGMEpisodeOfCareIdentifier);
            AggregatedGCPData mergedDocument = this.cdaMerger.mergeMaternityCareplanDocuments(cdaDocumentsResponse, this.soresService, null);
            // A missing error list is treated as empty, so both stream checks below run on a
            // null-free list.
            List<ErrorType> errors = (cdaDocumentsResponse.getErrors() == null) ? Collections.emptyList() : cdaDocumentsResponse.getErrors();
            boolean anyErrors = errors.stream().anyMatch(errorType -> errorType.getErrorCode().equals(ErrorCodeType.ERROR));
            boolean anyBlocked = errors.stream().anyMatch(errorType -> errorType.getErrorCode().equals(ErrorCodeType.BLOCKED));
            if (anyErrors) {
                throw new ResourceNotFoundException("Errors encountered when reading CDA documents for care plan");
            }
            if (anyBlocked || mergedDocument == null) {
                return null;
            }

            Headers.Platform platform = Headers.getPlatform(xNSPGMPlatform);
            ObservationTable observationTable = MeasurementDataMapper.mapToObservationTable(mergedDocument, platform);
            return ObservationDecorator.decorateObservationTable(observationTable);
        } catch (IOException e) {
            throw ProblemDetailsException.createProblemDetailsException(LOGGER, "Error extracting measurements from care plan activities", "Could not extract clinical observation table from care plan activities", e, 500);
        }
    }

    @Override
    public ScanningObservationTable getUltrasoundObservationTable(String xNSPGMPlatform, String xNSPGMEpisodeOfCareIdentifier, String xNSPGMOrganizationSor, String xNSPGMPatientIdentifier) {
        // Same fetch, merge and error rules as the clinical table, but the result is mapped to the
        // scanning table instead.
        try {
            MaternityFolderClient.CDADocumentsResponse cdaDocumentsResponse = this.clientFactory.getClient().callGetCarePlansByEpisodeOfCare(xNSPGMEpisodeOfCareIdentifier);
            AggregatedGCPData mergedDocument = this.cdaMerger.mergeMaternityCareplanDocuments(cdaDocumentsResponse, this.soresService, null);
            List<ErrorType> errors = (cdaDocumentsResponse.getErrors() == null) ? Collections.emptyList() : cdaDocumentsResponse.getErrors();
            boolean anyErrors = errors.stream().anyMatch(errorType -> errorType.getErrorCode().equals(ErrorCodeType.ERROR));
            boolean anyBlocked = errors.stream().anyMatch(errorType -> errorType.getErrorCode().equals(ErrorCodeType.BLOCKED));
            if (anyErrors) {
                throw new ResourceNotFoundException("Errors encountered when reading CDA documents for care plan");
            }
            if (anyBlocked || mergedDocument == null) {
                return null;
            }

            Headers.Platform platform = Headers.getPlatform(xNSPGMPlatform);
            ScanningObservationTable scanningObservationTable = MeasurementDataMapper.mapToScanningObservationTable(mergedDocument, platform);
            return ObservationDecorator.decorateScanningObservationTable(scanningObservationTable);
        } catch (IOException | ResourceNotFoundException e) {
            throw ProblemDetailsException.createProblemDetailsException(LOGGER, "Error extracting measurements from care plan activities", "Could not extract ultrasound table from care plan activities", e, 500);
        }
    }

    @Override
    public void createScans(String patientId, String episodeOfCareId, String organisationSor, SaveUltrasoundObservationsRequest request) throws DataBlockedException {
        String activityId = request.getActivityId();
        CarePlan carePlan;
        Activity relatedActivity;
        // A missing care plan or a missing activity both raise ResourceNotFoundException inside
        // this block and are turned into a 400 problem.
        try {
            carePlan = this.carePlanService.get(episodeOfCareId, organisationSor, patientId);
            relatedActivity = getRelatedActivity(carePlan, activityId);
        } catch (ResourceNotFoundException e) {
            throw ProblemDetailsException.createProblemDetailsException(LOGGER, "Could not find the activity with id " + activityId, "Could not find the related activity", e, 400);
        }

        // The observation is stored before the activity status changes; if this call throws,
        // saveRelatedActivity never runs.
        saveObservations(patientId, episodeOfCareId, organisationSor, request);

        saveRelatedActivity(patientId, organisationSor, request.getDate(), relatedActivity, carePlan);
    }

    /**
     * Returns the first activity whose id equals the requested id, so later duplicates are
     * ignored. No match throws ResourceNotFoundException, which both callers turn into a problem
     * response.
     */
    private Activity getRelatedActivity(CarePlan carePlan, String activityId) throws ResourceNotFoundException {
        return carePlan.getActivities().stream().filter(activity -> activity.getId().equals(activityId)).findFirst()
                .orElseThrow(() -> new ResourceNotFoundException("No activity with the given id was related to this careplan"));
    }

    @Override
    public void createRegulars(String patientId, String episodeOfCareId, String organisationSor, SaveRegularObservationsRequest request) throws DataBlockedException {
        String activityId = request.getActivityId();
        CarePlan carePlan;
        Activity relatedActivity;
        // Same lookup as createScans: a missing care plan or activity becomes a 400 problem.
        try {
            carePlan = this.carePlanService.get(episodeOfCareId, organisationSor, patientId);
            relatedActivity = getRelatedActivity(carePlan, activityId);
        } catch (ResourceNotFoundException e) {
            throw ProblemDetailsException.createProblemDetailsException(LOGGER, "Could not find the activity with id " + activityId, "Could not find the related activity", e, 400);
        }

        saveObservations(patientId, episodeOfCareId, organisationSor, request);

        saveRelatedActivity(patientId, organisationSor, request.getDate(), relatedActivity, carePlan);
    }

    /**
     * The activity is an element of the care plan's own activity list, so changing its status here
     * changes the care plan that is sent in the update. An activity that is already FINISHED
     * causes no update at all, so saving further observations against it leaves the care plan
     * alone.
     */
    private void saveRelatedActivity(String patientId, String organisationSor, OffsetDateTime newDate, Activity relatedActivity, CarePlan carePlan) throws DataBlockedException {
        if (!Activity.StatusEnum.FINISHED.equals(relatedActivity.getStatus())) {
            relatedActivity.setStatus(Activity.StatusEnum.FINISHED);
            try {
                // The care plan's current version is sent as a string with the update. A
                // MergeConflictException or ResourceNotFoundException from this call becomes a 500
                // problem, after the observation itself has already been stored.
                this.carePlanService.update(carePlan.getId(), carePlan.getVersion().toString(), carePlan, organisationSor, patientId);
            } catch (ResourceNotFoundException | MergeConflictException e) {
                throw ProblemDetailsException.createProblemDetailsException(LOGGER, "Could not update the activity with id " + relatedActivity.getId(),
                        "Could not update status for the activity", e, 500);
            }
        }
    }

    /**
     * Builds a PHMR CDA element from the ultrasound request. The record target comes from the FSK
     * data and the performer is derived from the organisation SOR.
     */
    private void saveObservations(String patientId, String episodeOfCareId, String organisationSor, SaveUltrasoundObservationsRequest request) {
        FSKData fskData = this.fskService.getFsk();
        Performer performer = this.dataMapperHelper.getPerformerFromLogin(organisationSor);
        // A missing date is filled in with the current time and written back onto the request, so
        // the caller's request object carries the same date afterwards.
        request.setDate(request.getDate() != null ? request.getDate() : OffsetDateTime.now());
        Element element = ObservationJSON2CDAMapper.mapToPhmrCda(request, performer, fskData.getRecordTarget());
        // With no document id, a new observation is created and linked to the episode of care and
        // the activity. With an id, the existing document with that id is replaced.
        if (request.getDocumentUniqueId() == null) {
            this.clientFactory.getClient().callCreateObservation(element, episodeOfCareId, request.getActivityId());
        } else {
            this.clientFactory.getClient().callUpdateObservation(element, request.getDocumentUniqueId());
        }
    }

    /**
     * Overload for regular observations; Java picks the overload from the request's declared type
     * at compile time. The steps are the same as for ultrasound requests: FSK record target,
     * performer from SOR, a defaulted date, then create or update depending on whether a document
     * id is present.
     */
    private void saveObservations(String patientId, String episodeOfCareId, String organisationSor, SaveRegularObservationsRequest request) {
        FSKData fskData = this.fskService.getFsk();
        Performer performer = this.dataMapperHelper.getPerformerFromLogin(organisationSor);
        request.setDate(request.getDate() != null ? request.getDate() : OffsetDateTime.now());
        Element element = ObservationJSON2CDAMapper.mapToPhmrCda(request, performer, fskData.getRecordTarget());
        if (request.getDocumentUniqueId() == null) {
            this.clientFactory.getClient().callCreateObservation(element, episodeOfCareId, request.getActivityId());
        } else {
            this.clientFactory.getClient().callUpdateObservation(element, request.getDocumentUniqueId());
        }
    }

}
