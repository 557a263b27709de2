/*
 * Serves maternity data cards by reading CDA clinical documents through a maternity-folder client,
 * merging them with help from the SOR service, and mapping the merged result onto a
 * DataCardResponse. Both read methods start from a fully populated stub response built by
 * initStubData and pass it to gsrDataMapper together with the merged documents. create stores a
 * minimal new document for the patient found in the merged cards. It may also store a care plan
 * addressed to the institution owner of the patient's general practitioner, and then reads the new
 * episode back. update either replaces a stored document after a version check or, when given the
 * DOCUMENT_ID_NOT_FOUND sentinel, creates a new one, and both paths finish by re-reading the
 * episode.
 */
package dk.lansabex.nsp.maternity.data.serviceimpls;

import dk.lansabex.nsp.cdagenerator.maternity.Address;
import dk.lansabex.nsp.cdagenerator.maternity.Name;
import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.cdagenerator.maternity.gcp.GCPClinicalDocumentMapper;
import dk.lansabex.nsp.cdagenerator.maternity.gsr.GSRClinicalDocumentMapper;
import dk.lansabex.nsp.maternity.data.client.MaternityFolderClientFactory;
import dk.lansabex.nsp.maternity.data.data_card.service.DataCardService;
import dk.lansabex.nsp.maternity.data.exceptions.ResourceNotFoundException;
import dk.lansabex.nsp.maternity.data.model.CDAMerger;
import dk.lansabex.nsp.maternity.data.model.ClientException;
import dk.lansabex.nsp.maternity.data.model.GSRDataMapper;
import dk.lansabex.nsp.maternity.data.model.JSON2CDAMapper;
import dk.lansabex.nsp.maternity.data.model.merger.MaternityCardDocuments;
import dk.lansabex.nsp.maternity.data.model.v1.AlcoholDrinkingBehaviorSection;
import dk.lansabex.nsp.maternity.data.model.v1.AllergiesSection;
import dk.lansabex.nsp.maternity.data.model.v1.BirthPlaceSection;
import dk.lansabex.nsp.maternity.data.model.v1.BodyMeasuresSection;
import dk.lansabex.nsp.maternity.data.model.v1.BodyMeasuresSectionAllOfBodyHeight;
import dk.lansabex.nsp.maternity.data.model.v1.BodyMeasuresSectionAllOfBodyMassIndex;
import dk.lansabex.nsp.maternity.data.model.v1.BodyMeasuresSectionAllOfPrenatalBodyWeight;
import dk.lansabex.nsp.maternity.data.model.v1.ChronicDiseasesSection;
import dk.lansabex.nsp.maternity.data.model.v1.CprIdentifiedPerson;
import dk.lansabex.nsp.maternity.data.model.v1.DataCard;
import dk.lansabex.nsp.maternity.data.model.v1.DataCardAllOfScreeningsSection;
import dk.lansabex.nsp.maternity.data.model.v1.DataCardResponse;
import dk.lansabex.nsp.maternity.data.model.v1.DateValueUnitScreeningSection;
import dk.lansabex.nsp.maternity.data.model.v1.DietaryAndExerciseSection;
import dk.lansabex.nsp.maternity.data.model.v1.DurationInDays;
import dk.lansabex.nsp.maternity.data.model.v1.ExpectedDateOfDeliverySection;
import dk.lansabex.nsp.maternity.data.model.v1.ExpectedDateOfDeliverySectionAllOfExpectedDateOfDeliveryFromLastPeriod;
import dk.lansabex.nsp.maternity.data.model.v1.FetalRhDAntibodyScreeningSection;
import dk.lansabex.nsp.maternity.data.model.v1.FinalRiskAssessment;
import dk.lansabex.nsp.maternity.data.model.v1.FinalRiskAssessmentAllOfPlacentalBiopsiObservation;
import dk.lansabex.nsp.maternity.data.model.v1.HealthCareActor;
import dk.lansabex.nsp.maternity.data.model.v1.HealthCareNurse;
import dk.lansabex.nsp.maternity.data.model.v1.HealthCareOrganization;
import dk.lansabex.nsp.maternity.data.model.v1.HealthCareSection;
import dk.lansabex.nsp.maternity.data.model.v1.HealthInsuranceSection;
import dk.lansabex.nsp.maternity.data.model.v1.HistoryOfPreviousTreatmentWithImpactOnPregnancySection;
import dk.lansabex.nsp.maternity.data.model.v1.LanguageSection;
import dk.lansabex.nsp.maternity.data.model.v1.MaternalRhDAntibodyScreeningSection;
import dk.lansabex.nsp.maternity.data.model.v1.MedicineSection;
import dk.lansabex.nsp.maternity.data.model.v1.MidwifeClinicSection;
import dk.lansabex.nsp.maternity.data.model.v1.MidwifeClinicSectionAllOfMidwifeConsultationWishes;
import dk.lansabex.nsp.maternity.data.model.v1.MmrVaccinationSection;
import dk.lansabex.nsp.maternity.data.model.v1.ObstetricAssessment;
import dk.lansabex.nsp.maternity.data.model.v1.OverallAssessmentSection;
import dk.lansabex.nsp.maternity.data.model.v1.OverallAssessmentSectionAllOfPrenatalCareAssessment;
import dk.lansabex.nsp.maternity.data.model.v1.Person;
import dk.lansabex.nsp.maternity.data.model.v1.PersonName;
import dk.lansabex.nsp.maternity.data.model.v1.PersonalDataSection;
import dk.lansabex.nsp.maternity.data.model.v1.PersonalDataSectionAllOfGeneralPractitioner;
import dk.lansabex.nsp.maternity.data.model.v1.PersonalDataSectionAllOfNextOfKin;
import dk.lansabex.nsp.maternity.data.model.v1.PersonalDataSectionAllOfTemporaryAddress;
import dk.lansabex.nsp.maternity.data.model.v1.PosNegEnum;
import dk.lansabex.nsp.maternity.data.model.v1.PositiveNegativeDeclinedScreeningWithDateSection;
import dk.lansabex.nsp.maternity.data.model.v1.PositiveNegativeScreeningWithDateSection;
import dk.lansabex.nsp.maternity.data.model.v1.PostpartumNursingSection;
import dk.lansabex.nsp.maternity.data.model.v1.PreliminaryRiskAssessment;
import dk.lansabex.nsp.maternity.data.model.v1.PrenatalRiskAssessmentSection;
import dk.lansabex.nsp.maternity.data.model.v1.PreviousAbortionsSection;
import dk.lansabex.nsp.maternity.data.model.v1.PreviousAbortionsSectionAllOfAbortions;
import dk.lansabex.nsp.maternity.data.model.v1.PreviousAbortionsSectionAllOfGestationLength;
import dk.lansabex.nsp.maternity.data.model.v1.PreviousBirthsSection;
import dk.lansabex.nsp.maternity.data.model.v1.PreviousBirthsSectionAllOfBirthWeight;
import dk.lansabex.nsp.maternity.data.model.v1.PreviousBirthsSectionAllOfBirths;
import dk.lansabex.nsp.maternity.data.model.v1.PreviousBirthsSectionAllOfChildren;
import dk.lansabex.nsp.maternity.data.model.v1.SocialHistorySection;
import dk.lansabex.nsp.maternity.data.model.v1.SocialHistorySectionAllOfPartner;
import dk.lansabex.nsp.maternity.data.model.v1.SocialServicesPerinatalCareAssessment;
import dk.lansabex.nsp.maternity.data.model.v1.SubstanceUseObservation;
import dk.lansabex.nsp.maternity.data.model.v1.SubstanceUseSection;
import dk.lansabex.nsp.maternity.data.model.v1.Telecoms;
import dk.lansabex.nsp.maternity.data.model.v1.TobaccoUseAndExposureSection;
import dk.lansabex.nsp.maternity.data.model.v1.TranslationRequirements;
import dk.lansabex.nsp.maternity.data.model.v1.WeeklyAlcoholUnitsConsumption;
import dk.lansabex.nsp.maternity.data.model.v1.WeeklyConsumptionDuringPregnancy;
import dk.lansabex.nsp.maternity.data.model.v1.YesNoDateScreeningSection;
import dk.lansabex.nsp.maternity.data.model.v1.YesNoEnum;
import dk.lansabex.nsp.maternity.facade.common.model.SorEntity;
import dk.lansabex.nsp.maternity.facade.common.sores.SoresService;
import dk.lansabex.nsp.maternity.facade.common.util.Headers;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hl7.v3.ClinicalDocument;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implements the data card service on top of an injected client factory and SOR service, which
 * every method shares. The merger and GSR mapper are created once per service instance and reused
 * by every call.
 */
public class DataCardServiceImpl implements DataCardService {

    /**
     * Public sentinel values. update compares its documentUniqueId argument with
     * DOCUMENT_ID_NOT_FOUND to decide between replacing a stored document and creating a new one.
     */
    public static final String EPISODE_OF_CARE_NOT_FOUND = "404EpisodeOfCare";
    public static final String DOCUMENT_ID_NOT_FOUND = "404DocumentId";
    public static final String VERSION_NOT_FOUND = "404Version";

    /**
     * The only identifier for which delete returns normally; delete throws
     * ResourceNotFoundException for any other id, including null.
     */
    private static final String EPISODE_OF_CARE_IDENTIFIER = "a312e032-8007-59cd-ba66-022cb8146b04";
    private static final Logger log = org.apache.log4j.Logger.getLogger(DataCardService.class);
    /**
     * Turns merged CDA documents into a DataCardResponse. Both get overloads call it with a
     * freshly built stub response as the starting object.
     */
    private final GSRDataMapper gsrDataMapper = new GSRDataMapper();
    /**
     * A client is obtained from this factory for each remote call, so create asks it for a client
     * up to three times: to fetch the cards, to store the card and to store the care plan.
     */
    private final MaternityFolderClientFactory clientFactory;
    private final SoresService soresService;

    /**
     * Combines the list of CDA elements returned by the client into one MaternityCardDocuments
     * value, consulting the SOR service as it does so.
     */
    private final CDAMerger cdaMerger = new CDAMerger();

    /**
     * Both collaborators are stored as given, with no null check. A null factory or SOR service
     * only fails when a method first uses it.
     */
    public DataCardServiceImpl(MaternityFolderClientFactory factory, SoresService soresService) {
        this.clientFactory = factory;
        this.soresService = soresService;
    }

    /**
     * Fetches every maternity card the client returns, merges the card documents and maps them
     * onto the stub response. The result always comes back as a one-element list, however many
     * documents were fetched. A ClientException or IOException is rethrown as
     * ResourceNotFoundException with the cause attached, so callers see transport failures as
     * not-found.
     */
    @Override
    public List<DataCardResponse> get() throws ResourceNotFoundException {
        // The stub is built before the remote call, so it exists even if the call fails. It is
        // then handed to the mapper as the response object to build on.
        DataCardResponse dataCardResponse = initStubData();
        try {
            List<Element> clinicalDocuments = clientFactory.getClient().callGetAllMaternityCards();
            MaternityCardDocuments maternityCardDocuments = cdaMerger.mergeMaternityCardDocuments(clinicalDocuments, soresService);
            DataCardResponse merged = gsrDataMapper.buildResponseFromCDADocuments(dataCardResponse, maternityCardDocuments, soresService);
            // singletonList gives an immutable list of exactly one merged response. Callers cannot
            // add to it or remove from it.
            return Collections.singletonList(merged);
        } catch (ClientException | IOException e) {
            throw new ResourceNotFoundException("Could not get Data", e);
        }
    }

    /**
     * Same pipeline as the list variant, but the client fetches only the cards of one episode of
     * care. create and update both end by calling this with the episode id they worked on, so
     * their callers receive freshly read stored state rather than the objects they sent in.
     */
    @Override
    public DataCardResponse get(String episodeOfCareIdentifier) throws ResourceNotFoundException {
        DataCardResponse dataCardResponse = initStubData();
        try {
            List<Element> clinicalDocuments = clientFactory.getClient().callGetMaternityCardsByEpisodeOfCare(episodeOfCareIdentifier);
            MaternityCardDocuments maternityCardDocuments = cdaMerger.mergeMaternityCardDocuments(clinicalDocuments, soresService);
            DataCardResponse merged = gsrDataMapper.buildResponseFromCDADocuments(dataCardResponse, maternityCardDocuments, soresService);
            return merged;
        } catch (ClientException | IOException e) {
            throw new ResourceNotFoundException("Could not get Data", e);
        }
    }

    /**
     * Creates a new maternity card and a new episode of care for the patient described by the
     * merged data of all cards. The minimal card is stored first. A general-practitioner care plan
     * follows only when an institution owner can be found, and then the new episode is read back.
     * Only IOException is wrapped here; a ResourceNotFoundException thrown by the final get
     * propagates unchanged.
     */
    @Override
    public DataCardResponse create() throws ResourceNotFoundException {
        try {
            // The patient's identity, names and general-practitioner identifier all come from the
            // FSK data of this merged set, so later steps depend on getFskData returning non-null
            // values.
            List<Element> clinicalDocuments = clientFactory.getClient().callGetAllMaternityCards();
            MaternityCardDocuments maternityCardDocuments = cdaMerger.mergeMaternityCardDocuments(clinicalDocuments, soresService);
            GSRClinicalDocumentMapper cdaGenerator = new GSRClinicalDocumentMapper();
            // The author of the new card is the SOR entity whose code arrives in the request
            // header. An IOException from this lookup is caught below and reported as
            // ResourceNotFoundException.
            SorEntity sorEntity = soresService.BRSGetSorEntity(Headers.getSor());
            // Two independent random UUIDs are generated. One identifies the stored document, and
            // the other becomes the new episode-of-care id. That episode id is reused for the care
            // plan and for the final read-back, so all three refer to the same episode.
            String documentUniqueId = UUID.randomUUID().toString();
            String episodeOfCareId = UUID.randomUUID().toString();

            // The new document and the care plan are both built with this address object, whose
            // five fields are all null.
            Address address = new Address(null, null, null, null, null);
            // Given names are joined with single spaces into the first field: for example ["A",
            // "B"] becomes "A B". The middle name is left null and the family name goes in the
            // last field.
            Name name = new Name(String.join(" ", maternityCardDocuments.getFskData().getGivenNames()), null, maternityCardDocuments.getFskData().getFamilyName());
            // The author actor takes the SOR id, a fixed root string and the SOR name. The same
            // pattern is used for the care-plan author and on update's create path.
            ServiceActor author = new ServiceActor(sorEntity.getSorId(), "1.2.208.176.1.1", sorEntity.getName());
            // The document is stamped with the current instant and carries only the parts the
            // generator marks as mandatory. The clinical sections are added later through update.
            ClinicalDocument newDocument = cdaGenerator.createDocumentWithMandatoryParts(documentUniqueId, Instant.now(), episodeOfCareId, author, maternityCardDocuments.getFskData().getPatientID(), name, address);

            // Create dataCard with only the mandatory parts
            clientFactory.getClient().callCreateMaternityCard(JSON2CDAMapper.getElement(newDocument));

            // Lookup Yder nummer in SOR og opret CarePlan
            String generalPractitionerIdentifier = maternityCardDocuments.getFskData().getGeneralPractitionerIdentifier();
            // Returns null when the patient has no general-practitioner identifier or when the
            // lookup yields no owner. In either case no care plan is created below.
            String institutionOwnerSorId = getInstitutionOwnerForGeneralPractitioner(generalPractitionerIdentifier);

            // The care plan goes into the same episode as the new card and uses the same name and
            // address objects.
            ClinicalDocument carePlanForGeneralPractitioner = createCarePlanForGeneralPractitioner(institutionOwnerSorId, episodeOfCareId, maternityCardDocuments.getFskData().getPatientID(), name, address);
            if (carePlanForGeneralPractitioner != null) {
                // The care plan is stored only when one was built. It is filed under the new
                // episode id with a fixed role label.
                clientFactory.getClient().callCreateCarePlan(JSON2CDAMapper.getElement(carePlanForGeneralPractitioner), episodeOfCareId, "Basislæge");
            }

            // Reading back through get means the caller receives the merged and mapped view of
            // everything just stored, including the stub values the mapper starts from.
            return get(episodeOfCareId);

        } catch (IOException e) {
            // IOException from the SOR lookups or the element conversion ends the whole operation.
            // A card already stored by then stays stored.
            throw new ResourceNotFoundException("Could not get Data", e);
        }
    }

    /**
     * Looks up every SOR entity registered under the given provider number and returns the first
     * non-null institution-owner SOR id among them. Later entities with a different owner leave
     * the result unchanged, because the branch for a mismatch does nothing. Example: owners [null,
     * "X", "Y"] go null, then "X", then "X" is kept, so the method returns "X". A null identifier
     * returns null without calling SOR, and an empty lookup result also returns null.
     */
    private String getInstitutionOwnerForGeneralPractitioner(String generalPractitionerIdentifier) throws IOException {
        if (generalPractitionerIdentifier == null) {
            return null;
        }
        List<SorEntity> generelPracitionerEntities = soresService.lookupByYdernummer(generalPractitionerIdentifier);
        String institutionOwnerSorId = null;
        for (SorEntity entity : generelPracitionerEntities) {
            String ownerSorId = entity.getInstitutionOwnerSorId();
            if (institutionOwnerSorId == null) {
                institutionOwnerSorId = ownerSorId;
            }
            if (institutionOwnerSorId != null && !institutionOwnerSorId.equals(ownerSorId)) {
                // Skal vi fejle her, da der er flere muligheder, eller tage den første i listen?
                // Eller måske vælge den som er aktiv
            }
        }
        return institutionOwnerSorId;
    }


    /**
     * Builds a care-plan document for the given owner, or returns null when institutionOwnerSorId
     * is null. The author is the owner's SOR entity with the same fixed root string used
     * elsewhere.
     */
    private ClinicalDocument createCarePlanForGeneralPractitioner(String institutionOwnerSorId, String episodeOfCareId, String personIdentifier, Name name, Address address) throws IOException {
        SorEntity sorEntity = soresService.BRSGetSorEntity(institutionOwnerSorId);
        if (institutionOwnerSorId != null) {
            // Positional arguments: a fresh random document id, version 0, the current instant,
            // status "NEW", the shared episode id, a fixed title string twice with null between
            // them, the owner as author, and the patient's identity, name and address, followed by
            // two nulls.
            ClinicalDocument clinicalDocument = new GCPClinicalDocumentMapper().createDocumentWithMandatoryParts(UUID.randomUUID().toString(), 0, Instant.now(), "NEW", episodeOfCareId, "Graviditetsplan", null, "Graviditetsplan", new ServiceActor(sorEntity.getSorId(), "1.2.208.176.1.1", sorEntity.getName()), personIdentifier, name, address, null, null);
            return clinicalDocument;
        } else {
            return null;
        }
    }


    /**
     * Saves a data card for an episode. A real document id replaces the stored document, but only
     * after the caller's version matches the stored version. The DOCUMENT_ID_NOT_FOUND sentinel
     * creates a new document instead. Either way the episode is re-read and returned, so the
     * response shows the stored result rather than dataCardToSave.
     */
    @Override
    public DataCardResponse update(String episodeOfCareId, String documentUniqueId, String version, DataCard dataCardToSave) throws ResourceNotFoundException {
        // The sentinel comparison is done with the constant as receiver, so a null
        // documentUniqueId takes the replace path and is passed to the client.
        if (!DOCUMENT_ID_NOT_FOUND.equals(documentUniqueId)) {
            // The stored document is fetched and checked before mapping. A stale version stops the
            // save with ConcurrentModificationException before anything is written.
            Element savedDocument = clientFactory.getClient().callGetSpecificMaternityCardDocument(documentUniqueId);
            checkForSavedDocumentUpdated(savedDocument, version);
            // Maps the incoming card onto the stored element, and the result is sent as a
            // replacement with a put. The version check above is the only guard between fetching
            // and writing.
            Element updatedClinicalDocument = JSON2CDAMapper.map(savedDocument, dataCardToSave);
            clientFactory.getClient().callPutMaternityCard(updatedClinicalDocument);
        } else {
            SorEntity sorEntity;
            try {
                // Only the SOR lookup is wrapped here. Failures from the mapper or client calls on
                // this path propagate as whatever they throw.
                sorEntity = soresService.BRSGetSorEntity(Headers.getSor());
            } catch (IOException e) {
                throw new ResourceNotFoundException("Could not look up SOR code", e);
            }
            // On the create path the supplied documentUniqueId is the sentinel value, so the new
            // document gets a fresh random id. The author is the SOR entity from the request
            // header.
            Element newClinicalDocument = JSON2CDAMapper.map(dataCardToSave, UUID.randomUUID().toString(), episodeOfCareId, sorEntity.getSorId(), "1.2.208.176.1.1", sorEntity.getName());
            // A new card is stored under the caller's episode id. No care plan is created on this
            // path, unlike in create.
            clientFactory.getClient().callCreateMaternityCard(newClinicalDocument);
        }
        // Both branches converge here. The returned response comes from a fresh read of the whole
        // episode.
        return get(episodeOfCareId);
    }

    /**
     * Optimistic-concurrency check. It scans only the direct child nodes of the stored document
     * element for an element whose local name is versionNumber, and parses its value attribute as
     * an int; if several match, the last one wins. A missing element leaves -1 and throws
     * IllegalStateException. A non-numeric stored value or version string throws
     * NumberFormatException from parseInt. Example: stored 3 and version "2" throw
     * ConcurrentModificationException naming both numbers, while "3" returns silently.
     */
    private void checkForSavedDocumentUpdated(Element savedDocument, String version) {
        int storedDocumentVersion = -1;
        for (int i = 0; i < savedDocument.getChildNodes().getLength(); i++) {
            Node item = savedDocument.getChildNodes().item(i);
            if (item instanceof Element && item.getLocalName().equals("versionNumber")) {
                storedDocumentVersion = Integer.parseInt(((Element) item).getAttribute("value"));
            }
        }
        if (storedDocumentVersion == -1) {
            throw new IllegalStateException("Could not determine version of stored document");
        }
        int documentToBeSavedVersion = Integer.parseInt(version);
        if (storedDocumentVersion != documentToBeSavedVersion) {
            throw new ConcurrentModificationException("Stored document edited by other user. Edited version is " + version + ". Stored document is version " + storedDocumentVersion);
        }
    }

    /**
     * Deletes nothing through the client. It returns null only when id equals
     * EPISODE_OF_CARE_IDENTIFIER and otherwise throws ResourceNotFoundException without a cause.
     */
    @Override
    public Void delete(String id) throws ResourceNotFoundException {
        if (EPISODE_OF_CARE_IDENTIFIER.equals(id)) {
            return null;
        }
        throw new ResourceNotFoundException("Could not get Data");
    }

    /**
     * Builds a complete, fixed demo response that covers every section of the data card. Most
     * values are constants, but the modification time uses the current UTC time and several dates
     * are relative to today. For example, the last period is four months back and the expected
     * delivery five months ahead, so two calls on different days give different dates. It is
     * public and static, so it can be used without a service instance.
     */
    public static DataCardResponse initStubData() {

        DataCardResponse dataCardResponse = new DataCardResponse();

        // Each section setter returns its object, so the whole card is filled by one fluent chain
        // on this instance, with nested sections built inline the same way.
        dataCardResponse.modifiedTime(LocalDateTime.now(ZoneOffset.UTC))
                .documentStatus(DataCardResponse.DocumentStatusEnum.ACTIVE)
                .author(new HealthCareActor().name("Test Forfatter"))
                .recordTarget(new CprIdentifiedPerson().identifier("6509810001").name(getPersonName("Testa", "Mellem", "Testesen")))
                .alcoholDrinkingBehaviorSection(
                        new AlcoholDrinkingBehaviorSection()
                                .weeklyConsumptionBeforePregnancy(new WeeklyAlcoholUnitsConsumption().value(3).unit(WeeklyAlcoholUnitsConsumption.UnitEnum.G_WK))
                                .weeklyConsumptionDuringPregnancy(new WeeklyConsumptionDuringPregnancy()
                                        .value(1)
                                        .unit(WeeklyConsumptionDuringPregnancy.UnitEnum.G_WK)
                                        .tweakPoints(WeeklyConsumptionDuringPregnancy.TweakPointsEnum._3)
                                        .excessiveDrinkingWeeks(Arrays.asList(new BigDecimal(3), new BigDecimal(5), new BigDecimal(6), new BigDecimal(9), new BigDecimal(11)))
                                )
                )
                .allergiesSection(
                        new AllergiesSection()
                                .allergiesOfMother("Cyanid, rottegift og stål")
                                .allergicPredispositionOfChild(AllergiesSection.AllergicPredispositionOfChildEnum.PARENTALPREDISPOSITION)
                )
                .birthPlaceSection(
                        new BirthPlaceSection()
                                .desiredBirthPlace("Skive Universitetshospital")
                                .primaryPlannedBirthPlace(new HealthCareOrganization().name("Galten Universitetshospital").objectType(HealthCareOrganization.ObjectTypeEnum.HEALTHCAREORGANIZATION))


                )
                .bodyMeasuresSection(
                        new BodyMeasuresSection()
                                .bodyHeight(new BodyMeasuresSectionAllOfBodyHeight().value(160).unit(BodyMeasuresSectionAllOfBodyHeight.UnitEnum.CM))
                                .bodyMassIndex(new BodyMeasuresSectionAllOfBodyMassIndex().value(23.2).unit(BodyMeasuresSectionAllOfBodyMassIndex.UnitEnum.KG_M2))
                                .prenatalBodyWeight(new BodyMeasuresSectionAllOfPrenatalBodyWeight().value(60).unit(BodyMeasuresSectionAllOfPrenatalBodyWeight.UnitEnum.KG))
                )
                .chronicDiseasesSection(
                        new ChronicDiseasesSection()
                                .comment("Type 2 diabetes")
                                .conditions(Collections.singletonList(ChronicDiseasesSection.ConditionsEnum.DIABETES))
                )
                .dietaryAndExerciseSection(
                        new DietaryAndExerciseSection()
                                .text("Her er noget tekst som jeg har skrevet fordi det skal ligne at jeg arbejder")
                )
                .expectedDateOfDeliverySection(
                        new ExpectedDateOfDeliverySection()
                                .expectedDateOfDeliveryFromLastPeriod(new ExpectedDateOfDeliverySectionAllOfExpectedDateOfDeliveryFromLastPeriod().lastPeriod(LocalDate.now().minusMonths(4)).expectedDateOfDelivery(LocalDate.now().plusMonths(5)).certainty(ExpectedDateOfDeliverySectionAllOfExpectedDateOfDeliveryFromLastPeriod.CertaintyEnum.EQUIVOCAL))
                                .expectedDateOfDeliveryFromPrenatalUltrasoundScan(LocalDate.now().plusMonths(5))
                                .remarks("Vi aner ikke hvad vi laver")
                )
                .healthInsuranceSection(
                        new HealthInsuranceSection()
                                .insuranceGroup(HealthInsuranceSection.InsuranceGroupEnum._1)
                )
                .historyOfPreviousTreatmentWithImpactOnPregnancySection(
                        new HistoryOfPreviousTreatmentWithImpactOnPregnancySection()
                                .history("Work safe, work smart!")
                )
                .languageSection(
                        new LanguageSection()
                                .nationality("Dansk")
                                .translationRequirements(new TranslationRequirements().language("Gungansk"))
                )
                .medicineSection(
                        new MedicineSection()
                                .realMedicine("Latunis maximus medicinus 22 µg")
                                .natureMedicine("Grøn te")
                )
                .midwifeClinicSection(
                        new MidwifeClinicSection()
                                .assignedMidwifeClinic(new HealthCareOrganization().name("Black Mesa"))
                                .midwifeConsultationWishes(
                                        new MidwifeClinicSectionAllOfMidwifeConsultationWishes()
                                                .midwife(new Person().name(
                                                        getPersonName("Lise", "Maria", "Eksempelsen")
                                                )
                                                )
                                                .location("Testvej 1")
                                                .notes("Mandag, Testjordemoder")
                                )
                )
                .mmrVaccinationSection(
                        new MmrVaccinationSection()
                                .status(MmrVaccinationSection.StatusEnum.VACCINATED)
                )
                .overallAssessmentSection(
                        new OverallAssessmentSection()
                                .obstetricAssessment(new ObstetricAssessment().reason("Der er noget galt...").required(YesNoEnum.TRUE))
                                .prenatalCareAssessment(
                                        new OverallAssessmentSectionAllOfPrenatalCareAssessment()
                                                .assessment("Patient constantly lies about cake")
                                                .careLevel(OverallAssessmentSectionAllOfPrenatalCareAssessment.CareLevelEnum.BASIC)
                                                .numberOfFetuses(2)
                                )
                                .socialServicesPerinatalCareAssessment(
                                        new SocialServicesPerinatalCareAssessment()
                                                .reason("Fordi jeg siger det")
                                                .required(YesNoEnum.TRUE)
                                                .assessmentDate(LocalDate.now())
                                )

                )
                .postpartumNursingSection(
                        new PostpartumNursingSection()
                                .postpartumNurse(new Person())
                                .organization(new HealthCareOrganization().name("Organization"))

                )
                .prenatalRiskAssessmentSection(
                        new PrenatalRiskAssessmentSection()
                                .finalRiskAssessment(
                                        new FinalRiskAssessment()
                                                .downsScreeningProbabilityAssessment(FinalRiskAssessment.DownsScreeningProbabilityAssessmentEnum.LOW)
                                                .doubleTestCompleted(true)
                                                .firstTrimesterUltrasoundScanOfFetusCompleted(LocalDate.now())
                                                .placentalBiopsiObservation(new FinalRiskAssessmentAllOfPlacentalBiopsiObservation().result("Vi fandt ingenting"))
                                                .prenatalAmniocentesisiObservation(new FinalRiskAssessmentAllOfPlacentalBiopsiObservation().result("Intet at bemærke"))
                                                .secondTrimesterUltrasoundScanOfFetusCompleted(LocalDate.now())
                                )
                                .preliminaryRiskAssessment(
                                        new PreliminaryRiskAssessment()
                                                .prenatalRiskAssessmentRequested(true)
                                                .consanguinity(false)
                                                .familyHistory("Long time ago in a galaxy far, far away...")
                                                .firstTrimesterUltrasoundScanOfFetusRequested(true)
                                                .secondTrimesterUltrasoundScanOfFetusRequested(false)
                                )
                )
                .previousAbortionsSection(
                        new PreviousAbortionsSection()
                                .abortions(
                                        Collections.singletonList(
                                                new PreviousAbortionsSectionAllOfAbortions()
                                                        .date(LocalDate.of(1980, 10, 7))
                                                        .gestationLength(new PreviousAbortionsSectionAllOfGestationLength().value(6).unit(PreviousAbortionsSectionAllOfGestationLength.UnitEnum.W))
                                                        .indication("Dunno what to type here")
                                        )
                                )
                )
                .previousBirthsSection(
                        new PreviousBirthsSection()
                                .births(Collections.singletonList(createPreviousBirthSection()))
                )
                .screeningsSection(
                        new DataCardAllOfScreeningsSection()
                                .antiDImmunoglobulinGiven(new YesNoDateScreeningSection().value(YesNoEnum.FALSE))
                                .chlamydia(new PositiveNegativeScreeningWithDateSection().result(PosNegEnum.NEGATIVE))
                                .diabetesGlycosuria(new DateValueUnitScreeningSection().value(5).unit("liter?"))
                                .diabetesWeek18To20(new DateValueUnitScreeningSection().value(6).unit("?"))
                                .diabetesWeek28To30(new DateValueUnitScreeningSection().value(6).unit("?"))
                                .fetalRhDAntibody(
                                        new FetalRhDAntibodyScreeningSection()
                                                .antiDIsoimmunizationAffectingPregnancy(PosNegEnum.NEGATIVE)
                                                .rhesusType(PosNegEnum.POSITIVE)
                                )
                                .gonorrhea(new PositiveNegativeScreeningWithDateSection().result(PosNegEnum.NEGATIVE))
                                .hemoglobinopathy(new PositiveNegativeScreeningWithDateSection().result(PosNegEnum.POSITIVE))
                                .hepatitisB(new PositiveNegativeDeclinedScreeningWithDateSection().result(PositiveNegativeDeclinedScreeningWithDateSection.ResultEnum.NEGATIVE))
                                .hiv(new PositiveNegativeDeclinedScreeningWithDateSection().result(PositiveNegativeDeclinedScreeningWithDateSection.ResultEnum.NEGATIVE))
                                .maternalRhDAntibody(
                                        new MaternalRhDAntibodyScreeningSection()
                                                .irregularBloodGroupAntibodyOresent(PosNegEnum.NEGATIVE)
                                                .bloodSampleTaken(YesNoEnum.FALSE)
                                                .rhesusType(PosNegEnum.POSITIVE)
                                )
                                .streptococcusGroupB(new PositiveNegativeScreeningWithDateSection().result(PosNegEnum.NEGATIVE))
                                .syphilis(new PositiveNegativeDeclinedScreeningWithDateSection().result(PositiveNegativeDeclinedScreeningWithDateSection.ResultEnum.POSITIVE))
                                .vitaminDConsumption(new DateValueUnitScreeningSection().value(5).unit("mg/dag"))
                )
                .socialHistorySection(
                        new SocialHistorySection()
                                .additionalInformations("All the additional informations")
                                .livingConditions(SocialHistorySection.LivingConditionsEnum.PARTNERSHIP)
                                .maritalOrPartnershipStatus(SocialHistorySection.MaritalOrPartnershipStatusEnum.MARRIED)
                                .partner(new SocialHistorySectionAllOfPartner().name("Jar Jar Binks").cpr("0101700000").needsTranslation(YesNoEnum.TRUE).translationLanguage("Gungansk"))
                )
                .substanceUseSection(
                        new SubstanceUseSection()
                                .substanceUseBeforePregnancy(new SubstanceUseObservation().substanceUse(YesNoEnum.FALSE))
                                .substanceUseDuringPregnancy(new SubstanceUseObservation().substanceUse(YesNoEnum.FALSE))
                )
                .tobaccoUseAndExposureSection(
                        new TobaccoUseAndExposureSection()
                                .exposureToEnvironmentalTobaccoSmoke(YesNoEnum.TRUE)
                )
                .personalDataSection(
                        new PersonalDataSection()
                                .name(getPersonName("Testa", "Mellem", "Testesen"))
                                .address(new dk.lansabex.nsp.maternity.data.model.v1.Address().city("Aarhus C").streetAndNumber("Testvej 1").zip("8000"))
                                .cpr("6509810001")
                                .generalPractitioner(
                                        new PersonalDataSectionAllOfGeneralPractitioner()
                                                .name("Karl Testlæge")
                                                .address(new dk.lansabex.nsp.maternity.data.model.v1.Address().streetAndNumber("Eksempelvej 12").city("Glostrup").zip("2114"))
                                )
                                .telecoms(new Telecoms().mobile("88888888").work("+4511111111"))
                                .temporaryAddress(new PersonalDataSectionAllOfTemporaryAddress().city("Foldby").streetAndNumber("Prøvevej 3").zip("8573").name("Marken").validFrom(LocalDate.now().minusDays(10)).validTo(LocalDate.now().plusDays(20)))
                                .nextOfKin(
                                        Arrays.asList(
                                                new PersonalDataSectionAllOfNextOfKin()
                                                        .name("Poul Mellem Testesen")
                                                        .relation(PersonalDataSectionAllOfNextOfKin.RelationEnum.FAR)
                                                        .telecoms(new Telecoms().home("22222222"))
                                                        .additionalInformation("Testas far bor meget tæt på, så... ja nu ved I det"),
                                                new PersonalDataSectionAllOfNextOfKin()
                                                        .name("Nina Naboesen")
                                                        .relation(PersonalDataSectionAllOfNextOfKin.RelationEnum.NABO)
                                                        .telecoms(new Telecoms().mobile("33333333"))
                                                        .additionalInformation("Naboen kan hjælpe med en alt muligt")

                                        )
                                )
                )
                .healthcareSection(
                        new HealthCareSection()
                                .healthNurse(new HealthCareNurse().phone("44444444").name("Hanne Plejersen"))
                                .ward(new HealthCareOrganization().name("Jordemoderhuset 42"))
                );


        // A new response object is built on every call, so no stub instance is shared between
        // requests or callers.
        return dataCardResponse;
    }

    /**
     * Appends exactly one first name and one middle name to the lists returned by the getters,
     * then sets the last name. The getters must therefore return existing, modifiable lists.
     */
    private static PersonName getPersonName(String firstName, String middleName, String surName) {
        PersonName name = new PersonName();
        name.getFirstNames().add(firstName);
        name.getMiddleNames().add(middleName);
        name.lastName(surName);
        return name;
    }

    /**
     * Builds the single previous birth used by the stub: a home birth with a gestation length of
     * 280 days and one live-born child.
     */
    private static PreviousBirthsSectionAllOfBirths createPreviousBirthSection() {
        PreviousBirthsSectionAllOfBirths previousBirthsSectionAllOfBirths = new PreviousBirthsSectionAllOfBirths();
        previousBirthsSectionAllOfBirths
                .birthPlace("Hjemme")
                .birthSummary("Det gik bare supergodt!")
                .date(LocalDate.of(2000, 5, 27))
                .gestationLength(new DurationInDays().value(280).unit(DurationInDays.UnitEnum.D))
                .pregnancySummary("Well this is a story all about how my life got flipped-turned upside down - and I'd like to take a minute, just sit right there, I'll tell you how I became the prince of a town called...")
                .puerperalSepsis(false)
                .subjectiveBirthExperience(PreviousBirthsSectionAllOfBirths.SubjectiveBirthExperienceEnum.NORMAL);
        // The child is added to the list returned by getChildren rather than set through the
        // fluent chain, so that list must already exist on a new instance.
        previousBirthsSectionAllOfBirths.getChildren().add(
                new PreviousBirthsSectionAllOfChildren()
                        .childsCurrentHealthStatus("Superlevende og alt muligt")
                        .outcome(PreviousBirthsSectionAllOfChildren.OutcomeEnum.LIVEBIRTH)
                        .birthWeight(new PreviousBirthsSectionAllOfBirthWeight().value(3600).unit(PreviousBirthsSectionAllOfBirthWeight.UnitEnum.G))
                        .sex(PreviousBirthsSectionAllOfChildren.SexEnum.MALE)
        );
        // Returns the birth with its one child attached. The stub wraps it in a one-element list.
        return previousBirthsSectionAllOfBirths;
    }
}
