/*
 * Reads, creates and updates maternity data cards by exchanging CDA documents through the folder
 * client and turning them into DataCard objects. Reads fetch the documents, stop on any ERROR code
 * and merge the documents. They then return either one blocked card, or cards that are mapped,
 * sorted and filtered by client type. Writes build or rewrite a CDA document and send it, then
 * read the card back through get(episodeOfCareId), so the caller gets the stored state. Updates
 * may also create care plans for the own doctor and for birth places, using SOR lookups from
 * SoresService and patient details from FskService.
 */
package dk.lansabex.nsp.maternity.data.service;

import dk.lansabex.nsp.cdagenerator.maternity.Address;
import dk.lansabex.nsp.cdagenerator.maternity.Name;
import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.cdagenerator.maternity.common.RequestStatus;
import dk.lansabex.nsp.cdagenerator.maternity.gcp.GCPClinicalDocumentMapper;
import dk.lansabex.nsp.cdagenerator.maternity.gsr.GSRClinicalDocumentMapper;
import dk.lansabex.nsp.maternity.CDADocumentParser;
import dk.lansabex.nsp.maternity.FSKData;
import dk.lansabex.nsp.maternity.GCPParser;
import dk.lansabex.nsp.maternity.cfg.AppConfiguration;
import dk.lansabex.nsp.maternity.data.client.MaternityFolderClient;
import dk.lansabex.nsp.maternity.data.client.MaternityFolderClientFactory;
import dk.lansabex.nsp.maternity.data.client.PregnancyCourseStatus;
import dk.lansabex.nsp.maternity.data.exceptions.ResourceNotFoundException;
import dk.lansabex.nsp.maternity.data.model.decorator.DataCardResponseDecorator;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.DataMapperHelper;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.GSRJSON2CDAMapper;
import dk.lansabex.nsp.maternity.data.model.mapper.gsr2datacard.GSRDataMapper;
import dk.lansabex.nsp.maternity.data.model.merger.CDAMerger;
import dk.lansabex.nsp.maternity.data.model.merger.MaternityCardDocuments;
import dk.lansabex.nsp.maternity.data.model.v1.DataCard;
import dk.lansabex.nsp.maternity.data.model.v1.HealthCareOrganization;
import dk.lansabex.nsp.maternity.facade.common.sores.SorEntity;
import dk.lansabex.nsp.maternity.facade.common.sores.SoresService;
import dk.lansabex.nsp.maternity.facade.common.util.Headers;
import dk.jalrovel.maternity._2020._11.ErrorCodeType;
import dk.jalrovel.maternity._2020._11.ErrorType;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.hl7.v3.ClinicalDocument;
import org.w3c.dom.Element;

public class DataCardServiceImpl implements DataCardService {
    private static final Logger LOGGER = Logger.getLogger(DataCardService.class);

    private final GSRDataMapper gsrDataMapper = new GSRDataMapper();
    /**
     * Supplies both the client and the client type; each remote call below asks it for a client
     * again, and nothing in this class keeps one.
     */
    private final MaternityFolderClientFactory clientFactory;
    private final SoresService soresService;
    private final AppConfiguration appConfiguration;
    private final FskService fskService;
    private final CDAMerger cdaMerger = new CDAMerger();
    private final GSRJSON2CDAMapper gsrjson2CDAMapper;

    public DataCardServiceImpl(MaternityFolderClientFactory factory, SoresService soresService, AppConfiguration appConfiguration, GSRJSON2CDAMapper gsrjson2CDAMapper, FskService fskService) {
        this.clientFactory = factory;
        this.soresService = soresService;
        this.gsrjson2CDAMapper = gsrjson2CDAMapper;
        this.appConfiguration = appConfiguration;
        this.fskService = fskService;
    }

    /**
     * Error and blocked codes are checked before merging. Pregnancy course statuses are loaded
     * even when the result turns out blocked. A blocked response yields a single card built by
     * createBlocked from the merged documents; otherwise cards are built against the statuses,
     * then sorted and filtered.
     */
    public List<DataCard> get() throws ResourceNotFoundException {
        try {

            MaternityFolderClient.CDADocumentsResponse clinicalDocuments = clientFactory.getClient().callGetAllMaternityCards();
            boolean anyBlocked = checkForErrorsOrBlocked(clinicalDocuments);

            MaternityCardDocuments maternityCardDocuments = cdaMerger.mergeMaternityCardDocuments(clinicalDocuments.getCdaDocuments(), soresService);

            List<PregnancyCourseStatus> pregnancyCourseStatuses = clientFactory.getClient().callGetPregnancyCourses();

            if (anyBlocked) {
                return Collections.singletonList(gsrDataMapper.createBlocked(maternityCardDocuments));
            } else {
                List<DataCard> dataCards = gsrDataMapper.buildResponseFromCDADocuments(maternityCardDocuments, pregnancyCourseStatuses, soresService);
                //Open data cards first, then by close time, newest first
                dataCards.sort((dataCard1, dataCard2) -> {
                    OffsetDateTime closeDateTime1 = dataCard1.getCloseDateTime();
                    OffsetDateTime closeDateTime2 = dataCard2.getCloseDateTime();
                    // A null close time counts as an open card and goes first. For two closed
                    // cards the negated compareTo puts the later time first, e.g. 2021-05-01
                    // before 2020-03-01.
                    if (closeDateTime1 == null) return -1;
                    if (closeDateTime2 == null) return 1;
                    return -closeDateTime1.compareTo(closeDateTime2);
                });
                return filterDataForClientType(dataCards);
            }

        } catch (IOException e) {
            // Transport failures reach callers as ResourceNotFoundException, the only checked
            // exception this service declares.
            LOGGER.error("Could not retrieve datacards", e);
            throw new ResourceNotFoundException("Could not get Data", e);
        }
    }

    /**
     Filter data on data card, based on client type.
     Outside the DGWS context the identifier of the child partner section is removed.
     */
    private List<DataCard> filterDataForClientType(List<DataCard> dataCards) {
        // Changes the cards in place and returns the same list; DGWS clients keep the identifier.
        if (!clientFactory.getClientType().isDGWS()) {
            dataCards.forEach(dataCard -> {
                if (dataCard.getChildPartnerSection() != null) {
                    dataCard.getChildPartnerSection().setIdentifier(null);
                }
            });
        }
        return dataCards;
    }

    @Override
    public DataCard get(String episodeOfCareIdentifier) throws ResourceNotFoundException {
        try {
            MaternityFolderClient.CDADocumentsResponse cdaDocumentsResponse = clientFactory.getClient().callGetMaternityCardsByEpisodeOfCare(episodeOfCareIdentifier);

            MaternityCardDocuments maternityCardDocuments = cdaMerger.mergeMaternityCardDocuments(cdaDocumentsResponse.getCdaDocuments(), soresService);

            boolean anyBlocked = checkForErrorsOrBlocked(cdaDocumentsResponse);

            if (anyBlocked) {
                return gsrDataMapper.createBlocked(maternityCardDocuments);
            } else {
                PregnancyCourseStatus pregnancyCourseStatus = clientFactory.getClient().callGetPregnancyCourse(episodeOfCareIdentifier);
                List<PregnancyCourseStatus> pregnancyCourseStatuses = pregnancyCourseStatus == null ? Collections.emptyList() : Collections.singletonList(pregnancyCourseStatus);
                List<DataCard> dataCards = filterDataForClientType(gsrDataMapper.buildResponseFromCDADocuments(maternityCardDocuments, pregnancyCourseStatuses, soresService));
                return dataCards.get(0);
            }
        } catch (IOException e) {
            LOGGER.error(String.format("Could not retrieve Datacard with episodeOfCareIdentifier %s",episodeOfCareIdentifier), e);
            throw new ResourceNotFoundException("Could not get Data", e);
        }
    }

    private boolean checkForErrorsOrBlocked(MaternityFolderClient.CDADocumentsResponse cdaDocumentsResponse) throws ResourceNotFoundException {
        // A null error list is treated as empty. Any ERROR entry aborts with the texts of all
        // entries, blocked ones included, joined by " - ", e.g. "a - b". Otherwise the method
        // returns whether any entry is BLOCKED.
        List<ErrorType> errors = cdaDocumentsResponse.getErrors() == null ? Collections.emptyList() : cdaDocumentsResponse.getErrors();

        boolean anyErrors = errors.stream().anyMatch(errorType -> errorType.getErrorCode().equals(ErrorCodeType.ERROR));
        boolean anyBlocked = errors.stream().anyMatch(errorType -> errorType.getErrorCode().equals(ErrorCodeType.BLOCKED));

        if (anyErrors) {
            throw new ResourceNotFoundException("Errors encountered when reading CDA documents for Data card. GMS errors: " +
                    errors.stream().map(ErrorType::getErrorText).collect(Collectors.joining(" - ")));
        }
        return anyBlocked;
    }

    @Override
    public DataCard create() throws ResourceNotFoundException {
        try {
            //Get patient information
            FSKData fskData = fskService.getFsk();


            SorEntity sorEntity = soresService.GetSorEntity(Headers.getSor());

            String documentUniqueId = UUID.randomUUID().toString().toUpperCase();
            String episodeOfCareId = UUID.randomUUID().toString().toUpperCase();
            Address address = DataMapperHelper.toAddress(fskData.getAddress());
            Name name = DataMapperHelper.toName(fskData);
            ServiceActor author = new ServiceActor(sorEntity.getSorId(), sorEntity.getName());
            ClinicalDocument newDocument = new GSRClinicalDocumentMapper().createDocumentWithMandatoryParts(
                    documentUniqueId,
                    Instant.now(),
                    0,
                    episodeOfCareId,
                    author,
                    fskData.getPatientID(),
                    name,
                    address);
            clientFactory.getClient().callCreatePregnancyCourse(episodeOfCareId);
            clientFactory.getClient().callCreateMaternityCard(DataMapperHelper.getElement(newDocument));

            // Reading back through get applies the error and blocked checks and the client-type
            // filtering to the new card as well.
            return get(episodeOfCareId);
        } catch (IOException e) {
            LOGGER.error("Could not create Datacard", e);
            throw new ResourceNotFoundException("Could not get Data", e);
        }
    }


    /**
     * Returns the institution owner SOR id of the first SOR entity found for the practitioner
     * number. It returns null when the number is null or no entity matches. The number is
     * zero-padded first.
     */
    private String getInstitutionOwnerForGeneralPractitioner(String generalPractitionerYdernummer) throws IOException {
        if (generalPractitionerYdernummer == null) {
            return null;
        }

        generalPractitionerYdernummer = leftPadWithZeros(generalPractitionerYdernummer);

        List<SorEntity> generelPractitionerEntities = soresService.lookupByYdernummer(generalPractitionerYdernummer);
        return generelPractitionerEntities.stream().map(SorEntity::getInstitutionOwnerSorId).findFirst().orElse(null);
    }

    static String leftPadWithZeros(String generalPractitionerYdernummer) {
        try {
            // Examples: "42" and "0042" both become "000042"; "1234567" stays as is. Non-numeric
            // text, or a value beyond int range, fails parsing and is returned unchanged.
            generalPractitionerYdernummer = String.format("%06d", Integer.parseInt(generalPractitionerYdernummer));
        } catch (NumberFormatException e) {
            //Could not parse as integer, so we leave it as is
        }
        return generalPractitionerYdernummer;
    }

    /**
     * Builds, but does not send, a fresh care plan: random id, version 0, status New, title
     * "Graviditetsplan", with the given SOR entity as author.
     */
    private ClinicalDocument createEmptyCarePlanForInstitutionOwner(SorEntity institutionOwnerSorEntity, String episodeOfCareId, String personIdentifier, Name name, Address address) throws IOException {
        ClinicalDocument clinicalDocument = new GCPClinicalDocumentMapper().createDocumentWithMandatoryParts(
                UUID.randomUUID().toString(),
                0,
                Instant.now(),
                RequestStatus.New,
                episodeOfCareId, "Graviditetsplan", null, "Graviditetsplan",
                new ServiceActor(institutionOwnerSorEntity.getSorId(), institutionOwnerSorEntity.getName()),
                personIdentifier,
                name,
                address,
                null, null);
        return clinicalDocument;
    }

    @Override
    public DataCard update(String episodeOfCareId, String documentUniqueId, String version, DataCard dataCardToSave) throws ResourceNotFoundException {
        // The literal id "404DocumentId" means no stored card exists yet, so a new document is
        // created. Any other id is read, checked against the client's version, remapped and saved.
        // Both branches then consider care plans and read the card back.
        if (!"404DocumentId".equals(documentUniqueId)) {
            //Get existing document
            Element savedDocument = clientFactory.getClient().callGetSpecificMaternityCardDocument(documentUniqueId);
            // Compares the stored document against the version the client sent, before anything is
            // mapped or written.
            VersionChecker.checkForSavedDocumentUpdated(savedDocument, version);

            //Overwrite document with new values from mapping
            Element updatedClinicalDocument = gsrjson2CDAMapper.map(savedDocument, dataCardToSave);

            //Save the updated document
            clientFactory.getClient().callPutMaternityCard(updatedClinicalDocument);

            createCarePlanForBirthPlaceOrDoctorIfNeeded(dataCardToSave, episodeOfCareId);
        } else {
            // Stamps the modification time on the incoming card before it is mapped into the new
            // document.
            dataCardToSave.modifiedTime(OffsetDateTime.now());

            //Create new document
            SorEntity sorEntity;
            try {
                sorEntity = soresService.GetSorEntity(Headers.getSor());
            } catch (IOException e) {
                // update declares no IOException, so a failed SOR lookup is rethrown as
                // ResourceNotFoundException.
                throw new ResourceNotFoundException("Could not look up SOR code", e);
            }

            // The new document gets a fresh random id and version 0.
            Element newClinicalDocument = gsrjson2CDAMapper.map(dataCardToSave, UUID.randomUUID().toString(), 0, episodeOfCareId, sorEntity.getSorId(), sorEntity.getName());

            clientFactory.getClient().callCreateMaternityCard(newClinicalDocument);
            createCarePlanForBirthPlaceOrDoctorIfNeeded(dataCardToSave, episodeOfCareId);
        }

        return get(episodeOfCareId);
    }

    /**
     * Adds care plans only when an offset date can be derived from the card. A changed due date or
     * ultrasound may add plans for the own doctor and for the birth places. A changed birth place
     * adds plans only for birth places. A plan is added only for an institution owner that has not
     * yet authored a plan in this episode.
     */
    private void createCarePlanForBirthPlaceOrDoctorIfNeeded(DataCard dataCardToSave, String episodeOfCareId) throws ResourceNotFoundException {

        // A section's dirty flag must be exactly TRUE to count; a null flag or a missing section
        // counts as unchanged.
        HealthCareOrganization primaryPlannedBirthPlace = dataCardToSave.getPrimaryPlannedBirthPlaceSection() == null ? null : dataCardToSave.getPrimaryPlannedBirthPlaceSection().getPrimaryPlannedBirthPlace();
        boolean primaryBirthPlaceChanged = dataCardToSave.getPrimaryPlannedBirthPlaceSection() != null && Boolean.TRUE.equals(dataCardToSave.getPrimaryPlannedBirthPlaceSection().getDirty());
        HealthCareOrganization revisedPlannedBirthPlace = dataCardToSave.getRevisedPlannedBirthPlaceSection() == null ? null : dataCardToSave.getRevisedPlannedBirthPlaceSection().getRevisedPlannedBirthPlace();
        boolean revisedBirthPlaceChanged = dataCardToSave.getRevisedPlannedBirthPlaceSection() != null && Boolean.TRUE.equals(dataCardToSave.getRevisedPlannedBirthPlaceSection().getDirty());
        LocalDate offsetDate = DataCardResponseDecorator.calculateOffsetDate(dataCardToSave);
        // A dirty due-date section or a dirty ultrasound section counts as an offset-date change.
        boolean offsetDateChanged =
                (dataCardToSave.getExpectedDateOfDeliverySection() != null && Boolean.TRUE.equals(dataCardToSave.getExpectedDateOfDeliverySection().getDirty())) ||
                        (dataCardToSave.getUltrasoundSection() != null && Boolean.TRUE.equals(dataCardToSave.getUltrasoundSection().getDirty()));

        // Without an offset date no plan can be scheduled, so nothing is created even when
        // sections are dirty.
        if (offsetDate == null) {
            return;
        }

        // Stays null unless some change was seen; both creation blocks below run only under
        // conditions that also fill it.
        Set<String> existingCarePlanAuthorInstitutionOwners = null;

        //Request the existing care plans for the episode of care, as we use that to figure out, which care plans should be created
        if (offsetDateChanged || primaryBirthPlaceChanged || revisedBirthPlaceChanged) {
            try {
                List<Element> carePlansByEpisodeOfCare = clientFactory.getClient().callGetCarePlansByEpisodeOfCare(episodeOfCareId).getCdaDocuments();
                // The parsed result is keyed by document type; only the care plan (GCP) documents
                // are kept.
                List<ClinicalDocument> carePlans = CDADocumentParser.parseCDADocumentsFromDOM(carePlansByEpisodeOfCare).get(CDADocumentParser.CDADocumentType.GCP);
                GCPParser gcpParser = new GCPParser();
                //Distinct author SOR codes of the existing care plans
                List<String> existingCarePlanAuthorSors = carePlans.stream()
                        .map(clinicalDocument -> gcpParser.parseMaternityDataCarePlan(clinicalDocument).getAuthorSor())
                        .distinct().collect(Collectors.toList());
                List<SorEntity> existingCarePlanAuthorSorEntities = soresService.GetSorEntity(existingCarePlanAuthorSors);
                // Authors are compared by institution owner, not by unit, so a plan from any unit
                // of the same owner counts as existing.
                existingCarePlanAuthorInstitutionOwners = existingCarePlanAuthorSorEntities.stream().map(SorEntity::getInstitutionOwnerSorId).collect(Collectors.toSet());
            } catch (IOException e) {
                throw new ResourceNotFoundException("Failed to locate institution owners for existing care plans. Could not look up SOR code", e);
            }
        }

        if (offsetDateChanged) {
            //Create care plan for own doctor
            FSKData fskData = fskService.getFsk();
            Address address = DataMapperHelper.toAddress(fskData.getAddress());
            Name name = DataMapperHelper.toName(fskData);
            final String generalPractitionerYdernummer = fskData.getGeneralPractitionerIdentifier();
            try {
                String generalPractitionerInstitutionOwnerSorId = getInstitutionOwnerForGeneralPractitioner(generalPractitionerYdernummer);
                // Skips the doctor's plan when its owner already authored one. A null owner (no
                // practitioner number or no SOR match) passes this test but produces no plan
                // below.
                if (!existingCarePlanAuthorInstitutionOwners.contains(generalPractitionerInstitutionOwnerSorId)) {
                    ClinicalDocument carePlanForGeneralPractitioner = null;
                    if (generalPractitionerInstitutionOwnerSorId != null) {
                        SorEntity generalPractitionerInstitutionOwnerSorEntity = soresService.GetSorEntity(generalPractitionerInstitutionOwnerSorId);
                        carePlanForGeneralPractitioner = createEmptyCarePlanForInstitutionOwner(generalPractitionerInstitutionOwnerSorEntity, episodeOfCareId, fskData.getPatientID(), name, address);
                    }
                    if (carePlanForGeneralPractitioner != null) {
                        // The doctor's plan uses the configured doctor template and the derived
                        // offset date.
                        clientFactory.getClient().callCreateCarePlan(DataMapperHelper.getElement(carePlanForGeneralPractitioner), episodeOfCareId, appConfiguration.getCarePlanTemplateForDoctor(), offsetDate);
                    }
                }

            } catch (IOException e) {
                throw new ResourceNotFoundException("Failed to create care plan for own doctor. Could not look up SOR code", e);
            }
        }

        if (offsetDateChanged || primaryBirthPlaceChanged || revisedBirthPlaceChanged) {
            //Create care plan for birth place
            List<String> birthPlaceSorIds = new ArrayList<>();
            if (primaryPlannedBirthPlace != null) {
                birthPlaceSorIds.add(primaryPlannedBirthPlace.getSorId());
            }
            if (revisedPlannedBirthPlace != null) {
                birthPlaceSorIds.add(revisedPlannedBirthPlace.getSorId());
            }

            if (!birthPlaceSorIds.isEmpty()) {
                try {
                    List<SorEntity> birthPlaceSorEntities = soresService.GetSorEntity(birthPlaceSorIds);

                    //Filter for any birth place, which is not part of existing care plans
                    Set<String> finalExistingCarePlanAuthorInstitutionOwners = existingCarePlanAuthorInstitutionOwners;
                    // Drops birth places whose owner already authored a plan; e.g. existing owners
                    // {A} with birth places owned by A and B leave only B's.
                    final Set<SorEntity> birthPlaceWithoutExistingCarePlanSorEntities = birthPlaceSorEntities.stream().filter(sorEntity -> !finalExistingCarePlanAuthorInstitutionOwners.contains(sorEntity.getInstitutionOwnerSorId())).collect(Collectors.toSet());
                    for (SorEntity birthPlaceWithoutExistingCarePlanSorEntity : birthPlaceWithoutExistingCarePlanSorEntities) {

                        ClinicalDocument carePlan = createEmptyCarePlanForInstitutionOwner(birthPlaceWithoutExistingCarePlanSorEntity,
                                episodeOfCareId,
                                dataCardToSave.getPersonalDataSection().getCpr(),
                                gsrjson2CDAMapper.getName(dataCardToSave),
                                gsrjson2CDAMapper.getAddress(dataCardToSave));

                        // The template depends only on plans that existed before this call, so
                        // each birth place in this loop gets the same template; when it is null,
                        // no plan is sent for any of them.
                        String templateName = getTemplateName(existingCarePlanAuthorInstitutionOwners, appConfiguration);
                        if (templateName != null) {
                            clientFactory.getClient().callCreateCarePlan(DataMapperHelper.getElement(carePlan), episodeOfCareId, templateName, offsetDate);
                        }
                    }
                } catch (IOException e) {
                    throw new ResourceNotFoundException("Failed to create care plans for birth place. Could not look up SOR code", e);
                }
            }
        }
    }

    private String getTemplateName(Set<String> existingCarePlanAuthorInstitutionOwners, AppConfiguration appConfiguration) {
        //When creating a care plan for a birth place, we should use the default template for regions if there is not yet any care plans created. If there exists a care plan
        //from some region, we should not supply any template.
        if (existingCarePlanAuthorInstitutionOwners == null) {
            // Example: existing owners {X} with region owners {R1, R2} yield the region template;
            // existing owners {R1} yield null.
            return appConfiguration.getCarePlanTemplateForRegion();
        } else {
            Set<String> regionInstitutionOwners = appConfiguration.getRegionInstitutionOwners();
            boolean someExistingCarePlanWasFromARegion = existingCarePlanAuthorInstitutionOwners.stream().anyMatch(regionInstitutionOwners::contains);
            if (!someExistingCarePlanWasFromARegion) {
                return appConfiguration.getCarePlanTemplateForRegion();
            } else {
                return null;
            }
        }
    }

    @Override
    public void closePregnancyCourse(String episodeOfCareId) {
        // Delegates straight to the client; no card is read back or returned.
        clientFactory.getClient().callClosePregnancyCourse(episodeOfCareId);
    }
}
