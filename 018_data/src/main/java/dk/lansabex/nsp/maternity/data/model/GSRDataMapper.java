/*
 * Builds the maternity data-card response by copying patient data from the FSK document and
 * section data from the aggregated GSR data onto a response object that the caller supplies.
 * buildResponseFromCDADocuments is the entry point. It fills the caller's stub in place and
 * returns that same instance. It always writes the name and CPR. When GSR data is absent, it only
 * marks the card NEW with fixed literal identifiers. Otherwise it resolves the login institution's
 * owner through SoresService, sets the document identity and status, and fills five sections. Each
 * section comes from a private builder that returns null when its source part is missing and
 * copies the author organisation and author time alongside the values.
 */
package dk.lansabex.nsp.maternity.data.model;

import dk.lansabex.nsp.maternity.FSKData;
import dk.lansabex.nsp.maternity.GSRData;
import dk.lansabex.nsp.maternity.cdadefinitions.CDABirthOutcomesValueSet;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAExpectedDeliveryDateConfidenceValueSet;
import dk.lansabex.nsp.maternity.cdadefinitions.CDASexOfBabyValueSet;
import dk.lansabex.nsp.maternity.data.model.merger.AggregatedGSRData;
import dk.lansabex.nsp.maternity.data.model.merger.MaternityCardDocuments;
import dk.lansabex.nsp.maternity.data.model.v1.AlcoholDrinkingBehaviorSection;
import dk.lansabex.nsp.maternity.data.model.v1.BodyMeasuresSection;
import dk.lansabex.nsp.maternity.data.model.v1.BodyMeasuresSectionAllOfBodyHeight;
import dk.lansabex.nsp.maternity.data.model.v1.BodyMeasuresSectionAllOfBodyMassIndex;
import dk.lansabex.nsp.maternity.data.model.v1.BodyMeasuresSectionAllOfPrenatalBodyWeight;
import dk.lansabex.nsp.maternity.data.model.v1.ChildPartnerSection;
import dk.lansabex.nsp.maternity.data.model.v1.DataCardResponse;
import dk.lansabex.nsp.maternity.data.model.v1.DurationInDays;
import dk.lansabex.nsp.maternity.data.model.v1.ExpectedDateOfDeliverySection;
import dk.lansabex.nsp.maternity.data.model.v1.ExpectedDateOfDeliverySectionAllOfExpectedDateOfDeliveryFromLastPeriod;
import dk.lansabex.nsp.maternity.data.model.v1.ExpectedDateOfDeliverySectionAllOfExpectedDateOfDeliveryFromLastPeriodMenstrualCycle;
import dk.lansabex.nsp.maternity.data.model.v1.HealthCareOrganization;
import dk.lansabex.nsp.maternity.data.model.v1.LanguageSection;
import dk.lansabex.nsp.maternity.data.model.v1.PersonName;
import dk.lansabex.nsp.maternity.data.model.v1.PreviousAbortionsSection;
import dk.lansabex.nsp.maternity.data.model.v1.PreviousAbortionsSectionAllOfAbortions;
import dk.lansabex.nsp.maternity.data.model.v1.PreviousAbortionsSectionAllOfGestationLength;
import dk.lansabex.nsp.maternity.data.model.v1.PreviousBirthsSection;
import dk.lansabex.nsp.maternity.data.model.v1.PreviousBirthsSectionAllOfBirthWeight;
import dk.lansabex.nsp.maternity.data.model.v1.PreviousBirthsSectionAllOfBirths;
import dk.lansabex.nsp.maternity.data.model.v1.PreviousBirthsSectionAllOfChildren;
import dk.lansabex.nsp.maternity.data.model.v1.TranslationRequirements;
import dk.lansabex.nsp.maternity.data.model.v1.WeeklyAlcoholUnitsConsumption;
import dk.lansabex.nsp.maternity.data.model.v1.WeeklyConsumptionDuringPregnancy;
import dk.lansabex.nsp.maternity.data.model.v1.YesNoEnum;
import dk.lansabex.nsp.maternity.facade.common.sores.SoresService;
import dk.lansabex.nsp.maternity.facade.common.util.Headers;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Has no fields, so every result depends only on the method arguments and on the stub object being
 * filled.
 */
public class GSRDataMapper {

  /**
   * Mutates stubData and returns the same reference. The caller must pass a stub whose personal
   * data section and record target are already non-null, because both are dereferenced before any
   * GSR check. The FSK data must also be present. soresService is consulted only when GSR data
   * exists.
   */
  public DataCardResponse buildResponseFromCDADocuments(
      DataCardResponse stubData,
      MaternityCardDocuments maternityCardDocuments,
      SoresService soresService)
      throws IOException {
    FSKData fskData = maternityCardDocuments.getFskData();
    PersonName personName = getPersonNameFromFskData(fskData);
    // The same PersonName instance is attached to both the personal data section and the record
    // target, and the FSK patient ID serves as both the CPR and the record-target identifier.
    stubData.getPersonalDataSection().name(personName).cpr(fskData.getPatientID());
    stubData.getRecordTarget().identifier(fskData.getPatientID()).name(personName);

    AggregatedGSRData gsrData = maternityCardDocuments.getGsrData();
    // Without GSR data the card is reported as NEW, with fixed literal document id, version and
    // episode values, and every section keeps whatever the stub already held.
    if (gsrData == null) {
      stubData.setDocumentStatus(DataCardResponse.DocumentStatusEnum.NEW);
      stubData.setDocumentUniqueId("404DocumentId");
      stubData.setVersion("404Version");
      stubData.setEpisodeOfCareIdentifier("404EpisodeOfCare");
    } else {
      // The SOR value from Headers.getSor() is resolved through the SOR service to its
      // institution-owner SOR id. That id picks the owner's own GSR document out of the aggregated
      // data.
      String loginInstitutionOwnerSor =
          soresService.BRSGetSorEntity(Headers.getSor()).getInstitutionOwnerSorId();
      GSRData gsrDataForOwner =
          maternityCardDocuments.getGsrData().getGSRDataForOwner(loginInstitutionOwnerSor);
      // When the owner has a GSR document, its id and version are used, with the integer version
      // written as decimal text (version 3 becomes "3"). Otherwise the fixed literals are used,
      // but the episode, status and sections are still filled from the aggregated data.
      if (null != gsrDataForOwner) {
        stubData.setDocumentUniqueId(gsrDataForOwner.getDocumentId());
        stubData.setVersion(Integer.toString(gsrDataForOwner.getVersionNumber()));
      } else {
        stubData.setDocumentUniqueId("404DocumentId");
        stubData.setVersion("404Version");
      }
      stubData.setEpisodeOfCareIdentifier(gsrData.getPregnancyCourseId());
      // Status is NEW when the aggregate reports no component GSR data, and ACTIVE otherwise, even
      // if the owner lookup above found no document.
      if (gsrData.hasNoComponentGsrData()) {
        stubData.setDocumentStatus(DataCardResponse.DocumentStatusEnum.NEW);
      } else {
        stubData.setDocumentStatus(DataCardResponse.DocumentStatusEnum.ACTIVE);
      }

      // Each builder's result goes straight to the response, so a null from a missing source part
      // is stored as the section value too.
      ChildPartnerSection childPartnerSection = getChildPartnerSectionFromGsrData(gsrData);
      stubData.setChildPartnerSection(childPartnerSection);

      LanguageSection languageSection = getLanguageSectionFromGsrData(gsrData);
      stubData.setLanguageSection(languageSection);

      BodyMeasuresSection bodyMeasureSectionFromGsrData =
          getBodyMeasureSectionFromGsrData(gsrData);
      stubData.setBodyMeasuresSection(bodyMeasureSectionFromGsrData);

      ExpectedDateOfDeliverySection expectedDateOfDeliverySection =
          getExpectedDateOfDeliverySectionFromGsrData(gsrData);
      stubData.expectedDateOfDeliverySection(expectedDateOfDeliverySection);

      AlcoholDrinkingBehaviorSection alcoholDrinkingBehaviorSection =
          getAlcoholDrinkingBehaviorSectionFromGsrData(gsrData);
      stubData.setAlcoholDrinkingBehaviorSection(alcoholDrinkingBehaviorSection);
    }

    return stubData;
  }

  /**
   * Requires body height, BMI and pre-pregnancy weight all to be present, since each getValue() is
   * dereferenced without a check. Units are fixed: centimetres, kg/m² and kilograms.
   */
  private BodyMeasuresSection getBodyMeasureSectionFromGsrData(AggregatedGSRData gsrData) {
    GSRData.BodyMeasures bodyMeasures = gsrData.getBodyMeasures();

    if (bodyMeasures == null) {
      return null;
    }

    BodyMeasuresSectionAllOfBodyHeight bodyMeasuresSectionBodyHeight =
        new BodyMeasuresSectionAllOfBodyHeight();
    // Height and weight go through Integer.valueOf and BMI through Double.valueOf, so only the BMI
    // can carry a fractional part.
    bodyMeasuresSectionBodyHeight
        .unit(BodyMeasuresSectionAllOfBodyHeight.UnitEnum.CM)
        .value(Integer.valueOf(bodyMeasures.getBodyHeight().getValue()));

    BodyMeasuresSectionAllOfBodyMassIndex bodyMeasuresSectionBodyMassIndex =
        new BodyMeasuresSectionAllOfBodyMassIndex();
    bodyMeasuresSectionBodyMassIndex
        .unit(BodyMeasuresSectionAllOfBodyMassIndex.UnitEnum.KG_M2)
        .value(Double.valueOf(bodyMeasures.getBodyMassIndex().getValue()));

    BodyMeasuresSectionAllOfPrenatalBodyWeight bodyMeasuresSectionPrenatalBodyWeight =
        new BodyMeasuresSectionAllOfPrenatalBodyWeight();
    bodyMeasuresSectionPrenatalBodyWeight
        .unit(BodyMeasuresSectionAllOfPrenatalBodyWeight.UnitEnum.KG)
        .value(Integer.valueOf(bodyMeasures.getPrePregnancyBodyWeight().getValue()));

    BodyMeasuresSection bodyMeasuresSection = new BodyMeasuresSection();
    HealthCareOrganization author =
        new HealthCareOrganization()
            .name(bodyMeasures.getAssignedAuthorRepresentedOrganizationName())
            .sorId(bodyMeasures.getAssignedAuthorId());

    bodyMeasuresSection
        .author(author)
        .prenatalBodyWeight(bodyMeasuresSectionPrenatalBodyWeight)
        .bodyHeight(bodyMeasuresSectionBodyHeight)
        .bodyMassIndex(bodyMeasuresSectionBodyMassIndex);

    // The section's modified time is the GSR author time converted by TimeUtil, not the time of
    // this mapping.
    bodyMeasuresSection.setModifiedTime(TimeUtil.dateToLocalDateTime(bodyMeasures.getAuthorTime()));
    return bodyMeasuresSection;
  }

  /**
   * Returns null when there is no language data. Nationality is always copied, while translation
   * requirements are added only when the translator flag is true.
   */
  private LanguageSection getLanguageSectionFromGsrData(AggregatedGSRData gsrData) {
    GSRData.Language gsrDataLanguage = gsrData.getLanguage();
    if (gsrDataLanguage == null) {
      return null;
    }
    LanguageSection languageSection =
        new LanguageSection().nationality(gsrDataLanguage.getNationality());
    // With the flag false, translationRequirements stays unset rather than being set to an empty
    // object.
    if (gsrData.getLanguage().getTranslator()) {
      languageSection.translationRequirements(
          new TranslationRequirements().language(gsrDataLanguage.getTranslatorLanguage()));
    }
    HealthCareOrganization author =
        new HealthCareOrganization()
            .name(gsrDataLanguage.getAssignedAuthorRepresentedOrganizationName())
            .sorId(gsrDataLanguage.getAssignedAuthorId());

    languageSection.author(author);
    languageSection.setModifiedTime(
        TimeUtil.dateToLocalDateTime(gsrDataLanguage.getAuthorTime()));
    return languageSection;
  }

  /**
   * Maps FSK given names to first names and the family name to the last name. No other personal
   * fields are copied.
   */
  private PersonName getPersonNameFromFskData(FSKData fskData) {
    PersonName personName = new PersonName();
    personName.setFirstNames(fskData.getGivenNames());
    personName.setLastName(fskData.getFamilyName());
    return personName;
  }

  /**
   * Produces a before-pregnancy and a during-pregnancy consumption block. In each, consumesAlcohol
   * is TRUE exactly when the source value is non-null, and FALSE otherwise. The unit is always
   * grams per week.
   */
  private AlcoholDrinkingBehaviorSection getAlcoholDrinkingBehaviorSectionFromGsrData(
      AggregatedGSRData gsrData) {
    GSRData.AlcoholDrinkingBehavior alcoholDrinkingBehavior =
        gsrData.getAlcoholDrinkingBehavior();
    if (alcoholDrinkingBehavior == null) {
      return null;
    }

    GSRData.ValueAndUnit weeklyAlcoholConsumptionBeforePregnancy =
        alcoholDrinkingBehavior.getWeeklyAlcoholConsumptionBeforePregnancy();
    WeeklyAlcoholUnitsConsumption before = new WeeklyAlcoholUnitsConsumption();

    // A present value such as 24 gives consumesAlcohol TRUE, value 24 and unit G_WK. A null value
    // gives only FALSE, with value and unit left unset.
    if (weeklyAlcoholConsumptionBeforePregnancy.getValue() != null) {
      before.setConsumesAlcohol(YesNoEnum.TRUE);
      before.setValue(Integer.valueOf(weeklyAlcoholConsumptionBeforePregnancy.getValue()));
      before.setUnit(WeeklyAlcoholUnitsConsumption.UnitEnum.G_WK);
    } else {
      before.setConsumesAlcohol(YesNoEnum.FALSE);
    }

    GSRData.ValueAndUnit weeklyAlcoholConsumptionDuringPregnancy =
        gsrData.getAlcoholDrinkingBehavior().getWeeklyAlcoholConsumptionDuringPregnancy();
    WeeklyConsumptionDuringPregnancy during = new WeeklyConsumptionDuringPregnancy();
    // The TWEAK points, episode weeks and episode count are read up front but used only in the
    // TRUE branch below. When there is no during-pregnancy value they are ignored, even if
    // present.
    String tweakScore = alcoholDrinkingBehavior.getTweakPoints();
    List<String> gestationWeeksWithDrinkingEpisodesDuringPregnancy =
        alcoholDrinkingBehavior.getGestationWeeksWithDrinkingEpisodesDuringPregnancy();

    String occurrencesOfDrinkingEpisodesDuringPregnancy =
        alcoholDrinkingBehavior.getOccurrencesOfDrinkingEpisodesDuringPregnancy();

    if (weeklyAlcoholConsumptionDuringPregnancy.getValue() != null) {
      during.setConsumesAlcohol(YesNoEnum.TRUE);
      during.setValue(Integer.valueOf(weeklyAlcoholConsumptionDuringPregnancy.getValue()));
      during.setUnit(WeeklyConsumptionDuringPregnancy.UnitEnum.G_WK);
      // The TWEAK score string is turned into the response enum through the generated fromValue
      // lookup.
      during.setTweakPoints(WeeklyConsumptionDuringPregnancy.TweakPointsEnum.fromValue(tweakScore));
      // Each week string is parsed with Integer.parseInt and wrapped as a BigDecimal, keeping list
      // order, so ["12", "30"] becomes [12, 30]. A non-numeric entry throws NumberFormatException.
      during.excessiveDrinkingWeeks(
          gestationWeeksWithDrinkingEpisodesDuringPregnancy.stream()
              .map(Integer::parseInt)
              .map(BigDecimal::valueOf)
              .collect(Collectors.toList()));
      // The episode count string is parsed the same way, so "3" becomes BigDecimal 3.
      during.excessiveDrinkingCount(
          BigDecimal.valueOf(Integer.parseInt(occurrencesOfDrinkingEpisodesDuringPregnancy)));
    } else {
      during.setConsumesAlcohol(YesNoEnum.FALSE);
    }

    // Both blocks are always attached, even when both say FALSE, so the section is never missing a
    // before or during entry once alcohol data exists.
    AlcoholDrinkingBehaviorSection alcoholDrinkingBehaviorSection =
        new AlcoholDrinkingBehaviorSection()
            .weeklyConsumptionBeforePregnancy(before)
            .weeklyConsumptionDuringPregnancy(during);

    HealthCareOrganization author =
        new HealthCareOrganization()
            .name(alcoholDrinkingBehavior.getAssignedAuthorRepresentedOrganizationName())
            .sorId(alcoholDrinkingBehavior.getAssignedAuthorId());

    alcoholDrinkingBehaviorSection.author(author);
    alcoholDrinkingBehaviorSection.setModifiedTime(
        TimeUtil.dateToLocalDateTime(alcoholDrinkingBehavior.getAuthorTime()));

    return alcoholDrinkingBehaviorSection;
  }

  /**
   * Returns null when there is no child partner data. Otherwise it copies the author, the
   * partner's name and personal identification, and the author time as the modified time.
   */
  private ChildPartnerSection getChildPartnerSectionFromGsrData(AggregatedGSRData gsrData) {
    GSRData.ChildPartner childPartner = gsrData.getChildPartner();
    if (childPartner == null) {
      return null;
    }
    ChildPartnerSection childPartnerSection = new ChildPartnerSection();
    childPartnerSection
        .author(
            new HealthCareOrganization()
                .name(childPartner.getAssignedAuthorRepresentedOrganizationName())
                .sorId(childPartner.getAssignedAuthorId()))
        .name(
            new PersonName()
                .lastName(childPartner.getFamilyName())
                .firstNames(childPartner.getGivenNames()))
        .identifier(childPartner.getPersonalIdentification())
        .setModifiedTime(TimeUtil.dateToLocalDateTime(childPartner.getAuthorTime()));
    return childPartnerSection;
  }

  /**
   * Wraps the mapped birth list in a section. Unlike the other builders, it sets no author or
   * modified time.
   */
  private PreviousBirthsSection getPreviousBirthsSectionFromGsrData(AggregatedGSRData gsrData) {
    GSRData.PreviousBirthsSection previousBirthSection = gsrData.getPreviousBirthSection();
    if (previousBirthSection == null) {
      return null;
    }

    List<PreviousBirthsSectionAllOfBirths> previousBirths =
        getPreviousBirthsFromGsr(previousBirthSection);
    return new PreviousBirthsSection().births(previousBirths);
  }

  /**
   * Maps each source birth to one response birth in the same order. Each birth gets a
   * single-element children list, built from the birth-level weight, sex, outcome and health
   * status.
   */
  private List<PreviousBirthsSectionAllOfBirths> getPreviousBirthsFromGsr(
      GSRData.PreviousBirthsSection previousBirthsSection) {
    return previousBirthsSection.getPreviousBirths().stream()
        .map(
            gsrPreviousBirth ->
                new PreviousBirthsSectionAllOfBirths()
                    .birthPlace(gsrPreviousBirth.getBirthPlace().name())
                    .birthSummary(gsrPreviousBirth.getBirthSummary())
                    .date(TimeUtil.dateToLocalDate(gsrPreviousBirth.getTimeOfBirth()))
                    .gestationLength(
                        new DurationInDays()
                            .value(Integer.valueOf(gsrPreviousBirth.getGestationLength().getValue()))
                            .unit(DurationInDays.UnitEnum.D))
                    .pregnancySummary(gsrPreviousBirth.getPregnancySummary())
                    .puerperalSepsis(gsrPreviousBirth.getPuerperalSepsis())
                    .subjectiveBirthExperience(
                        PreviousBirthsSectionAllOfBirths.SubjectiveBirthExperienceEnum
                            .fromValue(
                                gsrPreviousBirth
                                    .getBirthSubjectiveExperience()
                                    .toString()
                                    .toUpperCase(Locale.ROOT)))
                    .children(
                        Collections.singletonList(
                            new PreviousBirthsSectionAllOfChildren()
                                .childsCurrentHealthStatus(
                                    gsrPreviousBirth.getChildHealthStatus())
                                .outcome(
                                    convertBirthOutcomeEnum(
                                        gsrPreviousBirth.getPregnancyOutcome()))
                                .birthWeight(
                                    new PreviousBirthsSectionAllOfBirthWeight()
                                        .value(
                                            Integer.valueOf(
                                                gsrPreviousBirth.getBirthWeight().getValue()))
                                        .unit(PreviousBirthsSectionAllOfBirthWeight.UnitEnum.G))
                                .sex(convertSexOfBabyEnum(gsrPreviousBirth.getSexOfBaby())))))
        .collect(Collectors.toList());
  }

  /**
   * Compares the outcome's toString() text with one fixed code. A match gives STILLBIRTH, and any
   * other value gives LIVEBIRTH, so only those two outcomes can come out.
   */
  private PreviousBirthsSectionAllOfChildren.OutcomeEnum convertBirthOutcomeEnum(
      CDABirthOutcomesValueSet pregnancyOutcome) {
    if ("237364002".equals(pregnancyOutcome.toString())) {
      return PreviousBirthsSectionAllOfChildren.OutcomeEnum.STILLBIRTH;
    }
    return PreviousBirthsSectionAllOfChildren.OutcomeEnum.LIVEBIRTH;
  }

  /**
   * Compares the sex value's toString() text with one fixed code. A match gives FEMALE, and every
   * other value gives MALE.
   */
  private PreviousBirthsSectionAllOfChildren.SexEnum convertSexOfBabyEnum(
      CDASexOfBabyValueSet sexOfBaby) {
    if ("169838000".equals(sexOfBaby.toString())) {
      return PreviousBirthsSectionAllOfChildren.SexEnum.FEMALE;
    }
    return PreviousBirthsSectionAllOfChildren.SexEnum.MALE;
  }

  /**
   * Returns null when there is no abortion data. Otherwise it copies the author and maps each
   * abortion to its date, gestation length and indication, keeping source order. No modified time
   * is set.
   */
  private PreviousAbortionsSection getPreviousAbortionsSectionFromGsrData(
      AggregatedGSRData gsrData) {
    GSRData.PreviousAbortionSection gsrPreviousAbortions =
        gsrData.getPreviousAbortionsSection();
    if (gsrPreviousAbortions == null) {
      return null;
    }
    return new PreviousAbortionsSection()
        .author(
            new HealthCareOrganization()
                .sorId(gsrPreviousAbortions.getAssignedAuthorId())
                .name(gsrPreviousAbortions.getAssignedAuthorRepresentedOrganizationName()))
        .abortions(
            gsrPreviousAbortions.getPreviousAbortions().stream()
                .map(
                    previousAbortion ->
                        new PreviousAbortionsSectionAllOfAbortions()
                            .date(TimeUtil.dateToLocalDate(previousAbortion.getTimeOfAbortion()))
                            .gestationLength(
                                new PreviousAbortionsSectionAllOfGestationLength()
                                    .value(
                                        Integer.valueOf(
                                            previousAbortion.getGestationLength().getValue()))
                                    .unit(PreviousAbortionsSectionAllOfGestationLength.UnitEnum.W))
                            .indication(previousAbortion.getAbortionIndication()))
                .collect(Collectors.toList()));
  }

  /**
   * Returns null when there is no expected-delivery data. Otherwise it fills the author, the
   * modified time from the author time, and a last-period block. That block holds the last period
   * date, cycle bounds, certainty and the derived delivery date. The ultrasound-based delivery
   * date and the remarks sit beside it.
   */
  private ExpectedDateOfDeliverySection getExpectedDateOfDeliverySectionFromGsrData(
      AggregatedGSRData gsrData) {
    GSRData.ExpectedDateOfDelivery gsrExpectedDateOfDelivery =
        gsrData.getExpectedDateOfDelivery();
    if (gsrExpectedDateOfDelivery == null) {
      return null;
    }
    return new ExpectedDateOfDeliverySection()
        .author(
            new HealthCareOrganization()
                .sorId(gsrExpectedDateOfDelivery.getAssignedAuthorId())
                .name(
                    gsrExpectedDateOfDelivery.getAssignedAuthorRepresentedOrganizationName()))
        .modifiedTime(
            TimeUtil.dateToLocalDateTime(gsrExpectedDateOfDelivery.getAuthorTime()))
        .expectedDateOfDeliveryFromLastPeriod(
            new ExpectedDateOfDeliverySectionAllOfExpectedDateOfDeliveryFromLastPeriod()
                .lastPeriod(
                    TimeUtil.dateToLocalDate(gsrExpectedDateOfDelivery.getLastPeriod()))
                .menstrualCycle(convertMenstrualCycle(gsrExpectedDateOfDelivery))
                .certainty(
                    convertExpectedDeliveryDateConfidenceEnum(
                        gsrExpectedDateOfDelivery
                            .getEstimatedDateOfDeliveryFromLastPeriodInterpretation()))
                .expectedDateOfDelivery(
                    TimeUtil.dateToLocalDate(
                        gsrExpectedDateOfDelivery.getEstimatedDateOfDeliveryFromLastPeriod())))
        .expectedDateOfDeliveryFromPrenatalUltrasoundScan(
            TimeUtil.dateToLocalDate(
                gsrExpectedDateOfDelivery.getEstimatedDateOfDeliveryFromAntenatalUltrasoundScan()))
        .remarks(gsrExpectedDateOfDelivery.getEstimatedDeliveryDateRemarks());
  }

  /**
   * Always returns a cycle object. When both bounds are absent, it is returned with neither min
   * nor max set.
   */
  private ExpectedDateOfDeliverySectionAllOfExpectedDateOfDeliveryFromLastPeriodMenstrualCycle
      convertMenstrualCycle(GSRData.ExpectedDateOfDelivery gsrExpectedDateOfDelivery) {
    ExpectedDateOfDeliverySectionAllOfExpectedDateOfDeliveryFromLastPeriodMenstrualCycle
        cycle =
            new ExpectedDateOfDeliverySectionAllOfExpectedDateOfDeliveryFromLastPeriodMenstrualCycle();

    // A field is filled only when the matching source bound is present. The day counts written are
    // read from the source bounds and parsed as integers.
    if (gsrExpectedDateOfDelivery.getMenstrualCycleMin() != null) {
      cycle.min(
          new DurationInDays()
              .value(Integer.valueOf(gsrExpectedDateOfDelivery.getMenstrualCycleMin().getValue()))
              .unit(DurationInDays.UnitEnum.D));
    }
    if (gsrExpectedDateOfDelivery.getMenstrualCycleMax() != null) {
      cycle.max(
          new DurationInDays()
              .value(Integer.valueOf(gsrExpectedDateOfDelivery.getMenstrualCycleMax().getValue()))
              .unit(DurationInDays.UnitEnum.D));
    }
    return cycle;
  }

  /**
   * Unlike the other converters, this one compares getCode() rather than toString() with a fixed
   * code. A match gives EQUIVOCAL, and any other code gives CERTAIN. The confidence argument must
   * be non-null.
   */
  private ExpectedDateOfDeliverySectionAllOfExpectedDateOfDeliveryFromLastPeriod.CertaintyEnum
      convertExpectedDeliveryDateConfidenceEnum(
          CDAExpectedDeliveryDateConfidenceValueSet confidence) {
    if (confidence.getCode().equals("64957009")) {
      return ExpectedDateOfDeliverySectionAllOfExpectedDateOfDeliveryFromLastPeriod.CertaintyEnum
          .EQUIVOCAL;
    }
    return ExpectedDateOfDeliverySectionAllOfExpectedDateOfDeliveryFromLastPeriod.CertaintyEnum
        .CERTAIN;
  }
}
