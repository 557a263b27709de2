/*
 * Reads and saves a pregnancy care plan that is stored as CDA documents in a remote maternity
 * folder. get fetches every care plan document for an episode of care and merges them. Depending
 * on the error codes and on whether anything was merged, it then returns a mapped CarePlan, a
 * blocked plan or a fresh empty one. update first drops activities owned by other users. It then
 * either creates a new plan document, when the id is the marker "404DocumentId", or checks the
 * version and maps the changes onto the existing document. It finishes by calling get, so callers
 * always receive the stored state. Each remote call fetches its client from the factory.
 */
package dk.lansabex.nsp.maternity.data.service;

import dk.lansabex.nsp.cdagenerator.maternity.Address;
import dk.lansabex.nsp.cdagenerator.maternity.Name;
import dk.lansabex.nsp.cdagenerator.maternity.Performer;
import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.cdagenerator.maternity.common.RequestStatus;
import dk.lansabex.nsp.cdagenerator.maternity.gcp.CarePlanActivity;
import dk.lansabex.nsp.cdagenerator.maternity.gcp.GCPClinicalDocumentMapper;
import dk.lansabex.nsp.maternity.CDADocumentParser;
import dk.lansabex.nsp.maternity.FSKData;
import dk.lansabex.nsp.maternity.cfg.AppConfiguration;
import dk.lansabex.nsp.maternity.data.client.MaternityFolderClient;
import dk.lansabex.nsp.maternity.data.client.MaternityFolderClientFactory;
import dk.lansabex.nsp.maternity.data.client.PregnancyCourseStatus;
import dk.lansabex.nsp.maternity.data.exceptions.DataBlockedException;
import dk.lansabex.nsp.maternity.data.exceptions.ResourceNotFoundException;
import dk.lansabex.nsp.maternity.data.model.decorator.DataCardResponseDecorator;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.DataMapperHelper;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.ResumeJSON2CDAMapper;
import dk.lansabex.nsp.maternity.data.model.mapper.gcp2careplan.GCPDataMapper;
import dk.lansabex.nsp.maternity.data.model.mapper.gcp2careplan.GCPJSON2CDAMapper;
import dk.lansabex.nsp.maternity.data.model.mapper.gsr2datacard.GSRDataMapper;
import dk.lansabex.nsp.maternity.data.model.merger.AggregatedGCPData;
import dk.lansabex.nsp.maternity.data.model.merger.CDAMerger;
import dk.lansabex.nsp.maternity.data.model.merger.MaternityCardDocuments;
import dk.lansabex.nsp.maternity.data.model.v1.Activity;
import dk.lansabex.nsp.maternity.data.model.v1.CarePlan;
import dk.lansabex.nsp.maternity.data.model.v1.DataCard;
import dk.lansabex.nsp.maternity.data.model.v1.Note;
import dk.lansabex.nsp.maternity.facade.common.sores.SorEntity;
import dk.lansabex.nsp.maternity.facade.common.sores.SoresService;
import dk.jalrovel.maternity._2020._11.ErrorCodeType;
import dk.jalrovel.maternity._2020._11.ErrorType;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBException;

import org.hl7.v3.ClinicalDocument;
import org.w3c.dom.Element;

public class CarePlanServiceImpl implements CarePlanService {

    private final MaternityFolderClientFactory clientFactory;
    private final CDAMerger cdaMerger = new CDAMerger();
    private final FskService fskService;
    private final GCPDataMapper gcpDataMapper;
    private final SoresService soresService;
    private final AppConfiguration appConfiguration;
    private DataMapperHelper dataMapperHelper;

    public CarePlanServiceImpl(MaternityFolderClientFactory factory, FskService fskService, SoresService soresService, AppConfiguration appConfiguration, GCPDataMapper gcpDataMapper, DataMapperHelper dataMapperHelper) {
        this.clientFactory = factory;
        this.fskService = fskService;
        this.gcpDataMapper = gcpDataMapper;
        this.soresService = soresService;
        this.dataMapperHelper = dataMapperHelper;
        this.appConfiguration = appConfiguration;
    }

    @Override
    public CarePlan get(String episodeOfCareId, String loginSor, String patientId) throws ResourceNotFoundException, DataBlockedException {
        try {
            MaternityFolderClient.CDADocumentsResponse cdaDocumentsResponse = this.clientFactory.getClient()
                    .callGetCarePlansByEpisodeOfCare(episodeOfCareId);
            SorEntity loginSorEntity = soresService.GetSorEntity(loginSor);

            // The merge runs before the error codes are checked. When the folder holds no care
            // plan documents it yields null, which the last line of get turns into a new plan.
            AggregatedGCPData mergedDocument = cdaMerger.mergeMaternityCareplanDocuments(cdaDocumentsResponse, soresService, loginSorEntity);
            // A null error list is treated like an empty one, so a response without errors goes
            // straight to mapping.
            List<ErrorType> errors = cdaDocumentsResponse.getErrors() == null ? Collections.emptyList() : cdaDocumentsResponse.getErrors();
            boolean anyErrors = errors.stream().anyMatch(errorType -> errorType.getErrorCode().equals(ErrorCodeType.ERROR));
            boolean anyBlocked = errors.stream().anyMatch(errorType -> errorType.getErrorCode().equals(ErrorCodeType.BLOCKED));

            // ERROR is checked before BLOCKED, so a response carrying both codes fails instead of
            // returning a blocked plan.
            if(anyErrors) {
                throw new ResourceNotFoundException("Errors encountered when reading CDA documents for care plan");
            }
            if(anyBlocked) {
                return gcpDataMapper.createBlocked(mergedDocument);
            }
            // With nothing merged, a blank plan is built from the episode, patient and login SOR
            // entity, so the caller can fill it in and save it through update.
            return mergedDocument == null ? gcpDataMapper.createNew(episodeOfCareId, patientId, loginSorEntity) : gcpDataMapper.map(mergedDocument);
        } catch (IOException e) {
            // IOException from the client call or the merge is reported to the caller as
            // ResourceNotFoundException.
            throw new ResourceNotFoundException("Could not get care plan", e);
        }
    }

    @Override
    public CarePlan update(String id, String version, CarePlan carePlanToSave, String loginSor, String personIdentifier) throws ResourceNotFoundException, DataBlockedException {
        // keep only new activities and activities owned by the current user
        removeOtherInstitutionOwnersActivities(carePlanToSave);

        // The episode of care comes from the plan's processId, not from the id argument, which
        // names a document.
        String episodeOfCareId = carePlanToSave.getProcessId();

        FSKData fsk = this.fskService.getFsk();

        // The patient name and address come from the FSK data and are used only when a new
        // document is built.
        Name patientName = DataMapperHelper.toName(fsk);
        Address patientAddress = DataMapperHelper.toAddress(fsk.getAddress());

        // "404DocumentId" is the id the client sends when get returned a blank plan, so this
        // branch is the first save for the episode.
        if("404DocumentId".equals(id)) { // no existing care plan document

            // create and upload a new CDA document
            ServiceActor author = dataMapperHelper.mapLoginSorToServiceActor(loginSor);

            // Builds a new care plan document carrying the plan's title and description, the login
            // as author, and the patient's identifier, name and address. Activities are added
            // later, not here.
            ClinicalDocument clinicalDocument = new GCPClinicalDocumentMapper().createDocumentWithMandatoryParts(
                    null, 0, Instant.now(), RequestStatus.New, episodeOfCareId,
                    carePlanToSave.getTitle(), null, carePlanToSave.getDescription(), author,
                    personIdentifier, patientName, patientAddress, null, null
            );

            String templateName;
            LocalDate offsetDate;
            try {
                // calculate templateName based on existing care plans and offset date
                GSRDataMapper gsrDataMapper = new GSRDataMapper();
                MaternityCardDocuments existingMaternityCards = getExistingMaternityCards(episodeOfCareId);

                PregnancyCourseStatus pregnancyCourseStatus = this.clientFactory.getClient().callGetPregnancyCourse(episodeOfCareId);
                List<PregnancyCourseStatus> pregnancyCourseStatuses = pregnancyCourseStatus == null ? Collections.emptyList() : Collections.singletonList(pregnancyCourseStatus);
                // Only the first element of the mapper's result is used, cast to DataCard, so the
                // mapper must return at least one element of that type.
                DataCard existingDataCard = (DataCard)gsrDataMapper.buildResponseFromCDADocuments(existingMaternityCards, pregnancyCourseStatuses, soresService).get(0);
                // getTemplateName fetches and merges the episode's care plans a second time, this
                // time using the login SOR's institution owner.
                templateName = getTemplateName(loginSor, episodeOfCareId);

                // An offset date is computed only when a template was chosen; with no template
                // both values passed to callCreateCarePlan are null.
                offsetDate = templateName == null ? null : DataCardResponseDecorator.calculateOffsetDate(existingDataCard);

            } catch (IOException e) {
                throw new ResourceNotFoundException("Could not parse existing data card", e);
            }

            // The returned id is the only handle on the just-created document, and it is needed to
            // add activities to it.
            String createdCarePlanId = this.clientFactory.getClient()
                    .callCreateCarePlan(DataMapperHelper.getElement(clinicalDocument), episodeOfCareId, templateName, offsetDate);


            // An activity without an id has never been stored, so only those are turned into CDA
            // activities, with the login as author.
            List<CarePlanActivity> newActivities = carePlanToSave.getActivities().stream().filter(activity -> activity.getId() == null)
                    .map(activity -> GCPJSON2CDAMapper.createNewActivity(activity, author))
                    .collect(Collectors.toList());
            try {
                // New activities cannot be sent with the creation call. The created document is
                // downloaded, parsed, extended and put back; when there are no new activities that
                // round trip is skipped.
                if(!newActivities.isEmpty()) {
                    Element newlyCreatedCarePlan = this.clientFactory.getClient()
                            .callGetSpecificMaternityCarePlanDocument(createdCarePlanId);
                    ClinicalDocument newlyCreatedCarePlanCDA = CDADocumentParser.parseCDADocumentFromDOM(newlyCreatedCarePlan);
                    new GCPClinicalDocumentMapper().addActivitiesToDocument(newlyCreatedCarePlanCDA, newActivities);
                    this.clientFactory.getClient().callPutCarePlan(DataMapperHelper.getElement(newlyCreatedCarePlanCDA));

                }
            } catch (JAXBException e) {
                throw new ResourceNotFoundException("Could not parse document", e);
            }
        } else {
            try {
                // update the ClinicalDocument
                Element existingDocument = this.clientFactory.getClient().callGetSpecificMaternityCarePlanDocument(id);
                // The stored document is checked against the client's version before any resume is
                // uploaded or the plan is overwritten.
                VersionChecker.checkForSavedDocumentUpdated(existingDocument, version);


                ServiceActor serviceActor = dataMapperHelper.mapLoginSorToServiceActor(loginSor);
                Performer performerFromLogin = dataMapperHelper.getPerformerFromLogin(loginSor);

                // Upload new or changed CDA resumes for the activities' notes
                for (Activity activity : carePlanToSave.getActivities()) {
                    Note note = activity.getNote();
                    if (note != null) {

                        // A note without a date gets the current time, so the resume CDA always
                        // has one.
                        note.setDate(note.getDate() != null ? note.getDate() : OffsetDateTime.now());
                        // A note without a documentUniqueId gets one and is uploaded as a new resume
                        // under its activity. A note that has one is re-uploaded only when marked
                        // dirty, and unchanged notes are skipped.
                        if (note.getDocumentUniqueId() == null) {
                            note.setDocumentUniqueId(UUID.randomUUID().toString());
                            Element element = ResumeJSON2CDAMapper.mapToPrvsCda(note, performerFromLogin, fsk.getRecordTarget());
                            this.clientFactory.getClient().callCreateResume(element, episodeOfCareId, activity.getId());
                        } else if (Boolean.TRUE.equals(note.getDirty())) {

                            Element element = ResumeJSON2CDAMapper.mapToPrvsCda(note, performerFromLogin, fsk.getRecordTarget());
                            this.clientFactory.getClient().callUpdateResume(element, note.getDocumentUniqueId());
                        }

                        // Every activity that carries a note is marked finished, whether its
                        // resume was created, updated or left unchanged.
                        activity.setStatus(Activity.StatusEnum.FINISHED);
                    }
                }

                // map the care plan onto the existing CDA document
                Element updatedExistingDocument = GCPJSON2CDAMapper.map(existingDocument, carePlanToSave, serviceActor);


                // Send updated CDA Document to NSP
                this.clientFactory.getClient().callPutCarePlan(updatedExistingDocument);

            } catch (JAXBException e) {
                throw new ResourceNotFoundException("Could not parse document", e);
            }
        }

        // refetch and return
        return get(episodeOfCareId, loginSor, personIdentifier);
    }


    /**
     * Keeps an activity if it has no id (new) or is owned by CURRENTUSER. For example, [new, A
     * owned by CURRENTUSER, B owned by another user] becomes [new, A]. The list is replaced on the
     * argument itself, and that same object is returned.
     */
    private CarePlan removeOtherInstitutionOwnersActivities(CarePlan carePlanToSave) {
        List<Activity> myActivities = carePlanToSave.getActivities().stream()
                .filter(activity -> activity.getId() == null || activity.getOwnership() == Activity.OwnershipEnum.CURRENTUSER)
                .collect(Collectors.toList());
        carePlanToSave.setActivities(myActivities);
        return carePlanToSave;
    }

    /**
     * Fetches and merges the episode's maternity card documents; an IOException becomes
     * ResourceNotFoundException.
     */
    private MaternityCardDocuments getExistingMaternityCards(String episodeOfCareId) throws ResourceNotFoundException {
        try {
            MaternityFolderClient.CDADocumentsResponse clinicalDocuments = this.clientFactory.getClient().callGetMaternityCardsByEpisodeOfCare(episodeOfCareId);
            return cdaMerger.mergeMaternityCardDocuments(clinicalDocuments.getCdaDocuments(), soresService);
        } catch (IOException e) {
            throw new ResourceNotFoundException("Could not find existing care plans for patient", e);
        }
    }

    /**
     * Picks the template for a first care plan from who owns the login and who authored the
     * existing plans. A region login gets the region template only if no existing plan has a
     * region-owned author. Any other login gets the doctor template only if nothing is merged or
     * all authors are region-owned. For example, a non-region login with one region and one
     * non-region author gets null.
     */
    private String getTemplateName(String sor, String episodeOfCareId) throws ResourceNotFoundException {

        try {
            MaternityFolderClient.CDADocumentsResponse cdaDocumentsResponse = this.clientFactory.getClient()
                    .callGetCarePlansByEpisodeOfCare(episodeOfCareId);
            SorEntity sorEntity = soresService.GetSorEntity(sor);
            AggregatedGCPData mergedDocument = cdaMerger.mergeMaternityCareplanDocuments(cdaDocumentsResponse, soresService, sorEntity);

            Set<String> regionInstitutionOwners = appConfiguration.getRegionInstitutionOwners();

            boolean isLoginRegion = regionInstitutionOwners.contains(sorEntity.getInstitutionOwnerSorId());
            String templateName;
            if(isLoginRegion) {
                boolean isAnExistingCarePlanForARegion = mergedDocument != null && mergedDocument.getAuthorSorEntities().values().stream().
                        map(SorEntity::getInstitutionOwnerSorId).anyMatch(regionInstitutionOwners::contains);
                templateName = isAnExistingCarePlanForARegion ? null : appConfiguration.getCarePlanTemplateForRegion();
            } else {
                // allMatch over an empty author map is true, so merged data with no authors also
                // yields the doctor template.
                boolean areAllExistingCarePlansForRegions = mergedDocument == null
                        || mergedDocument.getAuthorSorEntities().values().stream()
                        .map(SorEntity::getInstitutionOwnerSorId).allMatch(regionInstitutionOwners::contains);
                templateName = areAllExistingCarePlansForRegions ? appConfiguration.getCarePlanTemplateForDoctor() : null;
            }
            return templateName;
        } catch (IOException e) {
            throw new ResourceNotFoundException("Could not determine institution owners for login or existing plans");
        }




    }
}
