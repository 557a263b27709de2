/*
 * Builds or updates a GSR clinical document from a DataCard and returns it as a DOM element. Both
 * public map entry points end in the private map(ClinicalDocument, DataCard) overload. One entry
 * point first creates a document with mandatory parts. The other parses an existing DOM element
 * back into a ClinicalDocument. The shared overload works through the DataCard's sections in a
 * fixed order and writes only the sections flagged dirty into the document, through one wrapper
 * per section. Every write in one call gets the same edit time and author, and the changed
 * document is then marshalled through JAXB into a fresh DOM tree.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.api2cda;

import dk.lansabex.nsp.cdagenerator.maternity.Address;
import dk.lansabex.nsp.cdagenerator.maternity.Name;
import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.cdagenerator.maternity.gsr.GSRClinicalDocumentMapper;
import dk.lansabex.nsp.maternity.CDADocumentParser;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;
import dk.lansabex.nsp.maternity.collections.MapWrapper;
import dk.lansabex.nsp.maternity.data.exceptions.ResourceNotFoundException;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr.AlcoholDrinkingBehaviourWrapper;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr.AllergiesWrapper;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr.AntiDImmunoglobulinGivenWrapper;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr.AssistedFertilizationWrapper;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr.BodyMeasuresWrapper;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr.ChildPartnerWrapper;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr.ChronicDiseasesWrapper;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr.DesiredBirthPlaceWrapper;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr.DietaryAndExerciseWrapper;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr.ExpectedDateOfDeliveryWrapper;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr.HealthCareWrapper;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr.HealthInsuranceWrapper;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr.HistoryOfPreviousTreatmentWithImpactOnPregnancyWrapper;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr.LanguageWrapper;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr.MedicineWrapper;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr.MidwifeClinicWrapper;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr.MidwifeConsultationWrapper;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr.MmrVaccinationWrapper;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr.MultiplePregnancyWrapper;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr.OverallAssessmentWrapper;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr.PrenatalRiskAssessment1Wrapper;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr.PrenatalRiskAssessment2Wrapper;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr.PrenatalRiskAssessment3Wrapper;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr.PrenatalRiskAssessment4Wrapper;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr.PrenatalRiskAssessment5Wrapper;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr.PrenatalRiskAssessment6Wrapper;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr.PreviousAbortionsWrapper;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr.PreviousBirthsWrapper;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr.PrimaryPlannedBirthPlaceWrapper;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr.RevisedPlannedBirthPlaceWrapper;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr.ScreeningsWrapper;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr.SocialHistoryWrapper;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr.SubstanceUseWrapper;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr.TobaccoUseAndExposureWrapper;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr.UltrasoundWrapper;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr.WorkEnvironmentImpactWrapper;
import dk.lansabex.nsp.maternity.data.model.v1.AlcoholDrinkingBehaviorSection;
import dk.lansabex.nsp.maternity.data.model.v1.AllergiesSection;
import dk.lansabex.nsp.maternity.data.model.v1.AssistedFertilizationSection;
import dk.lansabex.nsp.maternity.data.model.v1.BodyMeasuresSection;
import dk.lansabex.nsp.maternity.data.model.v1.ChildPartnerSection;
import dk.lansabex.nsp.maternity.data.model.v1.ChronicDiseasesSection;
import dk.lansabex.nsp.maternity.data.model.v1.DataCard;
import dk.lansabex.nsp.maternity.data.model.v1.DataCardAllOfScreeningsSection;
import dk.lansabex.nsp.maternity.data.model.v1.DesiredBirthPlaceSection;
import dk.lansabex.nsp.maternity.data.model.v1.DietaryAndExerciseSection;
import dk.lansabex.nsp.maternity.data.model.v1.ExpectedDateOfDeliverySection;
import dk.lansabex.nsp.maternity.data.model.v1.HealthCareSection;
import dk.lansabex.nsp.maternity.data.model.v1.HealthInsuranceSection;
import dk.lansabex.nsp.maternity.data.model.v1.HistoryOfPreviousTreatmentWithImpactOnPregnancySection;
import dk.lansabex.nsp.maternity.data.model.v1.LanguageSection;
import dk.lansabex.nsp.maternity.data.model.v1.MedicineSection;
import dk.lansabex.nsp.maternity.data.model.v1.MidwifeClinicSection;
import dk.lansabex.nsp.maternity.data.model.v1.MidwifeConsultationSection;
import dk.lansabex.nsp.maternity.data.model.v1.MmrVaccinationSection;
import dk.lansabex.nsp.maternity.data.model.v1.MultiplePregnancySection;
import dk.lansabex.nsp.maternity.data.model.v1.OverallAssessmentSection;
import dk.lansabex.nsp.maternity.data.model.v1.PrenatalRiskAssessmentSection;
import dk.lansabex.nsp.maternity.data.model.v1.PreviousAbortionsSection;
import dk.lansabex.nsp.maternity.data.model.v1.PreviousBirthsSection;
import dk.lansabex.nsp.maternity.data.model.v1.PrimaryPlannedBirthPlaceSection;
import dk.lansabex.nsp.maternity.data.model.v1.RevisedPlannedBirthPlaceSection;
import dk.lansabex.nsp.maternity.data.model.v1.RiskAssessment1;
import dk.lansabex.nsp.maternity.data.model.v1.RiskAssessment2;
import dk.lansabex.nsp.maternity.data.model.v1.RiskAssessment3;
import dk.lansabex.nsp.maternity.data.model.v1.RiskAssessment4;
import dk.lansabex.nsp.maternity.data.model.v1.RiskAssessment5;
import dk.lansabex.nsp.maternity.data.model.v1.RiskAssessment6;
import dk.lansabex.nsp.maternity.data.model.v1.SocialHistorySection;
import dk.lansabex.nsp.maternity.data.model.v1.SubstanceUseSection;
import dk.lansabex.nsp.maternity.data.model.v1.TobaccoUseAndExposureSection;
import dk.lansabex.nsp.maternity.data.model.v1.UltrasoundSection;
import dk.lansabex.nsp.maternity.data.model.v1.WorkEnvironmentImpactSection;
import dk.lansabex.nsp.maternity.data.model.v1.YesNoDateScreeningSection;
import dk.lansabex.nsp.maternity.facade.common.util.Headers;

import java.time.Instant;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.Marshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.POCDMT000040Component3;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds no state of its own besides the helper, so one instance can serve repeated calls. Each
 * call works on its own ClinicalDocument.
 */
public class GSRJSON2CDAMapper {

    /**
     * Used only to turn the logged-in user's SOR value into the ServiceActor recorded as author of
     * each section written in a call.
     */
    private final DataMapperHelper dataMapperHelper;

    /**
     * The helper is stored as given, with no null check. A null helper fails only later, when map
     * resolves the author.
     */
    public GSRJSON2CDAMapper(DataMapperHelper dataMapperHelper) {
        this.dataMapperHelper = dataMapperHelper;
    }

    /**
     * This method creates a new CDA Clinic Document including mandatory parts
     * From the DataCard section of the incoming JSON data
     */
    public Element map(DataCard dataCard, String documentId, int version, String episodeOfCareId, String authorOrganizationId, String authorOrganizationName) throws ResourceNotFoundException {
        // A new generator is created on each call, so nothing from an earlier document carries
        // over into this one.
        GSRClinicalDocumentMapper cdaGenerator = new GSRClinicalDocumentMapper();
        // The document's creation time comes from the DataCard's modified time, not from the
        // clock. The author organization passed by the caller goes into the document header. The
        // patient identifier, name and address come from the record target and personal data. The
        // address may be null when no personal data or address was sent.
        ClinicalDocument newDocument = cdaGenerator.createDocumentWithMandatoryParts(
                documentId,
                dataCard.getModifiedTime().toInstant(),
                version,
                episodeOfCareId,
                new ServiceActor(authorOrganizationId, authorOrganizationName),
                dataCard.getRecordTarget().getIdentifier(),
                getName(dataCard),
                getAddress(dataCard));

        // Resolves to the private ClinicalDocument overload, because newDocument is typed as
        // ClinicalDocument. The freshly created document therefore goes through the same
        // dirty-section updates as a parsed one, and is serialized to DOM only at the end.
        return map(newDocument, dataCard);
    }

    /**
     * Returns null instead of a partial address when the personal data section or its address is
     * missing. The second and fifth Address constructor arguments are always null here; only
     * street-and-number, zip and city are filled from the DataCard.
     */
    public Address getAddress(DataCard dataCard) {
        if (dataCard.getPersonalDataSection() == null || dataCard.getPersonalDataSection().getAddress() == null) {
            return null;
        }

        return new Address(
                dataCard.getPersonalDataSection().getAddress().getStreetAndNumber(),
                null,
                dataCard.getPersonalDataSection().getAddress().getZip(),
                dataCard.getPersonalDataSection().getAddress().getCity(),
                null
        );
    }

    /**
     * Joins the lists of first and middle names with a single space. For example, firstNames
     * ["Anna", "Marie"] with middleNames ["Sofie"] gives first "Anna Marie" and middle "Sofie",
     * and the last name is passed through unchanged. Unlike getAddress there is no null guard, so
     * the record target and its name must be present.
     */
    public Name getName(DataCard dataCard) {
        return new Name(
                String.join(" ", dataCard.getRecordTarget().getName().getFirstNames()),
                String.join(" ", dataCard.getRecordTarget().getName().getMiddleNames()),
                dataCard.getRecordTarget().getName().getLastName()
        );
    }

    /**
     * This method parses the existing CDA clinical document and writes the data that has changed into the CDA document
     */
    public Element map(Element existingDocument, DataCard dataCard) throws ResourceNotFoundException {
        // The element is wrapped in a one-item list, because the parser takes a list of DOM
        // elements. It returns the parsed documents grouped by document type.
        MapWrapper<CDADocumentParser.CDADocumentType, ClinicalDocument> cdaDocuments = CDADocumentParser.parseCDADocumentsFromDOM(Collections.singletonList(existingDocument));
        // Only the first document of type GSR is used. The element is expected to hold a GSR
        // document, and any further GSR entries are ignored.
        ClinicalDocument existingGSRCDA = cdaDocuments.get(CDADocumentParser.CDADocumentType.GSR).get(0);
        // Every change is made on the parsed copy. The element passed in is not written back; the
        // result is a newly marshalled element.
        return map(existingGSRCDA, dataCard);
    }

    /**
     * Applies the DataCard to the document in place and returns the serialized result. A section
     * is written only when it is present and its dirty flag is TRUE. Sections that are absent or
     * not dirty leave whatever the document already holds. The prenatal risk assessment and
     * screenings sections are the two exceptions, described at their blocks.
     */
    private Element map(ClinicalDocument existingGSRCDA, DataCard dataCard) throws ResourceNotFoundException {

        // Taken once, so that every section written in this call carries the same edit timestamp
        // instead of slightly different ones.
        Instant editedTime = Instant.now();

        // The author of section edits is the logged-in user's organization, resolved from the SOR
        // in the request headers. It is not the authorOrganizationId given to the create path;
        // that value goes only into the document header.
        String loggedInUsersSOR = Headers.getSor();
        ServiceActor author = dataMapperHelper.mapLoginSorToServiceActor(loggedInUsersSOR);

        // Each changed (dirty) section is written into the existing document through its wrapper

        //  Alcohol drinking behaviour  (DataCard)
        AlcoholDrinkingBehaviorSection newAlcoholDrinkingBehaviourSection = dataCard.getAlcoholDrinkingBehaviorSection();
        // Boolean.TRUE.equals gives false for a null dirty flag, so a section that arrives without
        // the flag is skipped rather than failing. Each wrapper is built over the same
        // existingGSRCDA, so the changes build up in that one document.
        if (newAlcoholDrinkingBehaviourSection != null && Boolean.TRUE.equals(newAlcoholDrinkingBehaviourSection.getDirty())) {
            AlcoholDrinkingBehaviourWrapper existingAlcoholDrinkingBehaviourWrapper = new AlcoholDrinkingBehaviourWrapper(existingGSRCDA);
            existingAlcoholDrinkingBehaviourWrapper.insertComponent(newAlcoholDrinkingBehaviourSection, editedTime, author);
        }

        // Allergies
        AllergiesSection newAllergiesSection = dataCard.getAllergiesSection();
        // Same gate as above: an absent allergies section, or one not flagged dirty, leaves the
        // document's current allergies content as it is.
        if (newAllergiesSection != null && Boolean.TRUE.equals(newAllergiesSection.getDirty())) {
            AllergiesWrapper existingAllergiesWrapper = new AllergiesWrapper(existingGSRCDA);
            existingAllergiesWrapper.insertComponent(newAllergiesSection, editedTime, author);
        }

        // Assisted Fertilization
        AssistedFertilizationSection newAssistedFertilizationSection = dataCard.getAssistedFertilizationSection();
        if (newAssistedFertilizationSection != null && Boolean.TRUE.equals(newAssistedFertilizationSection.getDirty())) {
            AssistedFertilizationWrapper existingAssistedFertilizationWrapper = new AssistedFertilizationWrapper(existingGSRCDA);
            existingAssistedFertilizationWrapper.insertComponent(newAssistedFertilizationSection, editedTime, author);
        }

        // Body Measures
        BodyMeasuresSection newBodyMeasuresSection = dataCard.getBodyMeasuresSection();
        // Body measures are written only when dirty. A DataCard that repeats unchanged
        // measurements with dirty false does not create a new edit entry in the document.
        if (newBodyMeasuresSection != null && Boolean.TRUE.equals(newBodyMeasuresSection.getDirty())) {
            BodyMeasuresWrapper existingBodyMeasuresWrapper = new BodyMeasuresWrapper(existingGSRCDA);
            existingBodyMeasuresWrapper.insertComponent(newBodyMeasuresSection, editedTime, author);
        }

        // Child Partner
        ChildPartnerSection newChildPartnerSection = dataCard.getChildPartnerSection();
        if (newChildPartnerSection != null && Boolean.TRUE.equals(newChildPartnerSection.getDirty())) {
            ChildPartnerWrapper existingChildPartnerWrapper = new ChildPartnerWrapper(existingGSRCDA);
            existingChildPartnerWrapper.insertComponent(newChildPartnerSection, editedTime, author);
        }

        // Chronic Diseases
        ChronicDiseasesSection newChronicDiseasesSection = dataCard.getChronicDiseasesSection();
        if (newChronicDiseasesSection != null && Boolean.TRUE.equals(newChronicDiseasesSection.getDirty())) {
            ChronicDiseasesWrapper existingChronicDiseasesWrapper = new ChronicDiseasesWrapper(existingGSRCDA);
            existingChronicDiseasesWrapper.insertComponent(newChronicDiseasesSection, editedTime, author);
        }

        // Desired Birth Place
        DesiredBirthPlaceSection newDesiredBirthPlaceSection = dataCard.getDesiredBirthPlaceSection();
        if (newDesiredBirthPlaceSection != null && Boolean.TRUE.equals(newDesiredBirthPlaceSection.getDirty())) {
            DesiredBirthPlaceWrapper existingDesiredBirthPlaceWrapper = new DesiredBirthPlaceWrapper(existingGSRCDA);
            existingDesiredBirthPlaceWrapper.insertComponent(newDesiredBirthPlaceSection, editedTime, author);
        }

        // Dietary and Exercise
        DietaryAndExerciseSection newDietaryAndExerciseSection = dataCard.getDietaryAndExerciseSection();
        if (newDietaryAndExerciseSection != null && Boolean.TRUE.equals(newDietaryAndExerciseSection.getDirty())) {
            DietaryAndExerciseWrapper existingDietaryAndExerciseWrapper = new DietaryAndExerciseWrapper(existingGSRCDA);
            existingDietaryAndExerciseWrapper.insertComponent(newDietaryAndExerciseSection, editedTime, author);
        }

        // Expected Date of Delivery
        ExpectedDateOfDeliverySection newExpectedDateOfDeliverySection = dataCard.getExpectedDateOfDeliverySection();
        if (newExpectedDateOfDeliverySection != null && Boolean.TRUE.equals(newExpectedDateOfDeliverySection.getDirty())) {
            ExpectedDateOfDeliveryWrapper existingExpectedDateOfDeliveryWrapper = new ExpectedDateOfDeliveryWrapper(existingGSRCDA);
            existingExpectedDateOfDeliveryWrapper.insertComponent(newExpectedDateOfDeliverySection, editedTime, author);
        }

        // Health Care
        HealthCareSection newHealthCareSection = dataCard.getHealthcareSection();
        // The DataCard getter here is getHealthcareSection, while the section and wrapper types
        // use HealthCare. Keep the exact getter name if this block is copied.
        if (newHealthCareSection != null && Boolean.TRUE.equals(newHealthCareSection.getDirty())) {
            HealthCareWrapper existingHealthCareWrapper = new HealthCareWrapper(existingGSRCDA);
            existingHealthCareWrapper.insertComponent(newHealthCareSection, editedTime, author);
        }

        // Health Insurance
        HealthInsuranceSection newHealthInsuranceSection = dataCard.getHealthInsuranceSection();
        if (newHealthInsuranceSection != null && Boolean.TRUE.equals(newHealthInsuranceSection.getDirty())) {
            HealthInsuranceWrapper existingHealthInsuranceWrapper = new HealthInsuranceWrapper(existingGSRCDA);
            existingHealthInsuranceWrapper.insertComponent(newHealthInsuranceSection, editedTime, author);
        }

        // History Of Previous Treatment With Impact On Pregnancy
        HistoryOfPreviousTreatmentWithImpactOnPregnancySection newHistoryOfPreviousTreatmentWithImpactOnPregnancySection = dataCard.getHistoryOfPreviousTreatmentWithImpactOnPregnancySection();
        // This has the longest type names of all the blocks but the same pattern: present and
        // dirty, then wrap and insert.
        if (newHistoryOfPreviousTreatmentWithImpactOnPregnancySection != null && Boolean.TRUE.equals(newHistoryOfPreviousTreatmentWithImpactOnPregnancySection.getDirty())) {
            HistoryOfPreviousTreatmentWithImpactOnPregnancyWrapper existingHistoryOfPreviousTreatmentWithImpactOnPregnancyWrapper = new HistoryOfPreviousTreatmentWithImpactOnPregnancyWrapper(existingGSRCDA);
            existingHistoryOfPreviousTreatmentWithImpactOnPregnancyWrapper.insertComponent(newHistoryOfPreviousTreatmentWithImpactOnPregnancySection, editedTime, author);
        }

        // Language
        LanguageSection newLanguageSection = dataCard.getLanguageSection();
        if (newLanguageSection != null && Boolean.TRUE.equals(newLanguageSection.getDirty())) {
            LanguageWrapper existingLanguageWrapper = new LanguageWrapper(existingGSRCDA);
            existingLanguageWrapper.insertComponent(newLanguageSection, editedTime, author);
        }

        // Medicine
        MedicineSection newMedicineSection = dataCard.getMedicineSection();
        if (newMedicineSection != null && Boolean.TRUE.equals(newMedicineSection.getDirty())) {
            MedicineWrapper existingMedicineWrapper = new MedicineWrapper(existingGSRCDA);
            existingMedicineWrapper.insertComponent(newMedicineSection, editedTime, author);
        }

        // Midwife Clinic
        MidwifeClinicSection newMidwifeClinicSection = dataCard.getMidwifeClinicSection();
        if (newMidwifeClinicSection != null && Boolean.TRUE.equals(newMidwifeClinicSection.getDirty())) {
            MidwifeClinicWrapper existingMidwifeClinicWrapper = new MidwifeClinicWrapper(existingGSRCDA);
            existingMidwifeClinicWrapper.insertComponent(newMidwifeClinicSection, editedTime, author);
        }

        // Midwife Consultation
        MidwifeConsultationSection newMidwifeConsultationSection = dataCard.getMidwifeConsultationSection();
        if (newMidwifeConsultationSection != null && Boolean.TRUE.equals(newMidwifeConsultationSection.getDirty())) {
            MidwifeConsultationWrapper existingMidwifeConsultationWrapper = new MidwifeConsultationWrapper(existingGSRCDA);
            existingMidwifeConsultationWrapper.insertComponent(newMidwifeConsultationSection, editedTime, author);
        }

        // MMR Vaccination
        MmrVaccinationSection newMmrVaccinationSection = dataCard.getMmrVaccinationSection();
        if (newMmrVaccinationSection != null && Boolean.TRUE.equals(newMmrVaccinationSection.getDirty())) {
            MmrVaccinationWrapper existingMmrVaccinationWrapper = new MmrVaccinationWrapper(existingGSRCDA);
            existingMmrVaccinationWrapper.insertComponent(newMmrVaccinationSection, editedTime, author);
        }

        // Multiple Pregnancy
        MultiplePregnancySection newMultiplePregnancySection = dataCard.getMultiplePregnancySection();
        if (newMultiplePregnancySection != null && Boolean.TRUE.equals(newMultiplePregnancySection.getDirty())) {
            MultiplePregnancyWrapper existingMultiplePregnancyWrapper = new MultiplePregnancyWrapper(existingGSRCDA);
            existingMultiplePregnancyWrapper.insertComponent(newMultiplePregnancySection, editedTime, author);
        }

        // Overall Assessment
        OverallAssessmentSection newOverallAssessmentSection = dataCard.getOverallAssessmentSection();
        // The overall assessment is handled like the other sections. Nothing in this method ties
        // it to the risk assessments that follow.
        if (newOverallAssessmentSection != null && Boolean.TRUE.equals(newOverallAssessmentSection.getDirty())) {
            OverallAssessmentWrapper existingOverallAssessmentWrapper = new OverallAssessmentWrapper(existingGSRCDA);
            existingOverallAssessmentWrapper.insertComponent(newOverallAssessmentSection, editedTime, author);
        }

        // Prenatal Risk Assessment
        PrenatalRiskAssessmentSection newPrenatalRiskAssessmentSection = dataCard.getPrenatalRiskAssessmentSection();
        // The container section is checked when the prenatal risk assessment section is present at
        // all, even if none of the six parts is dirty. So a document that lacks it gains an empty
        // container as soon as the DataCard carries this section.
        if (newPrenatalRiskAssessmentSection != null) {
            // The lookup matches on the prenatal risk assessment template id. The empty section is
            // added only when no component has that id, so repeated calls do not append
            // duplicates.
            if (getPrenatalRiskAssessmentSection(existingGSRCDA) == null) {
                addEmptyPrenatalRiskAssessmentSection(existingGSRCDA);
            }

            // Each of the six parts has its own dirty flag and its own wrapper type, so one part
            // can be updated without touching the other five. All six run after the container has
            // been ensured above.
            RiskAssessment1 newPrenatalRiskAssessment1Section = newPrenatalRiskAssessmentSection.getRiskAssessment1();
            if (newPrenatalRiskAssessment1Section != null && Boolean.TRUE.equals(newPrenatalRiskAssessment1Section.getDirty())) {
                PrenatalRiskAssessment1Wrapper existingPrenatalRiskAssessment1Wrapper = new PrenatalRiskAssessment1Wrapper(existingGSRCDA);
                existingPrenatalRiskAssessment1Wrapper.insertComponent(newPrenatalRiskAssessment1Section, editedTime, author);
            }

            // Part 2 follows the part 1 pattern, with its own wrapper and its own dirty flag.
            RiskAssessment2 newPrenatalRiskAssessment2Section = newPrenatalRiskAssessmentSection.getRiskAssessment2();
            if (newPrenatalRiskAssessment2Section != null && Boolean.TRUE.equals(newPrenatalRiskAssessment2Section.getDirty())) {
                PrenatalRiskAssessment2Wrapper existingPrenatalRiskAssessment2Wrapper = new PrenatalRiskAssessment2Wrapper(existingGSRCDA);
                existingPrenatalRiskAssessment2Wrapper.insertComponent(newPrenatalRiskAssessment2Section, editedTime, author);
            }

            RiskAssessment3 newPrenatalRiskAssessment3Section = newPrenatalRiskAssessmentSection.getRiskAssessment3();
            if (newPrenatalRiskAssessment3Section != null && Boolean.TRUE.equals(newPrenatalRiskAssessment3Section.getDirty())) {
                PrenatalRiskAssessment3Wrapper existingPrenatalRiskAssessment3Wrapper = new PrenatalRiskAssessment3Wrapper(existingGSRCDA);
                existingPrenatalRiskAssessment3Wrapper.insertComponent(newPrenatalRiskAssessment3Section, editedTime, author);
            }

            RiskAssessment4 newPrenatalRiskAssessment4Section = newPrenatalRiskAssessmentSection.getRiskAssessment4();
            if (newPrenatalRiskAssessment4Section != null && Boolean.TRUE.equals(newPrenatalRiskAssessment4Section.getDirty())) {
                PrenatalRiskAssessment4Wrapper existingPrenatalRiskAssessment4Wrapper = new PrenatalRiskAssessment4Wrapper(existingGSRCDA);
                existingPrenatalRiskAssessment4Wrapper.insertComponent(newPrenatalRiskAssessment4Section, editedTime, author);
            }

            RiskAssessment5 newPrenatalRiskAssessment5Section = newPrenatalRiskAssessmentSection.getRiskAssessment5();
            if (newPrenatalRiskAssessment5Section != null && Boolean.TRUE.equals(newPrenatalRiskAssessment5Section.getDirty())) {
                PrenatalRiskAssessment5Wrapper existingPrenatalRiskAssessment5Wrapper = new PrenatalRiskAssessment5Wrapper(existingGSRCDA);
                existingPrenatalRiskAssessment5Wrapper.insertComponent(newPrenatalRiskAssessment5Section, editedTime, author);
            }

            // This is the last of the six parts. The outer section itself has no dirty check; only
            // these per-part flags decide what gets written.
            RiskAssessment6 newPrenatalRiskAssessment6Section = newPrenatalRiskAssessmentSection.getRiskAssessment6();
            if (newPrenatalRiskAssessment6Section != null && Boolean.TRUE.equals(newPrenatalRiskAssessment6Section.getDirty())) {
                PrenatalRiskAssessment6Wrapper existingPrenatalRiskAssessment6Wrapper = new PrenatalRiskAssessment6Wrapper(existingGSRCDA);
                existingPrenatalRiskAssessment6Wrapper.insertComponent(newPrenatalRiskAssessment6Section, editedTime, author);
            }
        }

        // Previous Abortions
        PreviousAbortionsSection newPreviousAbortionsSection = dataCard.getPreviousAbortionsSection();
        // Back at the top level, previous abortions use the standard present-and-dirty gate.
        if (newPreviousAbortionsSection != null && Boolean.TRUE.equals(newPreviousAbortionsSection.getDirty())) {
            PreviousAbortionsWrapper existingPreviousAbortionsWrapper = new PreviousAbortionsWrapper(existingGSRCDA);
            existingPreviousAbortionsWrapper.insertComponent(newPreviousAbortionsSection, editedTime, author);
        }

        // Previous Births
        PreviousBirthsSection newPreviousBirthsSection = dataCard.getPreviousBirthsSection();
        if (newPreviousBirthsSection != null && Boolean.TRUE.equals(newPreviousBirthsSection.getDirty())) {
            PreviousBirthsWrapper existingPreviousBirthsWrapper = new PreviousBirthsWrapper(existingGSRCDA);
            existingPreviousBirthsWrapper.insertComponent(newPreviousBirthsSection, editedTime, author);
        }

        // Primary Planned Birth Place
        PrimaryPlannedBirthPlaceSection newPrimaryPlannedBirthPlaceSection = dataCard.getPrimaryPlannedBirthPlaceSection();
        if (newPrimaryPlannedBirthPlaceSection != null && Boolean.TRUE.equals(newPrimaryPlannedBirthPlaceSection.getDirty())) {
            PrimaryPlannedBirthPlaceWrapper existingPrimaryPlannedBirthPlaceWrapper = new PrimaryPlannedBirthPlaceWrapper(existingGSRCDA);
            existingPrimaryPlannedBirthPlaceWrapper.insertComponent(newPrimaryPlannedBirthPlaceSection, editedTime, author);
        }

        // Revised Planned Birth Place
        RevisedPlannedBirthPlaceSection newRevisedPlannedBirthPlaceSection = dataCard.getRevisedPlannedBirthPlaceSection();
        if (newRevisedPlannedBirthPlaceSection != null && Boolean.TRUE.equals(newRevisedPlannedBirthPlaceSection.getDirty())) {
            RevisedPlannedBirthPlaceWrapper existingRevisedPlannedBirthPlaceWrapper = new RevisedPlannedBirthPlaceWrapper(existingGSRCDA);
            existingRevisedPlannedBirthPlaceWrapper.insertComponent(newRevisedPlannedBirthPlaceSection, editedTime, author);
        }

        // Screenings
        DataCardAllOfScreeningsSection newScreeningsSection = dataCard.getScreeningsSection();
        // Like the prenatal risk assessment, the screenings section has no section-level dirty
        // check. Its presence alone starts the block.
        if (newScreeningsSection != null) {
            // Anti-D Immunoglobulin
            YesNoDateScreeningSection newAntiDImmunoglobulinGivenSection = newScreeningsSection.getAntiDImmunoglobulinGiven();
            // The anti-D immunoglobulin part is gated by its own dirty flag and always runs before
            // the general screenings wrapper below, so that wrapper sees the document after any
            // anti-D change.
            if (newAntiDImmunoglobulinGivenSection != null && Boolean.TRUE.equals(newAntiDImmunoglobulinGivenSection.getDirty())) {
                AntiDImmunoglobulinGivenWrapper existingAntiDImmunoglobulinGivenWrapper = new AntiDImmunoglobulinGivenWrapper(existingGSRCDA);
                existingAntiDImmunoglobulinGivenWrapper.insertComponent(newAntiDImmunoglobulinGivenSection, editedTime, author);
            }

            // The screenings wrapper is applied whenever the screenings section is present
            ScreeningsWrapper existingScreeningsWrapper = new ScreeningsWrapper(existingGSRCDA);
            // Gets the whole screenings section, including the anti-D part already handled above,
            // with the same edit time and author.
            existingScreeningsWrapper.insertComponent(newScreeningsSection, editedTime, author);
        }

        // Social History
        SocialHistorySection newSocialHistorySection = dataCard.getSocialHistorySection();
        // Social history and the remaining sections go back to the standard present-and-dirty
        // gate.
        if (newSocialHistorySection != null && Boolean.TRUE.equals(newSocialHistorySection.getDirty())) {
            SocialHistoryWrapper existingSocialHistoryWrapper = new SocialHistoryWrapper(existingGSRCDA);
            existingSocialHistoryWrapper.insertComponent(newSocialHistorySection, editedTime, author);
        }

        // Substance Use
        SubstanceUseSection newSubstanceUseSection = dataCard.getSubstanceUseSection();
        if (newSubstanceUseSection != null && Boolean.TRUE.equals(newSubstanceUseSection.getDirty())) {
            SubstanceUseWrapper existingSubstanceUseWrapper = new SubstanceUseWrapper(existingGSRCDA);
            existingSubstanceUseWrapper.insertComponent(newSubstanceUseSection, editedTime, author);
        }

        // Tobacco Use And Exposure
        TobaccoUseAndExposureSection newTobaccoUseAndExposureSection = dataCard.getTobaccoUseAndExposureSection();
        if (newTobaccoUseAndExposureSection != null && Boolean.TRUE.equals(newTobaccoUseAndExposureSection.getDirty())) {
            TobaccoUseAndExposureWrapper existingTobaccoUseAndExposureWrapper = new TobaccoUseAndExposureWrapper(existingGSRCDA);
            existingTobaccoUseAndExposureWrapper.insertComponent(newTobaccoUseAndExposureSection, editedTime, author);
        }

        // Ultrasound
        UltrasoundSection newUltrasoundSection = dataCard.getUltrasoundSection();
        // Ultrasound data is written only when flagged dirty, and like every section here it goes
        // through a wrapper built fresh over the same document.
        if (newUltrasoundSection != null && Boolean.TRUE.equals(newUltrasoundSection.getDirty())) {
            UltrasoundWrapper existingUltrasoundWrapper = new UltrasoundWrapper(existingGSRCDA);
            existingUltrasoundWrapper.insertComponent(newUltrasoundSection, editedTime, author);
        }

        // Work Environment Impact
        WorkEnvironmentImpactSection newWorkEnvironmentImpactSection = dataCard.getWorkEnvironmentImpactSection();
        // This is the last section in the fixed order. Nothing is written after it except the
        // final serialization.
        if (newWorkEnvironmentImpactSection != null && Boolean.TRUE.equals(newWorkEnvironmentImpactSection.getDirty())) {
            WorkEnvironmentImpactWrapper existingWorkEnvironmentImpactWrapper = new WorkEnvironmentImpactWrapper(existingGSRCDA);
            existingWorkEnvironmentImpactWrapper.insertComponent(newWorkEnvironmentImpactSection, editedTime, author);
        }

        // Marshals the document as it stands after every applied section. When nothing was dirty,
        // the result is simply a re-serialization of the document passed in.
        return getElement(existingGSRCDA);
    }

    /**
     * Appends a new prenatal risk assessment component at the end of the structured body's
     * component list. It is built with six false flags followed by twenty-seven null arguments, so
     * it carries no assessment values of its own. The caller runs this only after
     * getPrenatalRiskAssessmentSection has returned null.
     */
    private void addEmptyPrenatalRiskAssessmentSection(ClinicalDocument existingGSRCDA) {
        List<POCDMT000040Component3> components = existingGSRCDA.getComponent().getStructuredBody().getComponents();
        components.add(new GSRClinicalDocumentMapper().createPrenatalRiskAssessment(
                false, false, false, false, false, false,
                null, null, null, null, null, null, null,
                null, null, null, null, null, null, null,
                null, null, null, null, null, null, null,
                null, null, null, null, null, null));
    }

    /**
     * Looks for a section with the prenatal risk assessment template id in the body.
     *
     * @param existingGSRCDA the existing CDA to search
     * @return The prenatal risk assessment section if found, otherwise null
     */
    private POCDMT000040Component3 getPrenatalRiskAssessmentSection(ClinicalDocument existingGSRCDA) {
        // Goes through the body components in order and returns the first whose section has a
        // template id with a root equal to the prenatal risk assessment id. If two components
        // match, the earlier one wins. Every component is expected to carry a section, because
        // getSection is called on each one without a check.
        List<POCDMT000040Component3> components = existingGSRCDA.getComponent().getStructuredBody().getComponents();
        for (int i = 0; i < components.size(); i++) {
            POCDMT000040Component3 oldComponent = components.get(i);

            boolean match = oldComponent.getSection().getTemplateIds().stream().anyMatch(ii -> ii.getRoot().equals(CDAComponentTemplateID.DKMaternityDataCardPrenatalRiskAssessmentSection.getIdString()));
            if(match){
                return oldComponent;
            }
        }

        // Null here is the signal map uses to add an empty container section before the risk
        // assessment parts are written.
        return null;
    }

    /**
     * Creates a namespace-aware builder and an empty Document on every call, and marshals the
     * ClinicalDocument into it using the shared JAXB context from DataMapperHelper. It returns
     * that document's root element. Namespace awareness keeps the namespaces of the marshalled
     * elements on the resulting nodes.
     */
    public Element getElement(ClinicalDocument cda) {
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilderFactory.setNamespaceAware(true);
            DocumentBuilder db = documentBuilderFactory.newDocumentBuilder();
            Document document = db.newDocument();
            Marshaller marshaller = DataMapperHelper.getClinicalDocumentJaxbContext().createMarshaller();
            marshaller.marshal(cda, document);
            return document.getDocumentElement();
        } catch (Exception e) {
            throw new RuntimeException("Serializing jaxb to dom failed", e);
        }
    }
}
