/*
 * Lists template identifiers as enum constants, each holding one dotted numeric string that
 * getIdString hands back unchanged. The mapping runs only from constant to string, and no method
 * here turns a string back into a constant. A reverse lookup like the byCode methods of the value
 * set enums would have to iterate values() and compare getIdString. Despite the type name, the
 * constants cover observations, procedures, procedure requests, referrals and several
 * section-level entries. values() and ordinal() follow the declaration order below, which is not
 * sorted by identifier.
 */
package dk.lansabex.nsp.maternity.cdadefinitions;

public enum CDAObservationTemplateID {


    /**
     * Most constants share the prefix 1.2.208.184.17.10 and differ only in the final number. These
     * first three end in 14, 15 and 16, while the next three jump to 177, 173 and 175, so nearness
     * in the list says nothing about numeric nearness.
     */
    DKMaternityDataCardTranslatorLanguageObservation("1.2.208.184.17.10.14"),
    DKMaternityDataCardTranslatorObservation("1.2.208.184.17.10.15"),
    DKMaternityDataCardNationalityObservation("1.2.208.184.17.10.16"),
    DKMaternityDataCardSupplementaryInfoObservation("1.2.208.184.17.10.177"),
    DKMaternityDataCardMaritalStatusObservation("1.2.208.184.17.10.173"),
    DKMaternityDataCardLivingStatusObservation("1.2.208.184.17.10.175"),
    /**
     * Pre_Pregnancy joins its parts with an underscore, and name() and valueOf use the constant
     * name exactly, so the underscore is part of the string they produce and accept.
     */
    DKMaternityDataCardPre_PregnancyBodyWeightObservation("1.2.208.184.17.10.18"),
    DKMaternityDataCardBodyHeightObservation("1.2.208.184.17.10.21"),
    DKMaternityDataCardBodyMassIndexObservation("1.2.208.184.17.10.22"),
    DKMaternityDataCardPregnancyOutcomeObservation("1.2.208.184.17.10.23"),
    DKMaternityDataCardSexOfBabyObservation("1.2.208.184.17.10.24"),
    DKMaternityDataCardGestationLengthObservation("1.2.208.184.17.10.25"),
    DKMaternityDataCardBirthWeightObservation("1.2.208.184.17.10.26"),
    DKMaternityDataCardPregnancySummaryWeightObservation("1.2.208.184.17.10.27"),
    DKMaternityDataCardBirthSummaryObservation("1.2.208.184.17.10.28"),
    DKMaternityDataCardBirthSubjectiveExperienceObservation("1.2.208.184.17.10.29"),
    DKMaternityDataCardPuerperietObservation("1.2.208.184.17.10.30"),
    DKMaternityDataCardChildHealthStatusObservation("1.2.208.184.17.10.31"),
    DKMaternityDataCardBirthPlaceObservation("1.2.208.184.17.10.34"),
    DKMaternityDataCardPreviousAbortionObservation("1.2.208.184.17.10.36"),
    DKMaternityDataCardAbortionIndicationObservation("1.2.208.184.17.10.37"),
    DKMaternityDataCardLastPeriodObservation("1.2.208.184.17.10.40"),
    DKMaternityDataCardMenstrualCycleObservation("1.2.208.184.17.10.41"),
    DKMaternityDataCardEstimatedDateOfDeliveryFromLastPeriodObservation("1.2.208.184.17.10.42"),
    DKMaternityDataCardEstimatedDateOfDeliveryFromAntenatalUltrasoundScanObservation("1.2.208.184.17.10.45"),
    DKMaternityDataCardEstimatedDeliveryDateRemarksObservation("1.2.208.184.17.10.46"),
    DKMaternityDataCardFamilyHistoryObservation("1.2.208.184.17.10.49"),
    DKMaternityDataCardConsanguinityObservation("1.2.208.184.17.10.50"),
    /**
     * Three ProcedureRequest entries end in 51, 52 and 53. They are followed by two entries ending
     * in 188 and 189, whose names begin with DKMaternityCard rather than DKMaternityDataCard;
     * valueOf matches the names exactly as written.
     */
    DKMaternityDataCardFirstTrimesterUltrasoundScanOfFetusProcedureRequest("1.2.208.184.17.10.51"),
    DKMaternityDataCardSecondTrimesterUltrasoundScanOfFetusProcedureRequest("1.2.208.184.17.10.52"),
    DKMaternityDataCardAntenatalRiskAssessmentProcedureRequest("1.2.208.184.17.10.53"),
    DKMaternityCardSeveralRiskFactorsObservation("1.2.208.184.17.10.188"),
    DKMaternityCardSeveralRiskFactorCommentObservation("1.2.208.184.17.10.189"),
    DKMaternityDataCardDoubleTestProcedure("1.2.208.184.17.10.55"),
    DKMaternityDataCardFirstTrimesterUltrasoundScanOfFetusProcedure("1.2.208.184.17.10.56"),
    DKMaternityDataCardSecondTrimesterUltrasoundScanOfFetusProcedure("1.2.208.184.17.10.57"),
    DKMaternityDataCardDownsScreeningStatusObservation("1.2.208.184.17.10.58"),
    DKMaternityDataCardPlacentalBiopsiObservation("1.2.208.184.17.10.59"),
    DKMaternityDataCardAntenatalAmniocentesisObservation("1.2.208.184.17.10.60"),
    DKMaternityDataCardTypeOfJobMotherObservation("1.2.208.184.17.10.63"),
    DKMaternityDataCardNumberOfHoursWorkedPerWeekObservation("1.2.208.184.17.10.64"),
    DKMaternityDataCardTypeOfJobPartnerObservation("1.2.208.184.17.10.66"),
    DKMaternityDataCardWorkEnvironmentChemicalImpactObservation("1.2.208.184.17.10.67"),
    DKMaternityDataCardWorkEnvironmentErgonomicalImpactObservation("1.2.208.184.17.10.68"),
    DKMaternityDataCardWorkEnvironmentBiologicalImpactObservation("1.2.208.184.17.10.69"),
    DKMaternityDataCardWorkEnvironmentOtherImpactObservation("1.2.208.184.17.10.70"),
    DKMaternityDataCardOccupationalHealthDepartmentReferral("1.2.208.184.17.10.71"),
    DKMaternityDataCardAntenatalSickLeaveObservation("1.2.208.184.17.10.72"),
    DKMaternityDataCardAllergicDisordersObservation("1.2.208.184.17.10.74"),
    DKMaternityDataCardAllergicDispositionObservation("1.2.208.184.17.10.75"),
    DKMaternityDataCardAntenatalHIVScreeningObservation("1.2.208.184.17.10.77"),
    DKMaternityDataCardAntenatalHepatitisBScreeningObservation("1.2.208.184.17.10.78"),
    DKMaternityDataCardAntenatalSyphilisScreeningObservation("1.2.208.184.17.10.79"),
    DKMaternityDataCardChlamydiaScreeningObservation("1.2.208.184.17.10.80"),
    DKMaternityDataCardGonorrheaScreeningObservation("1.2.208.184.17.10.81"),
    DKMaternityDataCardStreptococcusGroupBScreeningObservation("1.2.208.184.17.10.82"),
    DKMaternityDataCardHemoglobinopathyScreeningObservation("1.2.208.184.17.10.83"),
    DKMaternityDataCardVitaminDConsumptionObservation("1.2.208.184.17.10.84"),
    /**
     * This block interleaves identifiers ending in 194, 197, 198, 85, 202 and 87, and code walking
     * values() sees them in this listed order, not by number.
     */
    DKMaternityDataCardMRSAInoculationScreeningObservation("1.2.208.184.17.10.194"),
    DKMaternityDataCardMotherBloodtypeTakenObservation("1.2.208.184.17.10.197"),
    DKMaternityDataCardMotherRhesustypeObservation("1.2.208.184.17.10.198"),
    DKMaternityDataCardAntenatalRhDAntibodyScreeningMotherObservation("1.2.208.184.17.10.85"),
    DKMaternityDataCardFetusRhesusTypeObservation("1.2.208.184.17.10.202"),
    DKMaternityDataCardAntenatalRhDAntibodyScreeningFetusObservation("1.2.208.184.17.10.87"),
    /**
     * Week ranges are written with underscores, as in 18_20 and 28_30, since a hyphen is not legal
     * in a Java identifier and valueOf needs the exact underscored form.
     */
    DKMaternityDataCardDiabetesScreeningWeek18_20Observation("1.2.208.184.17.10.89"),
    DKMaternityDataCardDiabetesScreeningWeek28_30Observation("1.2.208.184.17.10.91"),
    DKMaternityDataCardDiabetesScreeningGlycosuriaObservation("1.2.208.184.17.10.93"),
    DKMaternityDataCardDrugObservation("1.2.208.184.17.10.109"),
    DKMaternityDataCardNaturpathicMedicineObservation("1.2.208.184.17.10.110"),
    DKMaternityDataCardMMRVaccinationStatusObservation("1.2.208.184.17.10.112"),
    DKMaternityDataCardNeverUsedTobaccoObservation("1.2.208.184.17.10.116"),
    DKMaternityDataCardTobaccoUserObservation("1.2.208.184.17.10.117"),
    DKMaternityDataCardPreviousUseOfTobaccoObservation("1.2.208.184.17.10.118"),
    /**
     * Tobacco entries end in 192, 121, 119 and 120 in that listed order, so the referral procedure
     * sits between observations rather than after them.
     */
    DKMaternityDataCardTobaccoCessationEducationObservation("1.2.208.184.17.10.192"),
    DKMaternityDataCardTobaccoCessationReferralProcedure("1.2.208.184.17.10.121"),
    DKMaternityDataCardExposureToEnvironmentalTobaccoSmokeObservation("1.2.208.184.17.10.119"),
    DKMaternityDataCardDateCeasedUsingTobaccoObservation("1.2.208.184.17.10.120"),
    DKMaternityDataCardWeeklyAlcoholConsumptionBeforePregnancyObservation("1.2.208.184.17.10.126"),
    DKMaternityDataCardWeeklyAlcoholConsumptionDuringPregnancyObservation("1.2.208.184.17.10.127"),
    DKMaternityDataCardOccurrencesOfDrinkingEpisodesDuringPregnancyObservation("1.2.208.184.17.10.128"),
    DKMaternityDataCardGestationWeeksWithDrinkingEpisodesDuringPregnancyObservation("1.2.208.184.17.10.129"),
    DKMaternityDataCardTWEAKScoreObservation("1.2.208.184.17.10.130"),
    DKMaternityDataCardActStatusObservation("1.2.208.184.17.10.167"),
    DKMaternityDataCardAntiDObservation("1.2.208.184.17.10.171"),
    DKMaternityDataCardAntiDDateObservation("1.2.208.184.17.10.178"),
    DKMaternityDataCardPregnancyCourseIdObservation("1.2.208.184.17.10.200"),
    DKMaternityDataCardAssignedMidwifeClinicObservation("1.2.208.184.17.10.147"),
    DKMaternityDataCardParentCraftClassesObservation("1.2.208.184.17.10.148"),
    DKMaternityDataCardConsultationFormObservation("1.2.208.184.17.10.169"),
    DKMaternityDataCardMidwifeConsultationWishesObservation("1.2.208.184.17.10.144"),
    DKMaternityDataCardDesiredBirthPlaceObservation("1.2.208.184.17.10.140"),
    DKMaternityDataCardPrimaryPlannedBirthPlaceObservation("1.2.208.184.17.10.141"),
    DKMaternityDataCardRevisedPlannedBirthPlaceObservation("1.2.208.184.17.10.142"),
    DKMaternityDataCardAssistedFertilizationObservation("1.2.208.184.17.10.47"),
    DKMaternityDataCardNumberOfFetusesObservation("1.2.208.184.17.10.160"),
    DKMaternityDataCardChronicDiseaseOfCardiovascularSystemObservation("1.2.208.184.17.10.96"),
    DKMaternityDataCardChronicDiseaseOfRespiratorySystemObservation("1.2.208.184.17.10.97"),
    DKMaternityDataCardChronicDiseaseOfThyroidObservation("1.2.208.184.17.10.99"),
    DKMaternityDataCardChronicDiabetesObservation("1.2.208.184.17.10.100"),
    DKMaternityDataCardChronicEpilepsyObservation("1.2.208.184.17.10.101"),
    DKMaternityDataCardMentalIllnessObservation("1.2.208.184.17.10.102"),
    DKMaternityDataCardHerpesGenitaliaObservation("1.2.208.184.17.10.103"),
    DKMaternityDataCardRecurrentCystitisObservation("1.2.208.184.17.10.104"),
    DKMaternityDataCardHistoryOfCervicalConizationObservation("1.2.208.184.17.10.105"),
    DKMaternityDataCardHistoryOfMRSAInfectionObservation("1.2.208.184.17.10.106"),
    DKMaternityDataCardHistoryOfGBSInfectionObservation("1.2.208.184.17.10.107"),
    DKMaternityDataCardOtherChronicDiseaseObservation("1.2.208.184.17.10.108"),
    DKMaternityDataCardHistoryOfPreviousTreatmentWithImpactOnPregnancyObservation("1.2.208.184.17.10.114"),
    DKMaternityDataCardSubstanceUseBeforePregnancyObservation("1.2.208.184.17.10.150"),
    DKMaternityDataCardSubstanceUseDuringPregnancyObservation("1.2.208.184.17.10.151"),
    DKMaternityDataCardDietaryAndExerciseObservation("1.2.208.184.17.10.133"),
    DKMaternityDataCardGeneralPractitionerObservation("1.2.208.184.17.10.138"),
    DKMaternityDataCardPostpartumNurseObservation("1.2.208.184.17.10.155"),
    DKMaternityDataCardOverallAssessmentObservation("1.2.208.184.17.10.157"),
    DKMaternityDataCardAntenatalCareAssessmentObservation("1.2.208.184.17.10.158"),
    DKMaternityDataCardIndicationForProcedureObservation("1.2.208.184.17.10.161"),
    DKMaternityDataCardObstetricAssessmentReferral("1.2.208.184.17.10.162"),
    DKMaternityDataCardSocialServicesPerinatalCareAssessmentReferral("1.2.208.184.17.10.163"),
    /**
     * The Plan constants use final numbers in the 300s, with 302 listed before 301, and drop the
     * DataCard part from their names.
     */
    DKMaternityPlanPregnancyCourseObservation("1.2.208.184.17.10.302"),
    DKMaternityPlanDescriptionObservation("1.2.208.184.17.10.301"),
    /**
     * This entry does not share the 1.2.208.184.17.10 prefix; its identifier has a different,
     * longer root, so a test by that prefix would not match it.
     */
    DKMaternityPlanGoalObservation("1.2.208.184.15.1.10.20.2.20"),
    DKMaternityPlanActivityTitleObservation("1.2.208.184.17.10.310"),
    DKMaternityPlanActivityDescriptionObservation("1.2.208.184.17.10.311"),
    DKMaternityPlanActivityReferenceObservation("1.2.208.184.17.10.312"),
    DKMaternityPlanActivityKindObservation("1.2.208.184.17.10.313"),
    DKMaternityPlanActivityScheduledStringObservation("1.2.208.184.17.10.314"),
    /**
     * CHR carries an identifier under a 2.16.840 root, unlike the 1.2.208 roots of the entries
     * above.
     */
    CHR("2.16.840.1.113883.10.20.1.31"),
    /**
     * The five FSK constants share the root 1.2.208.184.16.1.10.20.1. FSKPatientSection is exactly
     * that root, and the other four append one more number (24, 21, 25, 27), so a prefix test on
     * FSKPatientSection's string also matches those four.
     */
    FSKPatientSection("1.2.208.184.16.1.10.20.1"),
    FSKPatientContactInformation("1.2.208.184.16.1.10.20.1.24"),
    FSKPatientTemporaryAddress("1.2.208.184.16.1.10.20.1.21"),
    FSKRelatives("1.2.208.184.16.1.10.20.1.25"),
    FSKHealthInsuranceGroup("1.2.208.184.16.1.10.20.1.27"),
    /**
     * PRVS sits under yet another root beginning 1.2.208.184.18 and is the last constant.
     */
    PRVS("1.2.208.184.18.11.1.1"),
    /**
     * The trailing comma before the semicolon is legal Java, so a new constant can be added above
     * this line with a comma like the others.
     */
    ;

    /**
     * Final and assigned once in the constructor, so each constant's identifier is fixed for the
     * life of the program.
     */
    private final String idString;

    /**
     * Enum constructors are implicitly private; only the constant declarations above call it, each
     * passing its literal string.
     */
    CDAObservationTemplateID(String idString) {
        this.idString = idString;
    }

    /**
     * Returns the stored string as declared, with no formatting or validation; for PRVS it is
     * 1.2.208.184.18.11.1.1.
     */
    public String getIdString() {
        return idString;
    }

}
