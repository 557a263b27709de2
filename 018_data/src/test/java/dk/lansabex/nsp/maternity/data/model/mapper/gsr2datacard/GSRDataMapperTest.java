/*
 * Round-trips a fully filled DataCard through CDA: GSRJSON2CDAMapper writes it into one document
 * element, CDAMerger merges that single document, and GSRDataMapper turns the result back into a
 * card. A mocked SoresService answers every SOR lookup with the same clinic entity, and for the
 * whole test the request context carries that clinic's SOR as the organisation header. Sections
 * are then compared one by one through reflection, after the fields the read side fills in itself
 * (author and modified time) are cleared and dirty is set back to the value written.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.gsr2datacard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.DataMapperHelper;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.GSRJSON2CDAMapper;
import dk.lansabex.nsp.maternity.data.model.merger.CDAMerger;
import dk.lansabex.nsp.maternity.data.model.v1.*;
import dk.lansabex.nsp.maternity.facade.common.jaxrs.RequestContext;
import dk.lansabex.nsp.maternity.facade.common.sores.SorEntity;
import dk.lansabex.nsp.maternity.facade.common.sores.SoresService;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.container.ContainerRequestContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * Every section the data card writes into its CDA document (GSRJSON2CDAMapper) is read back the
 * same by GSRDataMapper, with the writing organisation as author.
 */
class GSRDataMapperTest {

    /**
     * Opened in the test with a mocked request, and closed after each test by the two-argument
     * filter.
     */
    private final RequestContext requestContext = new RequestContext();

    @AfterEach
    void endRequest() throws Exception {
        // Ends the request even when an assertion failed, so no organisation header is left for
        // another test.
        requestContext.filter(null, null);
    }

    @Test
    void everySectionWrittenIsReadBack() throws Exception {
        // Only the organisation header is stubbed; every other header lookup on the mock returns
        // null.
        ContainerRequestContext request = mock(ContainerRequestContext.class);
        when(request.getHeaderString("X-NSP-GM-Organization-Sor")).thenReturn("6071000016008");
        requestContext.filter(request);
        // The clinic's SOR and name match the organisation passed to map below, which is why every
        // section read back must name this clinic as its author.
        SorEntity clinic = new SorEntity().setSorId("6071000016008").setName("Jordemoderkonsultationen Nordby").setInstitutionOwnerSorId("6011000016008");
        SoresService sores = mock(SoresService.class);
        // Both overloads are stubbed, so a single lookup or a list lookup by any id resolves to
        // the same clinic.
        when(sores.GetSorEntity(anyString())).thenReturn(clinic);
        when(sores.GetSorEntity(anyList())).thenReturn(List.of(clinic));
        LocalDate day = LocalDate.of(2024, 3, 4);

        // Every one of the 22 compared sections is set, and most fields carry non-default values.
        // recordTarget and modifiedTime are on the card but are not among the compared sections.
        DataCard written = new DataCard().modifiedTime(OffsetDateTime.now())
                .recordTarget(new CprIdentifiedPerson().identifier("2105901234").name(new PersonName().firstNames(List.of("Anne")).lastName("Testesen")))
                .childPartnerSection(new ChildPartnerSection().identifier("0101801234").name(new PersonName().firstNames(List.of("Peter")).lastName("Testesen")))
                .languageSection(new LanguageSection().nationality("Dansk").additionalInformations("Taler også tysk")
                        .translationRequirements(new TranslationRequirements().needsTranslation(YesNoEnum.TRUE).language("Tysk")))
                .socialHistorySection(new SocialHistorySection().maritalOrPartnershipStatus(SocialHistorySection.MaritalOrPartnershipStatusEnum.DIVORCED)
                        .livingConditions(SocialHistorySection.LivingConditionsEnum.PARTNERSHIP))
                .workEnvironmentImpactSection(new WorkEnvironmentImpactSection()
                        .mother(new WorkEnvironmentImpactSectionAllOfMother().jobType("Laborant").hoursOfWorkPerWeek(37)
                                .referredToOccupationalHealthDepartmentForRiskAssessment(true)
                                .prenatalSickLeave(WorkEnvironmentImpactSectionAllOfMother.PrenatalSickLeaveEnum.PARTIAL)
                                .exposureToWorkEnvironmentRisk(new WorkEnvironmentImpactSectionAllOfMotherExposureToWorkEnvironmentRisk()
                                        .types(List.of(WorkEnvironmentImpactSectionAllOfMotherExposureToWorkEnvironmentRisk.TypesEnum.CHEMICAL))
                                        .start(day).end(day.plusDays(30)).remarks("Opløsningsmidler")))
                        .partner(new WorkEnvironmentImpactSectionAllOfPartner().jobType("Tømrer")))
                .ultrasoundSection(new UltrasoundSection().expectedDateOfDeliveryFromPrenatalUltrasoundScan(day.plusDays(200)))
                .multiplePregnancySection(new MultiplePregnancySection().numberOfFetuses(2))
                .bodyMeasuresSection(new BodyMeasuresSection().bodyHeight(new IntegerValueWithUnitEnum().value(168).unit(UnitEnum.CM))
                        .prenatalBodyWeight(new IntegerValueWithUnitEnum().value(62).unit(UnitEnum.KG))
                        .bodyMassIndex(new DoubleValueWithUnitEnum().value(21.97).unit(UnitEnum.KG_M2)))
                .assistedFertilizationSection(new AssistedFertilizationSection().type(AssistedFertilizationSection.TypeEnum.HORMONE_THERAPY).remarks("2. forsøg"))
                .chronicDiseasesSection(new ChronicDiseasesSection().conditions(List.of(ChronicDiseasesSection.ConditionsEnum.THYROID, ChronicDiseasesSection.ConditionsEnum.UVI))
                        .comment("Migræne"))
                .allergiesSection(new AllergiesSection().allergiesOfMother("Penicillin").allergicPredispositionOfChild(AllergiesSection.AllergicPredispositionOfChildEnum.DOUBLEPREDISPOSITION))
                .medicineSection(new MedicineSection().realMedicine("Levaxin").natureMedicine("Jern"))
                .historyOfPreviousTreatmentWithImpactOnPregnancySection(new HistoryOfPreviousTreatmentWithImpactOnPregnancySection().history("Keglesnit 2019"))
                .mmrVaccinationSection(new MmrVaccinationSection().status(MmrVaccinationSection.StatusEnum.UNKNOWN))
                .tobaccoUseAndExposureSection(new TobaccoUseAndExposureSection().tobaccoUser(TobaccoUseAndExposureSection.TobaccoUserEnum.FORMER_BECAUSE_PREGNANCY)
                        .exposureToEnvironmentalTobaccoSmoke(YesNoEnum.TRUE).endDate(day))
                .alcoholDrinkingBehaviorSection(new AlcoholDrinkingBehaviorSection()
                        .weeklyConsumptionBeforePregnancy(new WeeklyAlcoholUnitsConsumption().consumesAlcohol(YesNoEnum.TRUE)
                                .consumption(new IntegerValueWithUnitEnum().value(4).unit(UnitEnum.G_WK)))
                        .weeklyConsumptionDuringPregnancy(new WeeklyConsumptionDuringPregnancy().consumesAlcohol(YesNoEnum.FALSE)
                                .excessiveDrinkingCount(1).excessiveDrinkingWeeks(List.of(3)).tweakPoints(WeeklyConsumptionDuringPregnancy.TweakPointsEnum._2)))
                .substanceUseSection(new SubstanceUseSection().substanceUseBeforePregnancy(new SubstanceUseObservation().substanceUse(YesNoEnum.TRUE).text("Hash")))
                .dietaryAndExerciseSection(new DietaryAndExerciseSection().text("Løber 10 km om ugen"))
                .overallAssessmentSection(new OverallAssessmentSection()
                        .prenatalCareAssessment(new OverallAssessmentSectionAllOfPrenatalCareAssessment().assessment("Tæt opfølgning")
                                .careLevel(OverallAssessmentSectionAllOfPrenatalCareAssessment.CareLevelEnum.SPECIALISTMULTIDISCIPLINARYTEAM))
                        .obstetricAssessment(new ObstetricAssessment().required(YesNoEnum.TRUE).reason("Tvillinger"))
                        .socialServicesPerinatalCareAssessment(new SocialServicesPerinatalCareAssessment().required(YesNoEnum.FALSE).assessmentDate(day)))
                .healthcareSection(new HealthCareSection().ward(new HealthCareOrganization().sorId("123456").name("Sundhedsplejen Aarhus"))
                        .healthNurse(new HealthCareNurse().name("Lise Marie Hansen").phone("87654321")))
                .midwifeClinicSection(new MidwifeClinicSection().assignedMidwifeClinic(new HealthCareOrganization().sorId("6071000016008").name("Jordemoderkonsultationen Nordby"))
                        .parentalCraftClassDesired(new MidwifeClinicSectionAllOfParentalCraftClassDesired().parentalCraftClassDesired(YesNoEnum.TRUE)
                                .consultationForm(MidwifeClinicSectionAllOfParentalCraftClassDesired.ConsultationFormEnum.GROUP)))
                .midwifeConsultationSection(new MidwifeConsultationSection().midwifeConsultationWishes(new MidwifeConsultationSectionAllOfMidwifeConsultationWishes()
                        .weekday(MidwifeConsultationSectionAllOfMidwifeConsultationWishes.WeekdayEnum.THURSDAY).location("Nordby").midwife("Jette")))
                .desiredBirthPlaceSection(new DesiredBirthPlaceSection().desiredBirthPlace("Nordby Sygehus").homeBirth(true));
        // List.of rejects null elements, so a section missing from either card fails here with a
        // NullPointerException instead of an assertion.
        List<Object> sections = sections(written);
        // Every section is flagged dirty before mapping, and the read copy is set to dirty too
        // before the comparison, so the flag never causes a mismatch.
        sections.forEach(section -> set(section, "setDirty", Boolean.class, true));

        // The organisation SOR and name passed last are those of the clinic, and the read side
        // reports them back as each section's author.
        Element document = new GSRJSON2CDAMapper(new DataMapperHelper(sores)).map(written, "4f1c1c36-2a55-4bb1-a0b4-0c7a7c1d5c11", 0,
                "episode-1", "6071000016008", "Jordemoderkonsultationen Nordby");
        // The single written document goes through the same merge as stored documents; the empty
        // list and get(0) take the first card built.
        DataCard read = new GSRDataMapper().buildResponseFromCDADocuments(
                new CDAMerger().mergeMaternityCardDocuments(List.of(document), sores), Collections.emptyList(), sores).get(0);

        // Built with the same SOR and name as the map call, so equality holds only if both survive
        // the round trip.
        HealthCareOrganization author = new HealthCareOrganization().sorId("6071000016008").name("Jordemoderkonsultationen Nordby");
        List<Object> readSections = sections(read);
        // The index runs over the written list; both lists come from the same sections helper, so
        // they have the same length and order.
        for (int i = 0; i < sections.size(); i++) {
            Object section = readSections.get(i);
            // The class name is the failure message, so a mismatch names the section concerned.
            assertEquals(author, section.getClass().getMethod("getAuthor").invoke(section), section.getClass().getSimpleName());
            set(section, "setAuthor", HealthCareOrganization.class, null);
            set(section, "setModifiedTime", OffsetDateTime.class, null);
            set(section, "setDirty", Boolean.class, true);
            // Author and modified time are cleared and dirty is set to true on the read section
            // before this check, because the written sections carry no author or time and were
            // flagged dirty.
            assertEquals(sections.get(i), section);
        }
    }

    /**
     * Fixes the order in which sections are compared, so index i refers to the same section type
     * on both cards.
     */
    private static List<Object> sections(DataCard card) {
        return List.of(card.getChildPartnerSection(), card.getLanguageSection(), card.getSocialHistorySection(), card.getWorkEnvironmentImpactSection(),
                card.getUltrasoundSection(), card.getMultiplePregnancySection(), card.getBodyMeasuresSection(), card.getAssistedFertilizationSection(),
                card.getChronicDiseasesSection(), card.getAllergiesSection(), card.getMedicineSection(), card.getHistoryOfPreviousTreatmentWithImpactOnPregnancySection(),
                card.getMmrVaccinationSection(), card.getTobaccoUseAndExposureSection(), card.getAlcoholDrinkingBehaviorSection(), card.getSubstanceUseSection(),
                card.getDietaryAndExerciseSection(), card.getOverallAssessmentSection(), card.getHealthcareSection(), card.getMidwifeClinicSection(),
                card.getMidwifeConsultationSection(), card.getDesiredBirthPlaceSection());
    }

    /**
     * Calls a one-argument setter by name with an exact parameter type; Boolean.class finds
     * setDirty only if it takes the Boolean wrapper, since getMethod does not match the primitive
     * boolean.
     */
    private static <T> void set(Object section, String setter, Class<T> type, T value) {
        try {
            section.getClass().getMethod(setter, type).invoke(section, value);
        } catch (ReflectiveOperationException e) {
            // Wraps the checked reflection exceptions so set can be called from the forEach lambda
            // without a try block.
            throw new IllegalStateException(e);
        }
    }
}
