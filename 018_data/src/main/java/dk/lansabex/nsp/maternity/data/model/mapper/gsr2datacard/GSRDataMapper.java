/*
 * Maps the merged maternity card documents (FSK patient data and one aggregated GSR view per
 * pregnancy course) to v1 data cards, one card per pregnancy course. Personal data comes from the
 * FSK document; every other section is the newest revision of that section among the course's
 * data cards, with the author and time of that revision. The document id and version are those of
 * the data card written by the login's institution owner, or the 404 placeholders when that owner
 * has written none yet, so that its first update creates its own document. The sections with a
 * mapper of their own in this package are mapped by it.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.gsr2datacard;

import dk.lansabex.nsp.cdagenerator.maternity.Name;
import dk.lansabex.nsp.maternity.FSKData;
import dk.lansabex.nsp.maternity.GMData;
import dk.lansabex.nsp.maternity.GSRData;
import dk.lansabex.nsp.maternity.RevisionGroup;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAObservationTemplateID;
import dk.lansabex.nsp.maternity.data.client.PregnancyCourseStatus;
import dk.lansabex.nsp.maternity.data.model.mapper.Cda2ApiCommons;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.DataMapperHelper;
import dk.lansabex.nsp.maternity.data.model.merger.AggregatedGSRData;
import dk.lansabex.nsp.maternity.data.model.merger.MaternityCardDocuments;
import dk.lansabex.nsp.maternity.data.model.v1.AlcoholDrinkingBehaviorSection;
import dk.lansabex.nsp.maternity.data.model.v1.AllergiesSection;
import dk.lansabex.nsp.maternity.data.model.v1.AssistedFertilizationSection;
import dk.lansabex.nsp.maternity.data.model.v1.BodyMeasuresSection;
import dk.lansabex.nsp.maternity.data.model.v1.ChildPartnerSection;
import dk.lansabex.nsp.maternity.data.model.v1.ChronicDiseasesSection;
import dk.lansabex.nsp.maternity.data.model.v1.CprIdentifiedPerson;
import dk.lansabex.nsp.maternity.data.model.v1.DataCard;
import dk.lansabex.nsp.maternity.data.model.v1.DesiredBirthPlaceSection;
import dk.lansabex.nsp.maternity.data.model.v1.DietaryAndExerciseSection;
import dk.lansabex.nsp.maternity.data.model.v1.HealthCareNurse;
import dk.lansabex.nsp.maternity.data.model.v1.HealthCareOrganization;
import dk.lansabex.nsp.maternity.data.model.v1.HealthCareSection;
import dk.lansabex.nsp.maternity.data.model.v1.HealthInsuranceSection;
import dk.lansabex.nsp.maternity.data.model.v1.HistoryOfPreviousTreatmentWithImpactOnPregnancySection;
import dk.lansabex.nsp.maternity.data.model.v1.LanguageSection;
import dk.lansabex.nsp.maternity.data.model.v1.MedicineSection;
import dk.lansabex.nsp.maternity.data.model.v1.MidwifeClinicSection;
import dk.lansabex.nsp.maternity.data.model.v1.MidwifeClinicSectionAllOfParentalCraftClassDesired;
import dk.lansabex.nsp.maternity.data.model.v1.MidwifeConsultationSection;
import dk.lansabex.nsp.maternity.data.model.v1.MidwifeConsultationSectionAllOfMidwifeConsultationWishes;
import dk.lansabex.nsp.maternity.data.model.v1.MmrVaccinationSection;
import dk.lansabex.nsp.maternity.data.model.v1.MultiplePregnancySection;
import dk.lansabex.nsp.maternity.data.model.v1.ObstetricAssessment;
import dk.lansabex.nsp.maternity.data.model.v1.OverallAssessmentSection;
import dk.lansabex.nsp.maternity.data.model.v1.OverallAssessmentSectionAllOfPrenatalCareAssessment;
import dk.lansabex.nsp.maternity.data.model.v1.PersonName;
import dk.lansabex.nsp.maternity.data.model.v1.PersonalDataSection;
import dk.lansabex.nsp.maternity.data.model.v1.SocialHistorySection;
import dk.lansabex.nsp.maternity.data.model.v1.SocialServicesPerinatalCareAssessment;
import dk.lansabex.nsp.maternity.data.model.v1.SubstanceUseObservation;
import dk.lansabex.nsp.maternity.data.model.v1.SubstanceUseSection;
import dk.lansabex.nsp.maternity.data.model.v1.TobaccoUseAndExposureSection;
import dk.lansabex.nsp.maternity.data.model.v1.TranslationRequirements;
import dk.lansabex.nsp.maternity.data.model.v1.UltrasoundSection;
import dk.lansabex.nsp.maternity.data.model.v1.WeeklyAlcoholUnitsConsumption;
import dk.lansabex.nsp.maternity.data.model.v1.WeeklyConsumptionDuringPregnancy;
import dk.lansabex.nsp.maternity.data.model.v1.WorkEnvironmentImpactSection;
import dk.lansabex.nsp.maternity.data.model.v1.WorkEnvironmentImpactSectionAllOfMother;
import dk.lansabex.nsp.maternity.data.model.v1.WorkEnvironmentImpactSectionAllOfMotherExposureToWorkEnvironmentRisk;
import dk.lansabex.nsp.maternity.data.model.v1.WorkEnvironmentImpactSectionAllOfPartner;
import dk.lansabex.nsp.maternity.data.model.v1.YesNoEnum;
import dk.lansabex.nsp.maternity.facade.common.Constants;
import dk.lansabex.nsp.maternity.facade.common.sores.SorEntity;
import dk.lansabex.nsp.maternity.facade.common.sores.SoresService;
import dk.lansabex.nsp.maternity.facade.common.util.Headers;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Has two public entry points: buildResponseFromCDADocuments for the normal case and createBlocked
 * for blocked data. The static translateBooleanObjectToYesNoEnum is the shared three-valued
 * mapping. Each private section method returns null when its revision group is absent, so a
 * missing section is null on the card rather than empty. Each section that is present gets its
 * author from author() and its modified time from the group's author time.
 */
public class GSRDataMapper {

    /**
     * One instance serves every card this mapper builds; it supplies the FSK name, addresses,
     * general practitioner and next of kin.
     */
    private final PersonalSectionMapper personalSectionMapper = new PersonalSectionMapper();

    /**
     * One card per pregnancy course of the documents; a course without a status in the list is
     * taken as open.
     */
    public List<DataCard> buildResponseFromCDADocuments(MaternityCardDocuments maternityCardDocuments,
                                                        List<PregnancyCourseStatus> pregnancyCourseStatuses,
                                                        SoresService soresService) throws IOException {
        // The card shown is chosen by the institution owner of the login's SOR code, so any unit of
        // the same owner works on that owner's document.
        SorEntity loginSorEntity = soresService.GetSorEntity(Headers.getSor());
        // A login SOR code that the SOR service does not know gives a null owner, which is then
        // passed to getGSRDataForOwner for every course.
        String loginInstitutionOwnerSor = loginSorEntity == null ? null : loginSorEntity.getInstitutionOwnerSorId();

        List<DataCard> dataCards = new ArrayList<>();
        // Builds one card per aggregated entry, in list order. The personal part is rebuilt from
        // the same FSK data for each card.
        for (AggregatedGSRData gsrData : maternityCardDocuments.getGsrData()) {
            DataCard dataCard = createWithPersonalData(maternityCardDocuments.getFskData());
            GSRData gsrDataForOwner = gsrData.getGSRDataForOwner(loginInstitutionOwnerSor);
            // When the login's owner has a data card, its id, version and author SOR code are
            // used. The author's SOR code is looked up again only to get the name, which stays
            // null if the code is unknown. The version number is written as text, so 3 becomes
            // "3".
            if (gsrDataForOwner != null) {
                SorEntity author = soresService.GetSorEntity(gsrDataForOwner.getAuthorSor());
                dataCard.documentUniqueId(gsrDataForOwner.getDocumentId())
                        .version(String.valueOf(gsrDataForOwner.getVersionNumber()))
                        .author(new HealthCareOrganization()
                                .sorId(gsrDataForOwner.getAuthorSor())
                                .name(author == null ? null : author.getName()));
            } else {
                // No data card from this owner: only the placeholders are set, and the author
                // stays unset.
                dataCard.documentUniqueId(DataMapperHelper.DOCUMENT_ID_NOT_FOUND)
                        .version(DataMapperHelper.VERSION_NOT_FOUND);
            }
            // The course id is set in both cases and is the key used to find the status below.
            dataCard.episodeOfCareIdentifier(gsrData.getPregnancyCourseId());

            // The first status whose episode id equals the course id wins, and later duplicates
            // are ignored. Objects.equals also lets a null id match a null course id.
            PregnancyCourseStatus status = pregnancyCourseStatuses.stream()
                    .filter(s -> Objects.equals(s.getEpisodeOfCareId(), gsrData.getPregnancyCourseId()))
                    .findFirst().orElse(null);
            // A closed course reads its close time as a local date-time in the Constants zone. The
            // time is turned into an offset date-time using that zone's offset at that moment, so
            // summer and winter times get different offsets.
            if (status != null && status.isClosed()) {
                dataCard.documentStatus(DataCard.DocumentStatusEnum.CLOSED)
                        .closeDateTime(status.getClosedDateTime().atZone(Constants.ZONE_ID).toOffsetDateTime());
            } else {
                // A course with no status, or with an open one, is NEW when it has no component
                // GSR data and ACTIVE otherwise.
                dataCard.documentStatus(gsrData.hasNoComponentGsrData() ? DataCard.DocumentStatusEnum.NEW : DataCard.DocumentStatusEnum.ACTIVE);
            }

            // Sections are mapped whether or not the owner has a document, so a card with
            // placeholder ids can still show sections written by other owners.
            mapSections(gsrData, dataCard);
            dataCards.add(dataCard);
        }
        return dataCards;
    }

    /**
     * The card shown when the patient has blocked (some of) her data: the patient's own data only,
     * with the placeholder ids, so that nothing can be written to it.
     */
    public DataCard createBlocked(MaternityCardDocuments maternityCardDocuments) {
        // No sections are mapped and the author stays unset. With no FSK data, the card also
        // carries no personal data, only the placeholders and the PARTIAL status.
        return createWithPersonalData(maternityCardDocuments.getFskData())
                .documentUniqueId(DataMapperHelper.DOCUMENT_ID_NOT_FOUND)
                .version(DataMapperHelper.VERSION_NOT_FOUND)
                .episodeOfCareIdentifier(DataMapperHelper.EPISODE_OF_CARE_NOT_FOUND)
                .documentStatus(DataCard.DocumentStatusEnum.PARTIAL);
    }

    /**
     * Three-valued: a missing answer is NULL.
     */
    public static YesNoEnum translateBooleanObjectToYesNoEnum(Boolean value) {
        if (value == null) {
            return YesNoEnum.NULL;
        }
        // Boolean.TRUE gives TRUE and Boolean.FALSE gives FALSE.
        return value ? YesNoEnum.TRUE : YesNoEnum.FALSE;
    }

    private DataCard createWithPersonalData(FSKData fskData) {
        DataCard dataCard = new DataCard();
        // Without FSK data, the card gets no record target and no personal section; nothing else
        // is set here either.
        if (fskData == null) {
            return dataCard;
        }
        PersonName name = personalSectionMapper.personNameFromFsk(fskData.getName());
        // The FSK patient id fills both the record target's identifier and the personal section's
        // cpr.
        dataCard.recordTarget(new CprIdentifiedPerson().identifier(fskData.getPatientID()).name(name));
        dataCard.personalDataSection(new PersonalDataSection()
                .cpr(fskData.getPatientID())
                .name(personalSectionMapper.personNameFromFsk(fskData.getName()))
                .address(personalSectionMapper.getPatientAddress(fskData))
                .temporaryAddress(personalSectionMapper.getTemporaryAddress(fskData))
                .generalPractitioner(personalSectionMapper.getGeneralPractitioner(fskData))
                .nextOfKin(personalSectionMapper.getNextOfKin(fskData.getRelatives())));
        return dataCard;
    }

    private void mapSections(AggregatedGSRData gsrData, DataCard dataCard) {
        // Sections that have a mapper class of their own receive the whole aggregated data, and a
        // new mapper instance is made for each card. The others receive one section's newest
        // revision group and map it with the private methods below.
        dataCard.childPartnerSection(childPartner(gsrData.getChildPartner()))
                .healthInsuranceSection(healthInsurance(gsrData.getOwnDoctor()))
                .languageSection(language(gsrData.getLanguage()))
                .socialHistorySection(socialHistory(gsrData.getSocialConditions()))
                .workEnvironmentImpactSection(workEnvironmentImpact(gsrData.getWorkEnvironmentImpact()))
                .expectedDateOfDeliverySection(new ExpectedDateOfDeliverySectionMapper().fromGsr(gsrData))
                .ultrasoundSection(ultrasound(gsrData.getUltrasound()))
                .multiplePregnancySection(multiplePregnancy(gsrData.getMultiplePregnancy()))
                .bodyMeasuresSection(bodyMeasures(gsrData.getBodyMeasures()))
                .assistedFertilizationSection(assistedFertilization(gsrData.getFertilityTreatment()))
                .previousBirthsSection(new PreviousBirthsSectionMapper().fromGsr(gsrData))
                .previousAbortionsSection(new PreviousAbortSectionMapper().fromGsr(gsrData))
                .chronicDiseasesSection(chronicDiseases(gsrData.getChronicDiseases()))
                .allergiesSection(allergies(gsrData.getAllergies()))
                .medicineSection(medicine(gsrData.getMedicine()))
                .historyOfPreviousTreatmentWithImpactOnPregnancySection(previousTreatments(gsrData.getPreviousTreatments()))
                .mmrVaccinationSection(mmrVaccination(gsrData.getMMRVaccinationStatus()))
                .tobaccoUseAndExposureSection(tobacco(gsrData.getTobaccoUseAndExposure()))
                .alcoholDrinkingBehaviorSection(alcohol(gsrData.getAlcoholDrinkingBehavior()))
                .substanceUseSection(substanceUse(gsrData.getOtherDrugs()))
                .dietaryAndExerciseSection(dietAndExercise(gsrData.getDietAndExercise()))
                .prenatalRiskAssessmentSection(new PrenatalRiskAssessmentSectionMapper().fromGsr(gsrData))
                .screeningsSection(new ScreeningSectionMapper().fromGsr(gsrData))
                .overallAssessmentSection(overallAssessment(gsrData.getOverallAssessment()))
                .healthcareSection(healthcare(gsrData.getHealthcare()))
                .midwifeClinicSection(midwifeClinic(gsrData.getMidwifeCenter()))
                .midwifeConsultationSection(midwifeConsultation(gsrData.getMidwifeConsultation()))
                .desiredBirthPlaceSection(desiredBirthPlace(gsrData.getWantedBirthplace()))
                .primaryPlannedBirthPlaceSection(new PrimaryPlannedBirthPlaceSectionMapper().fromGsr(gsrData))
                .revisedPlannedBirthPlaceSection(new RevisedPlannedBirthPlaceSectionMapper().fromGsr(gsrData));
    }

    /**
     * The organisation that wrote the section: its name, with the assigned author id as SOR id.
     */
    private static HealthCareOrganization author(RevisionGroup group) {
        // Both values are read from the revision group itself, so every section type passed here
        // is a RevisionGroup.
        return new HealthCareOrganization()
                .name(group.getAssignedAuthorRepresentedOrganizationName())
                .sorId(group.getAssignedAuthorId());
    }

    private static HealthCareOrganization organization(GMData.Performer performer) {
        // A missing performer gives null rather than an empty organisation. This is used for the
        // health-care ward and the midwife clinic.
        return performer == null ? null : new HealthCareOrganization().name(performer.getOrgName()).sorId(performer.getSorCode());
    }

    private static Integer integer(String value) {
        // Parses numbers stored as text, such as weekly hours and the number of foetuses, and null
        // stays null. Text that is not a whole number, such as "37.5", makes Integer.valueOf throw
        // NumberFormatException, and the card mapping fails with it.
        return value == null ? null : Integer.valueOf(value);
    }

    private ChildPartnerSection childPartner(GSRData.ChildPartner childPartner) {
        if (childPartner == null) {
            return null;
        }
        // The given names are copied into a new ArrayList, so changing the card's list does not
        // touch the GSR data. The identifier is the personal identification as written.
        return new ChildPartnerSection().author(author(childPartner)).modifiedTime(childPartner.getAuthorTime())
                .identifier(childPartner.getPersonalIdentification())
                .name(new PersonName().firstNames(new ArrayList<>(childPartner.getGivenNames())).lastName(childPartner.getFamilyName()));
    }

    private HealthInsuranceSection healthInsurance(GSRData.OwnDoctor ownDoctor) {
        if (ownDoctor == null) {
            return null;
        }
        // Without a performer, only the author and time are set. The doctor's address is
        // translated only when present, while the telecoms go to getPhoneNumberWork as they are.
        HealthInsuranceSection section = new HealthInsuranceSection().author(author(ownDoctor)).modifiedTime(ownDoctor.getAuthorTime());
        GMData.Performer doctor = ownDoctor.getPerformer();
        if (doctor != null) {
            section.generalPractitioner(Cda2ApiCommons.getPerson(doctor.getName()))
                    .generalPractitionerAddress(doctor.getAddress() == null ? null : Cda2ApiCommons.translateAddress(doctor.getAddress()))
                    .generalPractitionerTelephoneNumber(Cda2ApiCommons.getPhoneNumberWork(doctor.getTelecoms()));
        }
        return section;
    }

    private LanguageSection language(GSRData.Language language) {
        if (language == null) {
            return null;
        }
        // Nationality and supplementary information are copied as written, whatever the translator
        // answer.
        LanguageSection section = new LanguageSection().author(author(language)).modifiedTime(language.getAuthorTime())
                .nationality(language.getNationality())
                .additionalInformations(language.getSupplementaryInfo());
        // The language is only written with a translator answer, so it is only read with one.
        if (language.getTranslator() != null) {
            // needsTranslation cannot be NULL here because the translator answer is known,
            // although the language itself may still be null.
            section.translationRequirements(new TranslationRequirements()
                    .needsTranslation(translateBooleanObjectToYesNoEnum(language.getTranslator()))
                    .language(language.getTranslatorLanguage()));
        }
        return section;
    }

    private SocialHistorySection socialHistory(GSRData.SocialConditions socialConditions) {
        if (socialConditions == null) {
            return null;
        }
        SocialHistorySection section = new SocialHistorySection().author(author(socialConditions)).modifiedTime(socialConditions.getAuthorTime());
        // Married, Separated and Divorced map by name, and Widow maps to WIDOWED. Any other status
        // becomes SINGLE, and a missing status leaves the field unset.
        if (socialConditions.getMaritalStatus() != null) {
            switch (socialConditions.getMaritalStatus()) {
                case Married:
                    section.maritalOrPartnershipStatus(SocialHistorySection.MaritalOrPartnershipStatusEnum.MARRIED);
                    break;
                case Separated:
                    section.maritalOrPartnershipStatus(SocialHistorySection.MaritalOrPartnershipStatusEnum.SEPARATED);
                    break;
                case Divorced:
                    section.maritalOrPartnershipStatus(SocialHistorySection.MaritalOrPartnershipStatusEnum.DIVORCED);
                    break;
                case Widow:
                    section.maritalOrPartnershipStatus(SocialHistorySection.MaritalOrPartnershipStatusEnum.WIDOWED);
                    break;
                default:
                    section.maritalOrPartnershipStatus(SocialHistorySection.MaritalOrPartnershipStatusEnum.SINGLE);
            }
        }
        if (socialConditions.getLivingStatus() != null) {
            // Only Cohabitat means PARTNERSHIP; any other living status is SINGLE.
            switch (socialConditions.getLivingStatus()) {
                case Cohabitat:
                    section.livingConditions(SocialHistorySection.LivingConditionsEnum.PARTNERSHIP);
                    break;
                default:
                    section.livingConditions(SocialHistorySection.LivingConditionsEnum.SINGLE);
            }
        }
        return section;
    }

    private WorkEnvironmentImpactSection workEnvironmentImpact(GSRData.WorkEnvironmentImpact impact) {
        if (impact == null) {
            return null;
        }
        // Weekly hours are stored as text and parsed by integer(), and the referral flag is copied
        // as it stands.
        WorkEnvironmentImpactSectionAllOfMother mother = new WorkEnvironmentImpactSectionAllOfMother()
                .jobType(impact.getOccupation())
                .hoursOfWorkPerWeek(integer(impact.getWeeklyHours()))
                .referredToOccupationalHealthDepartmentForRiskAssessment(impact.getReferredToOccupationalMedicineClinic());
        // Exposure is set only when at least one impact template is listed, and getImpacts must
        // not return null. Each template is mapped by impactType, and the start and end keep only
        // their date part.
        if (!impact.getImpacts().isEmpty()) {
            mother.exposureToWorkEnvironmentRisk(new WorkEnvironmentImpactSectionAllOfMotherExposureToWorkEnvironmentRisk()
                    .types(impact.getImpacts().stream().map(GSRDataMapper::impactType).collect(Collectors.toList()))
                    .start(impact.getImpactStartDate() == null ? null : impact.getImpactStartDate().toLocalDate())
                    .end(impact.getImpactEndDate() == null ? null : impact.getImpactEndDate().toLocalDate())
                    .remarks(impact.getImpactDescription()));
        }
        // The absence observation is always written: false is no sick leave, true carries its kind.
        if (impact.getAbsence() != null) {
            // Absence of false gives NONE. Absence of true with PartialSickLeave gives PARTIAL,
            // and any other type gives FULL. Absence of true with no type leaves the sick leave
            // unset.
            if (!impact.getAbsence()) {
                mother.prenatalSickLeave(WorkEnvironmentImpactSectionAllOfMother.PrenatalSickLeaveEnum.NONE);
            } else if (impact.getAbsenceType() != null) {
                switch (impact.getAbsenceType()) {
                    case PartialSickLeave:
                        mother.prenatalSickLeave(WorkEnvironmentImpactSectionAllOfMother.PrenatalSickLeaveEnum.PARTIAL);
                        break;
                    default:
                        mother.prenatalSickLeave(WorkEnvironmentImpactSectionAllOfMother.PrenatalSickLeaveEnum.FULL);
                }
            }
        }
        // The partner part exists only when a father's occupation was written.
        return new WorkEnvironmentImpactSection().author(author(impact)).modifiedTime(impact.getAuthorTime())
                .mother(mother)
                .partner(impact.getFatherOccupation() == null ? null : new WorkEnvironmentImpactSectionAllOfPartner().jobType(impact.getFatherOccupation()));
    }

    private static WorkEnvironmentImpactSectionAllOfMotherExposureToWorkEnvironmentRisk.TypesEnum impactType(CDAObservationTemplateID impact) {
        // The chemical, ergonomic and biological templates map to their own types, and any other
        // template becomes OTHER. Unrecognised chronic-disease templates, by contrast, are
        // dropped.
        switch (impact) {
            case DKMaternityDataCardWorkEnvironmentChemicalImpactObservation:
                return WorkEnvironmentImpactSectionAllOfMotherExposureToWorkEnvironmentRisk.TypesEnum.CHEMICAL;
            case DKMaternityDataCardWorkEnvironmentErgonomicalImpactObservation:
                return WorkEnvironmentImpactSectionAllOfMotherExposureToWorkEnvironmentRisk.TypesEnum.ERGONOMIC;
            case DKMaternityDataCardWorkEnvironmentBiologicalImpactObservation:
                return WorkEnvironmentImpactSectionAllOfMotherExposureToWorkEnvironmentRisk.TypesEnum.BIOLOGICAL;
            default:
                return WorkEnvironmentImpactSectionAllOfMotherExposureToWorkEnvironmentRisk.TypesEnum.OTHER;
        }
    }

    private UltrasoundSection ultrasound(GSRData.Ultrasound ultrasound) {
        if (ultrasound == null) {
            return null;
        }
        // Only the calendar date of the estimated delivery is kept, taken in its stored offset,
        // and the time is dropped.
        OffsetDateTime term = ultrasound.getEstimatedDateOfDeliveryFromAntenatalUltrasoundScan();
        return new UltrasoundSection().author(author(ultrasound)).modifiedTime(ultrasound.getAuthorTime())
                .expectedDateOfDeliveryFromPrenatalUltrasoundScan(term == null ? null : term.toLocalDate());
    }

    private MultiplePregnancySection multiplePregnancy(GSRData.MultiplePregnancy multiplePregnancy) {
        if (multiplePregnancy == null) {
            return null;
        }
        // The number of foetuses is stored as text, so "2" gives 2 and null stays null.
        return new MultiplePregnancySection().author(author(multiplePregnancy)).modifiedTime(multiplePregnancy.getAuthorTime())
                .numberOfFetuses(integer(multiplePregnancy.getNumberOfFoetuses()));
    }

    private BodyMeasuresSection bodyMeasures(GSRData.BodyMeasures bodyMeasures) {
        if (bodyMeasures == null) {
            return null;
        }
        // Height and pre-pregnancy weight become integer values and the body mass index a double
        // value, each through the matching Cda2ApiCommons helper.
        return new BodyMeasuresSection().author(author(bodyMeasures)).modifiedTime(bodyMeasures.getAuthorTime())
                .bodyHeight(Cda2ApiCommons.convertToIntegerValueWithEnum(bodyMeasures.getBodyHeight()))
                .prenatalBodyWeight(Cda2ApiCommons.convertToIntegerValueWithEnum(bodyMeasures.getPrePregnancyBodyWeight()))
                .bodyMassIndex(Cda2ApiCommons.convertToDoubleValueWithEnum(bodyMeasures.getBodyMassIndex()));
    }

    private AssistedFertilizationSection assistedFertilization(GSRData.FertilityTreatment treatment) {
        if (treatment == null) {
            return null;
        }
        // The comment is copied to the remarks whether or not a treatment is given.
        AssistedFertilizationSection section = new AssistedFertilizationSection().author(author(treatment)).modifiedTime(treatment.getAuthorTime())
                .remarks(treatment.getComment());
        // A missing treatment leaves the type unset, and a value not listed here becomes UNKNOWN.
        if (treatment.getTreatment() != null) {
            switch (treatment.getTreatment()) {
                case Spontaneous:
                    section.type(AssistedFertilizationSection.TypeEnum.SPONTANEOUS);
                    break;
                case OvulationInductionWithoutIvf:
                    section.type(AssistedFertilizationSection.TypeEnum.OVULATION_INDUCTION_IVF);
                    break;
                case Ivf:
                    section.type(AssistedFertilizationSection.TypeEnum.IVF);
                    break;
                case Icsi:
                    section.type(AssistedFertilizationSection.TypeEnum.ICSI);
                    break;
                case HormonalStimulation:
                    section.type(AssistedFertilizationSection.TypeEnum.HORMONE_THERAPY);
                    break;
                case Insemination:
                    section.type(AssistedFertilizationSection.TypeEnum.INSEMINATION);
                    break;
                case EggDonation:
                    section.type(AssistedFertilizationSection.TypeEnum.EGG_DONATION);
                    break;
                default:
                    section.type(AssistedFertilizationSection.TypeEnum.UNKNOWN);
            }
        }
        return section;
    }

    private ChronicDiseasesSection chronicDiseases(GSRData.ChronicDiseases chronicDiseases) {
        if (chronicDiseases == null) {
            return null;
        }
        List<ChronicDiseasesSection.ConditionsEnum> conditions = new ArrayList<>();
        // Unrecognised templates fall through the empty default and are dropped, so the list holds
        // only known conditions. The list may be empty but is never null. It keeps the order of
        // getDiseases, and a repeated template is added twice.
        for (CDAObservationTemplateID disease : chronicDiseases.getDiseases()) {
            switch (disease) {
                case DKMaternityDataCardChronicDiseaseOfCardiovascularSystemObservation:
                    conditions.add(ChronicDiseasesSection.ConditionsEnum.CIRCULATORY_SYSTEM);
                    break;
                case DKMaternityDataCardChronicDiseaseOfRespiratorySystemObservation:
                    conditions.add(ChronicDiseasesSection.ConditionsEnum.RESPIRATORY_SYSTEM);
                    break;
                case DKMaternityDataCardChronicDiseaseOfThyroidObservation:
                    conditions.add(ChronicDiseasesSection.ConditionsEnum.THYROID);
                    break;
                case DKMaternityDataCardChronicDiabetesObservation:
                    conditions.add(ChronicDiseasesSection.ConditionsEnum.DIABETES);
                    break;
                case DKMaternityDataCardChronicEpilepsyObservation:
                    conditions.add(ChronicDiseasesSection.ConditionsEnum.EPILEPSY);
                    break;
                case DKMaternityDataCardMentalIllnessObservation:
                    conditions.add(ChronicDiseasesSection.ConditionsEnum.MENTAL_ILLNESS);
                    break;
                case DKMaternityDataCardHerpesGenitaliaObservation:
                    conditions.add(ChronicDiseasesSection.ConditionsEnum.HERPES);
                    break;
                case DKMaternityDataCardRecurrentCystitisObservation:
                    conditions.add(ChronicDiseasesSection.ConditionsEnum.UVI);
                    break;
                case DKMaternityDataCardHistoryOfCervicalConizationObservation:
                    conditions.add(ChronicDiseasesSection.ConditionsEnum.CONE_SECTION);
                    break;
                case DKMaternityDataCardHistoryOfMRSAInfectionObservation:
                    conditions.add(ChronicDiseasesSection.ConditionsEnum.MRSA);
                    break;
                case DKMaternityDataCardHistoryOfGBSInfectionObservation:
                    conditions.add(ChronicDiseasesSection.ConditionsEnum.GBS);
                    break;
                default:
            }
        }
        // Free text about other diseases goes to the comment.
        return new ChronicDiseasesSection().author(author(chronicDiseases)).modifiedTime(chronicDiseases.getAuthorTime())
                .conditions(conditions)
                .comment(chronicDiseases.getOther());
    }

    private AllergiesSection allergies(GSRData.Allergies allergies) {
        if (allergies == null) {
            return null;
        }
        // The mother's allergies are copied as they stand.
        AllergiesSection section = new AllergiesSection().author(author(allergies)).modifiedTime(allergies.getAuthorTime())
                .allergiesOfMother(allergies.getAllergies());
        if (allergies.getChildAllergyDisposition() != null) {
            // None maps to no predisposition and Singular to a single predisposition; any other
            // value is a double predisposition. A missing value leaves the field unset.
            switch (allergies.getChildAllergyDisposition()) {
                case None:
                    section.allergicPredispositionOfChild(AllergiesSection.AllergicPredispositionOfChildEnum.NOPREDISPOSITION);
                    break;
                case Singular:
                    section.allergicPredispositionOfChild(AllergiesSection.AllergicPredispositionOfChildEnum.SINGLEPREDISPOSITION);
                    break;
                default:
                    section.allergicPredispositionOfChild(AllergiesSection.AllergicPredispositionOfChildEnum.DOUBLEPREDISPOSITION);
            }
        }
        return section;
    }

    private MedicineSection medicine(GSRData.Medicine medicine) {
        if (medicine == null) {
            return null;
        }
        // Prescribed medicine and herbal remedies go to separate fields, each copied as written.
        return new MedicineSection().author(author(medicine)).modifiedTime(medicine.getAuthorTime())
                .realMedicine(medicine.getMedicine())
                .natureMedicine(medicine.getHerbalRemediesAndHealthFood());
    }

    private HistoryOfPreviousTreatmentWithImpactOnPregnancySection previousTreatments(GSRData.PreviousTreatments previousTreatments) {
        if (previousTreatments == null) {
            return null;
        }
        return new HistoryOfPreviousTreatmentWithImpactOnPregnancySection().author(author(previousTreatments)).modifiedTime(previousTreatments.getAuthorTime())
                .history(previousTreatments.getPreviousTreatments());
    }

    private MmrVaccinationSection mmrVaccination(GSRData.MMRVaccinationStatus vaccination) {
        if (vaccination == null) {
            return null;
        }
        MmrVaccinationSection section = new MmrVaccinationSection().author(author(vaccination)).modifiedTime(vaccination.getAuthorTime());
        if (vaccination.getStatus() != null) {
            // Yes and No map to vaccinated and not vaccinated, and any other status is UNKNOWN. A
            // missing status leaves the field unset.
            switch (vaccination.getStatus()) {
                case Yes:
                    section.status(MmrVaccinationSection.StatusEnum.VACCINATED);
                    break;
                case No:
                    section.status(MmrVaccinationSection.StatusEnum.NOTVACCINATED);
                    break;
                default:
                    section.status(MmrVaccinationSection.StatusEnum.UNKNOWN);
            }
        }
        return section;
    }

    private TobaccoUseAndExposureSection tobacco(GSRData.TobaccoUseAndExposure tobacco) {
        if (tobacco == null) {
            return null;
        }
        TobaccoUseAndExposureSection section = new TobaccoUseAndExposureSection().author(author(tobacco)).modifiedTime(tobacco.getAuthorTime());
        // The checks run in this order, so a current user is ACTIVE even if the never-used or
        // previous-user flags are also set. Smoking during pregnancy and the cessation referral
        // are filled only for ACTIVE. When no flag is set, the user field stays unset.
        if (tobacco.isTobaccoUser()) {
            section.tobaccoUser(TobaccoUseAndExposureSection.TobaccoUserEnum.ACTIVE)
                    .smokeDuringPregnancy(translateBooleanObjectToYesNoEnum(tobacco.getSmokeDuringPregnancy()))
                    .referredToTobaccoCessationEducation(translateBooleanObjectToYesNoEnum(tobacco.getReferredToTobaccoCessation()));
        } else if (tobacco.isNeverUsedTobacco()) {
            section.tobaccoUser(TobaccoUseAndExposureSection.TobaccoUserEnum.NEVER);
        } else if (tobacco.isPreviousTobaccoUser()) {
            // A former user is FORMER_BECAUSE_PREGNANCY when she stopped because of the pregnancy,
            // and FORMER_LONG_AGO otherwise.
            section.tobaccoUser(tobacco.isStoppedBecauseOfPregnancy()
                    ? TobaccoUseAndExposureSection.TobaccoUserEnum.FORMER_BECAUSE_PREGNANCY
                    : TobaccoUseAndExposureSection.TobaccoUserEnum.FORMER_LONG_AGO);
        }
        // Exposure is set only when answered, so here it is TRUE or FALSE and never NULL.
        if (tobacco.getExposedToEnvironmentalTobaccoSmoke() != null) {
            section.exposureToEnvironmentalTobaccoSmoke(translateBooleanObjectToYesNoEnum(tobacco.getExposedToEnvironmentalTobaccoSmoke()));
        }
        // The end date is set in every case: the date part of the ceasing date, or null when there
        // is none.
        return section.endDate(tobacco.getDateCeasedUsingTobacco() == null ? null : tobacco.getDateCeasedUsingTobacco().toLocalDate());
    }

    /**
     * A missing weekly amount means the woman does not drink.
     */
    private AlcoholDrinkingBehaviorSection alcohol(GSRData.AlcoholDrinkingBehavior alcohol) {
        if (alcohol == null) {
            return null;
        }
        GSRData.ValueAndUnit before = alcohol.getWeeklyAlcoholConsumptionBeforePregnancy();
        GSRData.ValueAndUnit during = alcohol.getWeeklyAlcoholConsumptionDuringPregnancy();
        // consumesAlcohol depends only on whether an amount is present, so any recorded amount
        // counts as TRUE. The drinking weeks list must not be null. Its entries are trimmed and
        // only all-digit ones are kept, so [" 12", "x", "30"] gives [12, 30], while "-3" and
        // "12.5" are dropped.
        WeeklyConsumptionDuringPregnancy duringPregnancy = new WeeklyConsumptionDuringPregnancy()
                .consumesAlcohol(during != null ? YesNoEnum.TRUE : YesNoEnum.FALSE)
                .consumption(Cda2ApiCommons.convertToIntegerValueWithEnum(during))
                .excessiveDrinkingCount(integer(alcohol.getOccurrencesOfDrinkingEpisodesDuringPregnancy()))
                .excessiveDrinkingWeeks(alcohol.getGestationWeeksWithDrinkingEpisodesDuringPregnancy().stream()
                        .map(String::trim).filter(week -> week.matches("\\d+")).map(Integer::valueOf).collect(Collectors.toList()));
        // Tweak points are set only when present, through the enum's fromValue.
        if (alcohol.getTweakPoints() != null) {
            duringPregnancy.tweakPoints(WeeklyConsumptionDuringPregnancy.TweakPointsEnum.fromValue(alcohol.getTweakPoints()));
        }
        // The before-pregnancy part is always present; when no amount is recorded it is FALSE with
        // no consumption.
        return new AlcoholDrinkingBehaviorSection().author(author(alcohol)).modifiedTime(alcohol.getAuthorTime())
                .weeklyConsumptionBeforePregnancy(new WeeklyAlcoholUnitsConsumption()
                        .consumesAlcohol(before != null ? YesNoEnum.TRUE : YesNoEnum.FALSE)
                        .consumption(Cda2ApiCommons.convertToIntegerValueWithEnum(before)))
                .weeklyConsumptionDuringPregnancy(duringPregnancy);
    }

    private SubstanceUseSection substanceUse(GSRData.OtherDrugs otherDrugs) {
        if (otherDrugs == null) {
            return null;
        }
        SubstanceUseSection section = new SubstanceUseSection().author(author(otherDrugs)).modifiedTime(otherDrugs.getAuthorTime());
        // The before and during observations each appear only when that answer is known, so
        // substanceUse is TRUE or FALSE and never NULL. The description is copied even when it is
        // null.
        if (otherDrugs.getUsedBeforePregnancy() != null) {
            section.substanceUseBeforePregnancy(new SubstanceUseObservation()
                    .substanceUse(translateBooleanObjectToYesNoEnum(otherDrugs.getUsedBeforePregnancy()))
                    .text(otherDrugs.getBeforePregnancyDescription()));
        }
        if (otherDrugs.getUsedDuringPregnancy() != null) {
            section.substanceUseDuringPregnancy(new SubstanceUseObservation()
                    .substanceUse(translateBooleanObjectToYesNoEnum(otherDrugs.getUsedDuringPregnancy()))
                    .text(otherDrugs.getDuringPregnancyDescription()));
        }
        return section;
    }

    private DietaryAndExerciseSection dietAndExercise(GSRData.DietAndExercise dietAndExercise) {
        if (dietAndExercise == null) {
            return null;
        }
        return new DietaryAndExerciseSection().author(author(dietAndExercise)).modifiedTime(dietAndExercise.getAuthorTime())
                .text(dietAndExercise.getRemarks());
    }

    private OverallAssessmentSection overallAssessment(GSRData.OverallAssessment assessment) {
        if (assessment == null) {
            return null;
        }
        // The assessment text is copied whether or not a care level is given.
        OverallAssessmentSectionAllOfPrenatalCareAssessment prenatalCare = new OverallAssessmentSectionAllOfPrenatalCareAssessment()
                .assessment(assessment.getAssessment());
        if (assessment.getAssessmentLevel() != null) {
            // Basic gives BASIC, ExtendedBasic gives EXTENDED and ExtendedBasicWithCollaboration
            // gives SPECIALISTMULTIDISCIPLINARYTEAM. Any other level is HIGHRISKPREGNANCYCARE, and
            // a missing level leaves careLevel unset.
            switch (assessment.getAssessmentLevel()) {
                case Basic:
                    prenatalCare.careLevel(OverallAssessmentSectionAllOfPrenatalCareAssessment.CareLevelEnum.BASIC);
                    break;
                case ExtendedBasic:
                    prenatalCare.careLevel(OverallAssessmentSectionAllOfPrenatalCareAssessment.CareLevelEnum.EXTENDED);
                    break;
                case ExtendedBasicWithCollaboration:
                    prenatalCare.careLevel(OverallAssessmentSectionAllOfPrenatalCareAssessment.CareLevelEnum.SPECIALISTMULTIDISCIPLINARYTEAM);
                    break;
                default:
                    prenatalCare.careLevel(OverallAssessmentSectionAllOfPrenatalCareAssessment.CareLevelEnum.HIGHRISKPREGNANCYCARE);
            }
        }
        // The obstetric and social-services parts are always created, so an unanswered referral
        // shows as NULL, possibly with a null reason. The examination date keeps only its date
        // part.
        return new OverallAssessmentSection().author(author(assessment)).modifiedTime(assessment.getAuthorTime())
                .prenatalCareAssessment(prenatalCare)
                .obstetricAssessment(new ObstetricAssessment()
                        .required(translateBooleanObjectToYesNoEnum(assessment.getObstetricAssessmentReferral()))
                        .reason(assessment.getObstetricAssessmentReason()))
                .socialServicesPerinatalCareAssessment(new SocialServicesPerinatalCareAssessment()
                        .required(translateBooleanObjectToYesNoEnum(assessment.getSocialAndHealthAdministrationReferral()))
                        .reason(assessment.getSocialAndHealthAdministrationReason())
                        .assessmentDate(assessment.getExaminationDate() == null ? null : assessment.getExaminationDate().toLocalDate()));
    }

    /**
     * The ward carries the health nurse as its person and her work phone.
     */
    private HealthCareSection healthcare(GSRData.Healthcare healthcare) {
        if (healthcare == null) {
            return null;
        }
        HealthCareSection section = new HealthCareSection().author(author(healthcare)).modifiedTime(healthcare.getAuthorTime());
        GMData.Performer ward = healthcare.getWard();
        if (ward != null) {
            Name nurse = ward.getName();
            String phone = Cda2ApiCommons.getPhoneNumberWork(ward.getTelecoms());
            // The ward is set whenever it is present, even if no nurse is added.
            section.ward(organization(ward));
            // A health nurse is added only when there is a name or a work phone. The name joins
            // the given, middle and family names with spaces and skips nulls, so given G, no
            // middle and family F give "G F". A name whose three parts are all null gives an empty
            // string.
            if (nurse != null || phone != null) {
                section.healthNurse(new HealthCareNurse()
                        .name(nurse == null ? null : Stream.of(nurse.getGivenName(), nurse.getMiddleName(), nurse.getFamilyName())
                                .filter(Objects::nonNull).collect(Collectors.joining(" ")))
                        .phone(phone));
            }
        }
        return section;
    }

    private MidwifeClinicSection midwifeClinic(GSRData.MidwifeCenter midwifeCenter) {
        if (midwifeCenter == null) {
            return null;
        }
        // The assigned clinic comes from the performer through organization(), and is null when
        // absent.
        MidwifeClinicSection section = new MidwifeClinicSection().author(author(midwifeCenter)).modifiedTime(midwifeCenter.getAuthorTime())
                .assignedMidwifeClinic(organization(midwifeCenter.getMidwifeCenter()));
        // The wish object exists when either answer is known. With only a consultation form,
        // parentalCraftClassDesired is NULL. Group gives GROUP and any other form INDIVIDUAL.
        if (midwifeCenter.getBirthPreparationTeaching() != null || midwifeCenter.getConsultationForm() != null) {
            MidwifeClinicSectionAllOfParentalCraftClassDesired desired = new MidwifeClinicSectionAllOfParentalCraftClassDesired()
                    .parentalCraftClassDesired(translateBooleanObjectToYesNoEnum(midwifeCenter.getBirthPreparationTeaching()));
            if (midwifeCenter.getConsultationForm() != null) {
                switch (midwifeCenter.getConsultationForm()) {
                    case Group:
                        desired.consultationForm(MidwifeClinicSectionAllOfParentalCraftClassDesired.ConsultationFormEnum.GROUP);
                        break;
                    default:
                        desired.consultationForm(MidwifeClinicSectionAllOfParentalCraftClassDesired.ConsultationFormEnum.INDIVIDUAL);
                }
            }
            section.parentalCraftClassDesired(desired);
        }
        return section;
    }

    private MidwifeConsultationSection midwifeConsultation(GSRData.MidwifeConsultation consultation) {
        if (consultation == null) {
            return null;
        }
        MidwifeConsultationSection section = new MidwifeConsultationSection().author(author(consultation)).modifiedTime(consultation.getAuthorTime());
        Integer weekday = consultation.getWantedWeekday();
        // Wishes are created only when a weekday, location or midwife name exists. The weekday is
        // an index into WeekdayEnum.values(), so 2 picks the third constant, and an index outside
        // the enum's range throws ArrayIndexOutOfBoundsException.
        if (weekday != null || consultation.getWantedLocation() != null || consultation.getWantedMidwifeName() != null) {
            // Monday is day 0, as the weekdays are listed.
            section.midwifeConsultationWishes(new MidwifeConsultationSectionAllOfMidwifeConsultationWishes()
                    .weekday(weekday == null ? null : MidwifeConsultationSectionAllOfMidwifeConsultationWishes.WeekdayEnum.values()[weekday])
                    .location(consultation.getWantedLocation())
                    .midwife(consultation.getWantedMidwifeName()));
        }
        return section;
    }

    private DesiredBirthPlaceSection desiredBirthPlace(GSRData.WantedBirthplace wantedBirthplace) {
        if (wantedBirthplace == null) {
            return null;
        }
        // The place is the name of the wanted birthplace entry, or null when there is none, and
        // home birth is copied as it stands.
        return new DesiredBirthPlaceSection().author(author(wantedBirthplace)).modifiedTime(wantedBirthplace.getAuthorTime())
                .desiredBirthPlace(wantedBirthplace.getWantedBirthplace() == null ? null : wantedBirthplace.getWantedBirthplace().getName())
                .homeBirth(wantedBirthplace.getHomeBirth());
    }
}
