/*
 * Lists the template ids the document readers use to locate sections, organizers and entries of
 * maternity data card, maternity plan and resume documents. Each constant holds a single id
 * string, exposed through getIdString. ResumeParser passes PRVS to CDADocument.getComponent and
 * CDAComponent.getComponent to find its section and observation.
 */
package dk.lansabex.nsp.maternity.cdadefinitions;

public enum CDAComponentTemplateID {
    
     /**
      * Ids fall into families by prefix: most data card sections and organizers sit under
      * 1.2.208.184.17.10, the plan goal, activity and encounter entries under
      * 1.2.208.184.15.1.10.20, and PRVS under 1.2.208.184.18.11. DKMaternityPlanActivityOrganizer
      * holds the plain string "organizer" instead of a dotted id. The constants are not in numeric
      * order, so values() follows declaration order only. The compiler does not reject repeated
      * strings, so a new constant needs an unused id to stay distinguishable from the others.
      */
     DKMaternityDataCardChildPartnerSection ("1.2.208.184.17.10.9")
    ,DKMaternityDataCardLanguageSection ("1.2.208.184.17.10.17")
    ,DKMaternityDataCardBodyMeasuresSection ("1.2.208.184.17.10.20")
    ,DKMaternityDataCardPreviousBirthsSection ("1.2.208.184.17.10.33")
    ,DKMaternityDataCardPreviousAbortionsSection ("1.2.208.184.17.10.39")
    ,DKMaternityDataCardExpectedDateOfDeliverySection ("1.2.208.184.17.10.44")
    ,DKMaternityDataCardEstimatedDateOfDeliveryFromUltrasoundScanSection ("1.2.208.184.17.10.179")
    ,DKMaternityDataCardPrenatalRiskAssessment1Section ("1.2.208.184.17.10.54")
    ,DKMaternityDataCardPrenatalRiskAssessment2Section ("1.2.208.184.17.10.61")
    ,DKMaternityDataCardPrenatalRiskAssessment3Section ("1.2.208.184.17.10.180")
    ,DKMaternityDataCardPrenatalRiskAssessment4Section ("1.2.208.184.17.10.181")
    ,DKMaternityDataCardPrenatalRiskAssessment5Section ("1.2.208.184.17.10.182")
    ,DKMaternityDataCardPrenatalRiskAssessment6Section ("1.2.208.184.17.10.183")
    ,DKMaternityDataCardPrenatalRiskAssessmentSection ("1.2.208.184.17.10.62")
    ,DKMaternityDataCardWorkEnvironmentImpactSection ("1.2.208.184.17.10.73")
    ,DKMaternityDataCardAllergiesSection ("1.2.208.184.17.10.76")
    ,DKMaternityDataCardAntenatalRhDAntibodyScreeningMotherSection ("1.2.208.184.17.10.86")
    ,DKMaternityDataCardAntenatalRhDAntibodyScreeningFetusSection ("1.2.208.184.17.10.88")
    ,DKMaternityDataCardDiabetesScreeningWeek18_20Section ("1.2.208.184.17.10.90")
    ,DKMaternityDataCardDiabetesScreeningWeek28_30Section ("1.2.208.184.17.10.92")
    ,DKMaternityDataCardDiabetesScreeningGlycosuriaSection ("1.2.208.184.17.10.94")
    ,DKMaternityDataCardScreeningSection ("1.2.208.184.17.10.95")
    ,DKMaternityDataCardMedicineSection ("1.2.208.184.17.10.111")
    ,DKMaternityDataCardMMRVaccinationStatusSection ("1.2.208.184.17.10.113")
    ,DKMaternityDataCardAlcoholDrinkingBehaviorSection ("1.2.208.184.17.10.132")
    ,DKMaternityDataCardDietaryAndExerciseSection ("1.2.208.184.17.10.134")
    ,DKMaternityDataCardTobaccoUseAndExposureSection ("1.2.208.184.17.10.125")
    ,DKMaternityDataCardVitaminDConsumptionSection ("1.2.208.184.17.10.164")
    ,DKMaternityDataCardMRSAInoculationScreeningSection ("1.2.208.184.17.10.193")
    ,DKMaternityDataCardMotherBloodtypeSection ("1.2.208.184.17.10.195")
    ,DKMaternityDataCardMotherRhesusTypeSection ("1.2.208.184.17.10.196")
    ,DKMaternityDataCardActStatusSection ("1.2.208.184.17.10.201")
    ,DKMaternityDataCardAntiDSection ("1.2.208.184.17.10.172")
    ,DKMaternityDataCardSocialConditionsSection ("1.2.208.184.17.10.176")
    ,DKMaternityDataCardPregnancyCourseSection ("1.2.208.184.17.10.199")
    ,DKMaternityDataCardMidwifeClinicSection ("1.2.208.184.17.10.149")
    ,DKMaternityDataCardMidwifeConsultationSection ("1.2.208.184.17.10.186")
    ,DKMaternityDataCardDesiredBirthPlaceSection ("1.2.208.184.17.10.184")
    ,DKMaternityDataCardPrimaryPlannedBirthPlaceSection ("1.2.208.184.17.10.185")
    ,DKMaternityDataCardRevisedPlannedBirthPlaceSection ("1.2.208.184.17.10.143")
    ,DKMaternityDataCardAssistedFertilizationSection ("1.2.208.184.17.10.48")
    ,DKMaternityDataCardMultiplePregnancySection ("1.2.208.184.17.10.191")
    ,DKMaternityDataCardChronicDiseasesSection ("1.2.208.184.17.10.98")
    ,DKMaternityDataCardHistoryOfPreviousTherapySection ("1.2.208.184.17.10.115")
    ,DKMaternityDataCardSubstanceUseSection ("1.2.208.184.17.10.152")
    ,DKMaternityDataCardGeneralPractitionerSection ("1.2.208.184.17.10.139")
    ,DKMaternityDataCardPostpartumNurseSection ("1.2.208.184.17.10.156")
    ,DKMaternityDataCardOverallAssessmentSection ("1.2.208.184.17.10.159")
    ,DKMaternityDataCardPreviousBirthsOrganizer ("1.2.208.184.17.10.32")
    ,DKMaternityDataCardPreviousChildOrganizer ("1.2.208.184.17.10.187")
    ,DKMaternityDataCardPreviousAbortionsOrganizer ("1.2.208.184.17.10.38")
    
    ,DKMaternityPlanSection ("1.2.208.184.17.10.300")
    ,DKMaternityPlanGoal ("1.2.208.184.15.1.10.20.2")
    ,DKMaternityPlanActivityOrganizer ("organizer")
    ,DKMaternityPlanActivity ("1.2.208.184.15.1.10.20.3.2")
    ,DKMaternityPlanActivityTitle ("1.2.208.184.17.10.310")
    ,DKMaternityPlanActivityDescription ("1.2.208.184.17.10.311")
    ,DKMaternityPlanActivityReference ("1.2.208.184.17.10.312")
    ,DKMaternityPlanActivityKind ("1.2.208.184.17.10.313")
    ,DKMaternityPlanActivityScheduledString ("1.2.208.184.17.10.314")
    ,DKMaternityPlanActivityEncounter ("1.2.208.184.15.1.10.20.3.20")
    ,PRVS ("1.2.208.184.18.11.1")
    ;

    
    /**
     * Java requires enum constants to come first, so the constructor and the field follow the
     * list. Each constant's id is assigned here when the enum is initialised.
     */
    private CDAComponentTemplateID(String idString) {
        this.idString = idString;
    }
    
    private final String idString;

    /**
     * Returns the id exactly as declared, with no trimming or normalisation.
     */
    public String getIdString()
    {
        return idString;
    }
}
