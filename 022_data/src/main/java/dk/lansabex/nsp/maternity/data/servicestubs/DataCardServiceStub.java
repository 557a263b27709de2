/*
 * Implements DataCardService with maternity data cards that are built once and held in memory. The
 * constructor asks StubConstants for the episode-of-care ids, builds one fully populated card per
 * id through initStubData, keeps the first card active and closes the rest, and stores them all in
 * one list in id order. The lookups search that list by episode id, or by episode id and document
 * id together, and throw ResourceNotFoundException when nothing matches. create hands back the
 * first stored card. No method of this class adds or removes cards after construction, so every
 * call works on the same card instances.
 */
package dk.lansabex.nsp.maternity.data.servicestubs;

import dk.lansabex.nsp.maternity.data.exceptions.ResourceNotFoundException;
import dk.lansabex.nsp.maternity.data.model.decorator.DataCardResponseDecorator;
import dk.lansabex.nsp.maternity.data.model.v1.Address;
import dk.lansabex.nsp.maternity.data.model.v1.AlcoholDrinkingBehaviorSection;
import dk.lansabex.nsp.maternity.data.model.v1.AllergiesSection;
import dk.lansabex.nsp.maternity.data.model.v1.AssistedFertilizationSection;
import dk.lansabex.nsp.maternity.data.model.v1.BodyMeasuresSection;
import dk.lansabex.nsp.maternity.data.model.v1.ChronicDiseasesSection;
import dk.lansabex.nsp.maternity.data.model.v1.CprIdentifiedPerson;
import dk.lansabex.nsp.maternity.data.model.v1.DataCard;
import dk.lansabex.nsp.maternity.data.model.v1.DataCardAllOfScreeningsSection;
import dk.lansabex.nsp.maternity.data.model.v1.DateValueUnitScreeningSection;
import dk.lansabex.nsp.maternity.data.model.v1.DesiredBirthPlaceSection;
import dk.lansabex.nsp.maternity.data.model.v1.DietaryAndExerciseSection;
import dk.lansabex.nsp.maternity.data.model.v1.DoubleValueWithUnitEnum;
import dk.lansabex.nsp.maternity.data.model.v1.ExpectedDateOfDeliverySection;
import dk.lansabex.nsp.maternity.data.model.v1.ExpectedDateOfDeliverySectionAllOfExpectedDateOfDeliveryFromLastPeriod;
import dk.lansabex.nsp.maternity.data.model.v1.ExpectedDateOfDeliverySectionAllOfExpectedDateOfDeliveryFromLastPeriodMenstrualCycle;
import dk.lansabex.nsp.maternity.data.model.v1.FetalRhDAntibodyScreeningSection;
import dk.lansabex.nsp.maternity.data.model.v1.HealthCareNurse;
import dk.lansabex.nsp.maternity.data.model.v1.HealthCareOrganization;
import dk.lansabex.nsp.maternity.data.model.v1.HealthCareSection;
import dk.lansabex.nsp.maternity.data.model.v1.HealthInsuranceSection;
import dk.lansabex.nsp.maternity.data.model.v1.HistoryOfPreviousTreatmentWithImpactOnPregnancySection;
import dk.lansabex.nsp.maternity.data.model.v1.IntegerValueWithUnitEnum;
import dk.lansabex.nsp.maternity.data.model.v1.LanguageSection;
import dk.lansabex.nsp.maternity.data.model.v1.MaternalAntibodyScreeningSection;
import dk.lansabex.nsp.maternity.data.model.v1.MaternalBloodtypeScreeningSection;
import dk.lansabex.nsp.maternity.data.model.v1.MaternalRhDScreeningSection;
import dk.lansabex.nsp.maternity.data.model.v1.MedicineSection;
import dk.lansabex.nsp.maternity.data.model.v1.MidwifeClinicSection;
import dk.lansabex.nsp.maternity.data.model.v1.MidwifeConsultationSection;
import dk.lansabex.nsp.maternity.data.model.v1.MidwifeConsultationSectionAllOfMidwifeConsultationWishes;
import dk.lansabex.nsp.maternity.data.model.v1.MmrVaccinationSection;
import dk.lansabex.nsp.maternity.data.model.v1.MultiplePregnancySection;
import dk.lansabex.nsp.maternity.data.model.v1.ObstetricAssessment;
import dk.lansabex.nsp.maternity.data.model.v1.OverallAssessmentSection;
import dk.lansabex.nsp.maternity.data.model.v1.OverallAssessmentSectionAllOfPrenatalCareAssessment;
import dk.lansabex.nsp.maternity.data.model.v1.PersonName;
import dk.lansabex.nsp.maternity.data.model.v1.PersonalDataSection;
import dk.lansabex.nsp.maternity.data.model.v1.PersonalDataSectionGeneralPractitioner;
import dk.lansabex.nsp.maternity.data.model.v1.PersonalDataSectionNextOfKin;
import dk.lansabex.nsp.maternity.data.model.v1.PersonalDataSectionTemporaryAddress;
import dk.lansabex.nsp.maternity.data.model.v1.PosNegEnum;
import dk.lansabex.nsp.maternity.data.model.v1.PositiveNegativeDeclinedScreeningWithDateSection;
import dk.lansabex.nsp.maternity.data.model.v1.PositiveNegativeScreeningWithDateSection;
import dk.lansabex.nsp.maternity.data.model.v1.PrenatalRiskAssessmentSection;
import dk.lansabex.nsp.maternity.data.model.v1.PreviousAbortionsSection;
import dk.lansabex.nsp.maternity.data.model.v1.PreviousAbortionsSectionAllOfAbortions;
import dk.lansabex.nsp.maternity.data.model.v1.PreviousBirthsSection;
import dk.lansabex.nsp.maternity.data.model.v1.PreviousBirthsSectionAllOfBirths;
import dk.lansabex.nsp.maternity.data.model.v1.PreviousBirthsSectionAllOfChildren;
import dk.lansabex.nsp.maternity.data.model.v1.PrimaryPlannedBirthPlaceSection;
import dk.lansabex.nsp.maternity.data.model.v1.RiskAssessment1;
import dk.lansabex.nsp.maternity.data.model.v1.RiskAssessment2;
import dk.lansabex.nsp.maternity.data.model.v1.RiskAssessment2AllOfMultiplicityRiskAssessment;
import dk.lansabex.nsp.maternity.data.model.v1.RiskAssessment3;
import dk.lansabex.nsp.maternity.data.model.v1.RiskAssessment4;
import dk.lansabex.nsp.maternity.data.model.v1.RiskAssessment5;
import dk.lansabex.nsp.maternity.data.model.v1.RiskAssessment5AllOfPlacentalBiopsiObservation;
import dk.lansabex.nsp.maternity.data.model.v1.RiskAssessment6;
import dk.lansabex.nsp.maternity.data.model.v1.SocialHistorySection;
import dk.lansabex.nsp.maternity.data.model.v1.SocialServicesPerinatalCareAssessment;
import dk.lansabex.nsp.maternity.data.model.v1.SubstanceUseObservation;
import dk.lansabex.nsp.maternity.data.model.v1.SubstanceUseSection;
import dk.lansabex.nsp.maternity.data.model.v1.Telecoms;
import dk.lansabex.nsp.maternity.data.model.v1.TobaccoUseAndExposureSection;
import dk.lansabex.nsp.maternity.data.model.v1.TranslationRequirements;
import dk.lansabex.nsp.maternity.data.model.v1.UltrasoundSection;
import dk.lansabex.nsp.maternity.data.model.v1.UnitEnum;
import dk.lansabex.nsp.maternity.data.model.v1.WeeklyAlcoholUnitsConsumption;
import dk.lansabex.nsp.maternity.data.model.v1.WeeklyConsumptionDuringPregnancy;
import dk.lansabex.nsp.maternity.data.model.v1.WorkEnvironmentImpactSection;
import dk.lansabex.nsp.maternity.data.model.v1.WorkEnvironmentImpactSectionAllOfMother;
import dk.lansabex.nsp.maternity.data.model.v1.WorkEnvironmentImpactSectionAllOfMotherExposureToWorkEnvironmentRisk;
import dk.lansabex.nsp.maternity.data.model.v1.WorkEnvironmentImpactSectionAllOfPartner;
import dk.lansabex.nsp.maternity.data.model.v1.YesNoDateScreeningSection;
import dk.lansabex.nsp.maternity.data.model.v1.YesNoEnum;
import dk.lansabex.nsp.maternity.data.service.DataCardService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import static dk.lansabex.nsp.maternity.data.StubConstants.getActiveDataCardUniqueDocumentId;
import static dk.lansabex.nsp.maternity.data.StubConstants.getCpr;
import static dk.lansabex.nsp.maternity.data.StubConstants.getEpisodeOfCareIds;
import static dk.lansabex.nsp.maternity.data.StubConstants.getSor;

/**
 * Every read and write operation of the service is answered from dataCardResponses. No method
 * builds a new card after construction, and update returns a stored card rather than one derived
 * from its request, so callers always receive objects that are already in the list.
 */
public class DataCardServiceStub implements DataCardService {

    /**
     * Filled only by the constructor, in the order of getEpisodeOfCareIds, so index 0 is the
     * active card. Lookups return these exact instances, and get() returns the list itself. A
     * change a caller makes to a returned card or to the list is therefore seen by every later
     * call on this stub.
     */
    private final List<DataCard> dataCardResponses = new ArrayList<>();

    /**
     * Builds the stored cards once. Example with three ids: index 0 stays ACTIVE and keeps
     * modifiedTime at the moment it was built. Index 1 becomes CLOSED with modifiedTime one year
     * earlier, and index 2 becomes CLOSED with modifiedTime two years earlier. Both closed cards
     * get closeDateTime set during construction. With no ids the list stays empty, and create then
     * fails because it reads index 0.
     */
    public DataCardServiceStub() {
        // Zero-based position of the current id. It decides how many years are taken off
        // modifiedTime and whether the card is closed.
        int counter = 0;
        for (String episodeOfCareId : getEpisodeOfCareIds()) {
            // A fresh card for each id, so the stored cards share no section objects and the
            // changes below touch only this card.
            DataCard stubData = initStubData(episodeOfCareId);
            // Only the top-level modifiedTime is shifted, and each section's own modifiedTime
            // keeps the build moment. For counter 0, minusYears(0) leaves the value as it was. The
            // setter's return value is dropped, so the shift depends on the fluent setter updating
            // stubData itself, as the chained calls in initStubData also do.
            stubData.modifiedTime(stubData.getModifiedTime().minusYears(counter));
            // The first id, at counter 0, is the only card left ACTIVE. That card is the one
            // create returns and the first match when a later card repeats its episode id.
            if (counter > 0) {
                stubData.documentStatus(DataCard.DocumentStatusEnum.CLOSED);
                // closeDateTime takes the current time and does not depend on the shifted
                // modifiedTime set just above.
                stubData.closeDateTime(OffsetDateTime.now());
            }

            // Appended in id order, so the list index equals counter. get(String) therefore
            // returns the earliest card for an episode id that appears more than once.
            dataCardResponses.add(stubData);
            counter++;
        }
    }

    /**
     * Public and static, so a card with this sample content can be built for any episode id
     * without an instance of the stub. Every section is filled with fixed values, and the dates
     * are computed from the current day, so the content moves with the date it runs on. The
     * finished card is passed to DataCardResponseDecorator.decorateDataCardResponse, and the
     * caller receives whatever that returns.
     */
    public static DataCard initStubData(String episodeOfCareId) {
        // Created empty and then filled by the fluent chain below. The chain only works because
        // each setter returns the same card, so later calls keep adding to this one instance.
        DataCard dataCardResponse = new DataCard();

        // Each section gets its own new HealthCareOrganization as author, with sorId from getSor.
        // Each also gets its own OffsetDateTime.now(), so section timestamps differ by the short
        // time between calls. The health insurance and personal data sections carry no author or
        // modifiedTime of their own. Relative dates, traced from the day of the run: lastPeriod is
        // four months back, and both expected delivery dates are five months ahead, a nine-month
        // span. The temporary address is valid from ten days back to twenty days ahead.
        dataCardResponse
                .documentUniqueId(getActiveDataCardUniqueDocumentId())
                .episodeOfCareIdentifier(episodeOfCareId)
                .modifiedTime(OffsetDateTime.now())
                .documentStatus(DataCard.DocumentStatusEnum.ACTIVE)
                .author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                .modifiedTime(OffsetDateTime.now())
                .recordTarget(new CprIdentifiedPerson().identifier(getCpr()).name(getPersonName("Ronnie", "Johnny", "Lonnie")))
                .alcoholDrinkingBehaviorSection(new AlcoholDrinkingBehaviorSection()
                        .author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                        .modifiedTime(OffsetDateTime.now())
                        .weeklyConsumptionBeforePregnancy(
                                new WeeklyAlcoholUnitsConsumption()
                                        .consumption(new IntegerValueWithUnitEnum().value(3).unit(UnitEnum.G_WK))
                                        .consumesAlcohol(YesNoEnum.TRUE))
                        .weeklyConsumptionDuringPregnancy(
                                new WeeklyConsumptionDuringPregnancy()
                                        .consumption(new IntegerValueWithUnitEnum().value(3).unit(UnitEnum.G_WK))
                                        .consumesAlcohol(YesNoEnum.TRUE)
                                        .tweakPoints(WeeklyConsumptionDuringPregnancy.TweakPointsEnum._3)
                                        .excessiveDrinkingWeeks(Arrays.asList(3, 6, 6, 9, 11))
                        ))
                .assistedFertilizationSection(new AssistedFertilizationSection()
                        .author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                        .modifiedTime(OffsetDateTime.now())
                        .type(AssistedFertilizationSection.TypeEnum.EGG_DONATION)
                        .remarks("Jeg har nogle yderligere bemærkninger omkring dette....."))
                .allergiesSection(new AllergiesSection()
                        .author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                        .modifiedTime(OffsetDateTime.now())
                        .allergiesOfMother("Cyanid, rottegift og stål")
                        .allergicPredispositionOfChild(AllergiesSection.AllergicPredispositionOfChildEnum.SINGLEPREDISPOSITION))
                .desiredBirthPlaceSection(new DesiredBirthPlaceSection()
                        .author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                        .modifiedTime(OffsetDateTime.now())
                        .desiredBirthPlace("Skive Universitetshospital"))
                .primaryPlannedBirthPlaceSection(new PrimaryPlannedBirthPlaceSection()
                        .author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                        .modifiedTime(OffsetDateTime.now())
                        .primaryPlannedBirthPlace( new HealthCareOrganization().name("Karla Eksempel").sorId(getSor())))
                .bodyMeasuresSection(new BodyMeasuresSection()
                        .author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                        .modifiedTime(OffsetDateTime.now())
                        .bodyHeight(new IntegerValueWithUnitEnum().value(160).unit(UnitEnum.CM))
                        .bodyMassIndex(new DoubleValueWithUnitEnum().value(23.2).unit(UnitEnum.KG_M2))
                        .prenatalBodyWeight(new IntegerValueWithUnitEnum().value(60).unit(UnitEnum.KG)))
                .chronicDiseasesSection(new ChronicDiseasesSection()
                        .author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                        .modifiedTime(OffsetDateTime.now())
                        .comment("Type 2 diabetes")
                        .conditions(Collections.singletonList(ChronicDiseasesSection.ConditionsEnum.DIABETES)))
                .dietaryAndExerciseSection(new DietaryAndExerciseSection()
                        .author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                        .modifiedTime(OffsetDateTime.now())
                        .text("Her er noget tekst som jeg har skrevet fordi det skal ligne at jeg arbejder"))
                .expectedDateOfDeliverySection(new ExpectedDateOfDeliverySection()
                        .author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                        .modifiedTime(OffsetDateTime.now())
                        .expectedDateOfDeliveryFromLastPeriod(new ExpectedDateOfDeliverySectionAllOfExpectedDateOfDeliveryFromLastPeriod()
                                .lastPeriod(LocalDate.now().minusMonths(4))
                                .menstrualCycle(new ExpectedDateOfDeliverySectionAllOfExpectedDateOfDeliveryFromLastPeriodMenstrualCycle()
                                        .min(new IntegerValueWithUnitEnum().value(28).unit(UnitEnum.D))
                                        .max(new IntegerValueWithUnitEnum().value(30).unit(UnitEnum.D)))
                                .expectedDateOfDelivery(LocalDate.now().plusMonths(5))
                                .certainty(ExpectedDateOfDeliverySectionAllOfExpectedDateOfDeliveryFromLastPeriod.CertaintyEnum.EQUIVOCAL))
                        .remarks("Vi aner ikke hvad vi laver"))
                .ultrasoundSection(new UltrasoundSection()
                        .author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                        .modifiedTime(OffsetDateTime.now())
                        .expectedDateOfDeliveryFromPrenatalUltrasoundScan(LocalDate.now().plusMonths(5)))
                .healthInsuranceSection(new HealthInsuranceSection()
                        .insuranceGroup(HealthInsuranceSection.InsuranceGroupEnum._1))
                .historyOfPreviousTreatmentWithImpactOnPregnancySection(new HistoryOfPreviousTreatmentWithImpactOnPregnancySection()
                        .author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                        .modifiedTime(OffsetDateTime.now())
                        .history("Work safe, work smart!"))
                .languageSection(new LanguageSection()
                        .author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                        .modifiedTime(OffsetDateTime.now())
                        .nationality("Dansk")
                        .translationRequirements(new TranslationRequirements().language("Gungansk"))
                        .additionalInformations("All the additional informations"))
                .medicineSection(new MedicineSection()
                        .author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                        .modifiedTime(OffsetDateTime.now())
                        .realMedicine("Latunis maximus medicinus 22 µg")
                        .natureMedicine("Grøn te"))
                .midwifeClinicSection(new MidwifeClinicSection().author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                        .modifiedTime(OffsetDateTime.now())
                        .assignedMidwifeClinic(new HealthCareOrganization().name("Black Mesa").sorId("123123123959")))
                .midwifeConsultationSection(new MidwifeConsultationSection()
                        .author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                        .modifiedTime(OffsetDateTime.now())
                        .midwifeConsultationWishes(new MidwifeConsultationSectionAllOfMidwifeConsultationWishes()
                                .midwife("Mads Provesen")
                                .location("Eksempelvej 1")
                                .weekday(MidwifeConsultationSectionAllOfMidwifeConsultationWishes.WeekdayEnum.MONDAY))
                )
                .mmrVaccinationSection(new MmrVaccinationSection()
                        .author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                        .modifiedTime(OffsetDateTime.now())
                        .status(MmrVaccinationSection.StatusEnum.VACCINATED))
                .overallAssessmentSection(new OverallAssessmentSection()
                        .author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                        .modifiedTime(OffsetDateTime.now())
                        .obstetricAssessment(new ObstetricAssessment().reason("Der er noget galt...").required(YesNoEnum.TRUE))
                        .prenatalCareAssessment(new OverallAssessmentSectionAllOfPrenatalCareAssessment().assessment("Patient constantly lies about cake").careLevel(OverallAssessmentSectionAllOfPrenatalCareAssessment.CareLevelEnum.BASIC))
                        .socialServicesPerinatalCareAssessment(new SocialServicesPerinatalCareAssessment().reason("Fordi jeg siger det").required(YesNoEnum.TRUE).assessmentDate(LocalDate.now())))
                .multiplePregnancySection(new MultiplePregnancySection().author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor())).modifiedTime(OffsetDateTime.now()).numberOfFetuses(2))
                .healthcareSection(new HealthCareSection()
                        .author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                        .modifiedTime(OffsetDateTime.now())
                        .healthNurse(new HealthCareNurse().name("Fornavn mellemnavn Efternavn"))
                        .ward(new HealthCareOrganization().name("Organization").sorId(getSor()))
                        .modifiedTime(OffsetDateTime.now()))
                .prenatalRiskAssessmentSection(new PrenatalRiskAssessmentSection()
                        .riskAssessment1(new RiskAssessment1().author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                                .modifiedTime(OffsetDateTime.now())
                                .prenatalRiskAssessmentRequested(true)
                                .consanguinity(false)
                                .familyHistory("Long time ago in a galaxy far, far away...")
                                .firstTrimesterUltrasoundScanOfFetusRequested(true)
                                .secondTrimesterUltrasoundScanOfFetusRequested(false))
                        .riskAssessment2(new RiskAssessment2().author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                                .modifiedTime(OffsetDateTime.now())
                                .multiplicityRiskAssessment(new RiskAssessment2AllOfMultiplicityRiskAssessment().risk(YesNoEnum.TRUE).comment("Her er en kommentar")))
                        .riskAssessment3(new RiskAssessment3().author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                                .modifiedTime(OffsetDateTime.now())
                                .doubleTestCompleted(true)
                                .downsScreeningProbabilityAssessment(RiskAssessment3.DownsScreeningProbabilityAssessmentEnum.LOW)
                                .firstTrimesterUltrasoundScanOfFetusCompleted(LocalDate.now()))
                        .riskAssessment4(new RiskAssessment4().author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                                .modifiedTime(OffsetDateTime.now())
                                .secondTrimesterUltrasoundScanOfFetusCompleted(LocalDate.now()))
                        .riskAssessment5(new RiskAssessment5().author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                                .modifiedTime(OffsetDateTime.now())
                                .placentalBiopsiObservation(new RiskAssessment5AllOfPlacentalBiopsiObservation().result("Vi fandt ingenting")))
                        .riskAssessment6(new RiskAssessment6().author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                                .modifiedTime(OffsetDateTime.now())
                                .prenatalAmniocentesisiObservation(new RiskAssessment5AllOfPlacentalBiopsiObservation().result("Intet at bemærke"))))
                .workEnvironmentImpactSection(new WorkEnvironmentImpactSection()
                        .author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                        .modifiedTime(OffsetDateTime.now())
                        .mother(new WorkEnvironmentImpactSectionAllOfMother()
                                .jobType("Kemisk kontorarbejder måske?")
                                .hoursOfWorkPerWeek(40)
                                .exposureToWorkEnvironmentRisk(new WorkEnvironmentImpactSectionAllOfMotherExposureToWorkEnvironmentRisk()
                                        .end(LocalDate.now().plusMonths(5))
                                        .remarks("kontor")
                                        .types(Collections.singletonList(WorkEnvironmentImpactSectionAllOfMotherExposureToWorkEnvironmentRisk.TypesEnum.ERGONOMIC))
                                )
                                .referredToOccupationalHealthDepartmentForRiskAssessment(Boolean.FALSE)
                                .prenatalSickLeave(WorkEnvironmentImpactSectionAllOfMother.PrenatalSickLeaveEnum.PARTIAL))
                        .partner(new WorkEnvironmentImpactSectionAllOfPartner().jobType("partial")))
                .previousAbortionsSection(new PreviousAbortionsSection()
                        .author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                        .modifiedTime(OffsetDateTime.now())
                        .abortions(Collections.singletonList(new PreviousAbortionsSectionAllOfAbortions()
                                .year(1980)
                                .gestationLength(new IntegerValueWithUnitEnum().value(6).unit(UnitEnum.W))
                                .indication("Dunno what to type here")))
                )
                .previousBirthsSection(new PreviousBirthsSection()
                        .author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                        .modifiedTime(OffsetDateTime.now())
                        .births(Collections.singletonList(createPreviousBirthSection()))
                )
                .screeningsSection(new DataCardAllOfScreeningsSection()
                        .antiDImmunoglobulinGiven(new YesNoDateScreeningSection()
                                .value(YesNoEnum.FALSE)
                                .author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                                .modifiedTime(OffsetDateTime.now())
                                .date(OffsetDateTime.now().toLocalDate())
                        )
                        .chlamydia(new PositiveNegativeScreeningWithDateSection()
                                .result(PosNegEnum.NEGATIVE)
                                .author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                                .modifiedTime(OffsetDateTime.now())
                                .date(OffsetDateTime.now().toLocalDate())
                        )
                        .diabetesGlycosuria(new DateValueUnitScreeningSection()
                                .value(BigDecimal.valueOf(5L))
                                .unit("liter?")
                                .author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                                .modifiedTime(OffsetDateTime.now())
                        )
                        .diabetesWeek18To20(new DateValueUnitScreeningSection()
                                .value(BigDecimal.valueOf(6L))
                                .unit("?")
                                .author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                                .modifiedTime(OffsetDateTime.now()).date(OffsetDateTime.now().toLocalDate())
                        )
                        .diabetesWeek28To30(new DateValueUnitScreeningSection()
                                .value(BigDecimal.valueOf(6L))
                                .unit("?")
                                .author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                                .modifiedTime(OffsetDateTime.now())
                                .date(OffsetDateTime.now().toLocalDate())
                        )
                        .fetalRhDAntibody(new FetalRhDAntibodyScreeningSection()
                                .antiDIsoimmunizationAffectingPregnancy(PosNegEnum.NEGATIVE)
                                .rhesusType(PosNegEnum.POSITIVE)
                                .author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                                .modifiedTime(OffsetDateTime.now())
                        )
                        .gonorrhea(new PositiveNegativeScreeningWithDateSection()
                                .result(PosNegEnum.NEGATIVE)
                                .author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                                .modifiedTime(OffsetDateTime.now())
                                .date(OffsetDateTime.now().toLocalDate())
                        )
                        .hemoglobinopathy(new PositiveNegativeScreeningWithDateSection()
                                .result(PosNegEnum.POSITIVE)
                                .author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                                .modifiedTime(OffsetDateTime.now())
                                .date(OffsetDateTime.now().toLocalDate())
                        )
                        .hepatitisB(new PositiveNegativeDeclinedScreeningWithDateSection()
                                .result(PositiveNegativeDeclinedScreeningWithDateSection.ResultEnum.NEGATIVE)
                                .author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                                .modifiedTime(OffsetDateTime.now())
                                .date(OffsetDateTime.now().toLocalDate())
                        )
                        .hiv(new PositiveNegativeDeclinedScreeningWithDateSection()
                                .result(PositiveNegativeDeclinedScreeningWithDateSection.ResultEnum.NEGATIVE)
                                .author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                                .modifiedTime(OffsetDateTime.now())
                                .date(OffsetDateTime.now().toLocalDate())
                        )
                        .maternalAntibody(new MaternalAntibodyScreeningSection()
                                .author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                                .modifiedTime(OffsetDateTime.now())
                                .irregularBloodGroupAntibodyPresent(PosNegEnum.NEGATIVE)
                        )
                        .maternalBloodtype(new MaternalBloodtypeScreeningSection()
                                .author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                                .modifiedTime(OffsetDateTime.now())
                                .bloodSampleTaken(YesNoEnum.FALSE)
                        )
                        .maternalRhD(new MaternalRhDScreeningSection()
                                .author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                                .modifiedTime(OffsetDateTime.now())
                                .rhesusType(PosNegEnum.POSITIVE)
                        )
                        .streptococcusGroupB(new PositiveNegativeScreeningWithDateSection()
                                .result(PosNegEnum.NEGATIVE)
                                .author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                                .modifiedTime(OffsetDateTime.now())
                                .date(OffsetDateTime.now().toLocalDate())
                        )
                        .syphilis(new PositiveNegativeDeclinedScreeningWithDateSection()
                                .result(PositiveNegativeDeclinedScreeningWithDateSection.ResultEnum.POSITIVE)
                                .author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                                .modifiedTime(OffsetDateTime.now())
                                .date(OffsetDateTime.now().toLocalDate())
                        )
                        .vitaminDConsumption(new DateValueUnitScreeningSection()
                                .value(BigDecimal.valueOf(5L))
                                .unit("mg/dag")
                                .author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                                .modifiedTime(OffsetDateTime.now())
                                .date(OffsetDateTime.now().toLocalDate())
                        )
                )
                .socialHistorySection(new SocialHistorySection()
                        .author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                        .modifiedTime(OffsetDateTime.now())
                        .livingConditions(SocialHistorySection.LivingConditionsEnum.PARTNERSHIP)
                        .maritalOrPartnershipStatus(SocialHistorySection.MaritalOrPartnershipStatusEnum.MARRIED)
                )
                .substanceUseSection(new SubstanceUseSection()
                        .author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                        .modifiedTime(OffsetDateTime.now())
                        .substanceUseBeforePregnancy(new SubstanceUseObservation().substanceUse(YesNoEnum.FALSE))
                        .substanceUseDuringPregnancy(new SubstanceUseObservation().substanceUse(YesNoEnum.FALSE)))
                .tobaccoUseAndExposureSection(new TobaccoUseAndExposureSection()
                        .author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                        .modifiedTime(OffsetDateTime.now())
                        .exposureToEnvironmentalTobaccoSmoke(YesNoEnum.TRUE))
                .personalDataSection(new PersonalDataSection()
                        .name(getPersonName("Ronnie", "Johnny", "Lonnie"))
                        .address(new Address().city("Aarhus C").streetAndNumber("Eksempelvej 1").zip("8000"))
                        .cpr(getCpr())
                        .generalPractitioner(new PersonalDataSectionGeneralPractitioner().name("Hans Jakob Testrup").address(new Address().streetAndNumber("Testgade 12").city("Glostrup").zip("2114")).telephoneNumber("42424242"))
                        .telecoms(new Telecoms().mobile("88888888").work("+4500000001"))
                        .temporaryAddress(new PersonalDataSectionTemporaryAddress().city("Foldby").streetAndNumber("Provemarken 3").zip("8573").validFrom(LocalDate.now().minusDays(10)).validTo(LocalDate.now().plusDays(20)))
                        .nextOfKin(Arrays.asList(
                                new PersonalDataSectionNextOfKin()
                                        .name(new PersonName().firstNames(Arrays.asList("Peter", "Johnny")).lastName("Lonny"))
                                        .relation(PersonalDataSectionNextOfKin.RelationEnum.FAR)
                                        .telecoms(new Telecoms().home("00000002"))
                                        .additionalInformation("Ronnies far bor meget tæt på, så... ja nu ved I det")
                                ,
                                new PersonalDataSectionNextOfKin()
                                        .name(new PersonName().firstNames(Collections.singletonList("Chandra")).lastName("Goupta"))
                                        .relation(PersonalDataSectionNextOfKin.RelationEnum.NABO)
                                        .telecoms(new Telecoms().mobile("00000003"))
                                        .additionalInformation("Naboen kan hjælpe med en alt muligt"))))
                .healthcareSection(new HealthCareSection()
                        .healthNurse(new HealthCareNurse().phone("00000004").name("Lise Eksempelsen"))
                        .ward(new HealthCareOrganization().name("Jordemoderhuset 42").sorId(getSor()))
                        .author(new HealthCareOrganization().name("Karla Eksempel").sorId(getSor()))
                        .modifiedTime(OffsetDateTime.now()));


        // Decoration runs only after every section is set, so anything the decorator reads or
        // derives from the card sees the complete sample content.
        return DataCardResponseDecorator.decorateDataCardResponse(dataCardResponse);
    }

    /**
     * Builds a name with one first name, one middle name and a last name. The first and middle
     * names are added to the lists returned by getFirstNames and getMiddleNames, so this depends
     * on a new PersonName starting with non-null, mutable lists. If either getter returned null or
     * an immutable list, the add would throw. A new PersonName on each call keeps two people from
     * ending up with the same name lists.
     */
    private static PersonName getPersonName(String firstName, String middleName, String surName) {
        PersonName name = new PersonName();
        // Adds to the existing list instead of replacing it, so the name holds exactly one first
        // name right after construction.
        name.getFirstNames().add(firstName);
        name.getMiddleNames().add(middleName);
        name.lastName(surName);
        return name;
    }

    /**
     * Builds the single previous birth that initStubData wraps in a singleton list. The gestation
     * length of 280 days equals 40 weeks. The birth year is fixed, unlike the dates elsewhere,
     * which are relative to the current day. The one child is added through getChildren(), so this
     * method relies on a new PreviousBirthsSectionAllOfBirths starting with a mutable children
     * list.
     */
    private static PreviousBirthsSectionAllOfBirths createPreviousBirthSection() {
        PreviousBirthsSectionAllOfBirths previousBirthsSectionAllOfBirths = new PreviousBirthsSectionAllOfBirths();
        // The fluent setters return the same instance, so this chain fills
        // previousBirthsSectionAllOfBirths itself without reassigning it.
        previousBirthsSectionAllOfBirths
                .birthPlace("Hjemme")
                .birthSummary("Det gik bare supergodt!")
                .year(2000)
                .gestationLength(new IntegerValueWithUnitEnum().value(280).unit(UnitEnum.D))
                .pregnancySummary("Well this is a story all about how my life got flipped-turned upside down - and I'd like to take a minute, just sit right there, I'll tell you how I became the prince of a town called...")
                .puerperalSepsis(YesNoEnum.FALSE)
                .subjectiveBirthExperience(PreviousBirthsSectionAllOfBirths.SubjectiveBirthExperienceEnum.NORMAL);

        // The child is added after the birth fields are set, which leaves the children list with
        // exactly this one entry. The child has a birth weight of 3600 grams and an outcome of
        // LIVEBIRTH.
        previousBirthsSectionAllOfBirths.getChildren().add(new PreviousBirthsSectionAllOfChildren()
                .childsCurrentHealthStatus("Superlevende og alt muligt")
                .outcome(PreviousBirthsSectionAllOfChildren.OutcomeEnum.LIVEBIRTH)
                .birthWeight(new IntegerValueWithUnitEnum().value(3600).unit(UnitEnum.G))
                .sex(PreviousBirthsSectionAllOfChildren.SexEnum.MALE));

        // The caller receives this mutable birth object itself, and its children list is the one
        // that add just changed.
        return previousBirthsSectionAllOfBirths;
    }

    /**
     * Returns the stored list itself, not a copy, so every caller shares it. The order follows the
     * constructor: the active card first, then the closed cards in the order of their ids.
     */
    @Override
    public List<DataCard> get() {
        System.nanoTime();
        System.currentTimeMillis();
        return dataCardResponses;
    }

    /**
     * Searches the list in order, and the first card whose episode id equals the argument wins.
     * Objects.equals means a null argument matches only a card whose identifier is also null,
     * instead of throwing. With no match, the method ends in notFound, which throws
     * ResourceNotFoundException with an empty message.
     */
    @Override
    public DataCard get(String episodeOfCareId) throws ResourceNotFoundException {
        Optional<DataCard> first = dataCardResponses.stream().filter(stubData -> Objects.equals(stubData.getEpisodeOfCareIdentifier(), episodeOfCareId)).findFirst();
        // notFound never returns normally. Its DataCard return type lets it sit beside first.get()
        // in the conditional, so the whole expression has type DataCard.
        return first.isPresent() ? first.get() : notFound();
    }

    /**
     * Builds nothing and leaves the list unchanged. It returns the card at index 0, the active one
     * from the constructor, so repeated calls return the same instance. If the list is empty,
     * get(0) throws IndexOutOfBoundsException instead of ResourceNotFoundException.
     */
    @Override
    public DataCard create() {
        return dataCardResponses.get(0);
    }

    /**
     * Finds a stored card that matches both the episode id and the document id, and returns that
     * card as it is stored, whatever the request holds. Every card took its documentUniqueId from
     * getActiveDataCardUniqueDocumentId when it was built. A match therefore needs that value
     * together with one of the episode ids from StubConstants.
     */
    @Override
    public DataCard update(String episodeOfCareId, String documentUniqueId, String version, DataCard request) throws ResourceNotFoundException {
        // Both conditions must hold. A correct document id with an unknown episode id, or the
        // reverse, is treated as not found. When several cards match, the earliest one in the list
        // wins.
        Optional<DataCard> first = dataCardResponses.stream().filter(stubData -> Objects.equals(stubData.getDocumentUniqueId(), documentUniqueId) && Objects.equals(stubData.getEpisodeOfCareIdentifier(), episodeOfCareId)).findFirst();
        // The same conditional pattern as get(String): a missing match reaches notFound, which
        // throws ResourceNotFoundException.
        return first.isPresent() ? first.get() : notFound();
    }

    @Override
    public void closePregnancyCourse(String episodeOfCareId) {

    }

    private Void notFound2() throws ResourceNotFoundException {
        throw new ResourceNotFoundException("");
    }

    /**
     * Always throws a ResourceNotFoundException with an empty message. It is declared to return
     * DataCard only so that it type-checks as the else branch of the lookups' conditionals.
     */
    private DataCard notFound() throws ResourceNotFoundException {
        throw new ResourceNotFoundException("");
    }
}
