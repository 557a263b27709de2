/*
 * Holds the result of parsing a maternity data card: document identifiers and version, then one
 * field per section, each a RevisionGroup subclass. Fields are package-private and have getters
 * only, so code in this package assigns them directly and callers only read. Several sections
 * reuse one shape: seven fields hold AntenatalScreening, four hold ValueAndUnitScreening and two
 * hold YesNoScreening, while Performer and Location come from GMData. List fields are final and
 * start empty, so a missing list reads as empty, whereas scalar fields stay null when nothing was
 * read.
 */
package dk.lansabex.nsp.maternity;

import dk.lansabex.nsp.maternity.cdadefinitions.CDAAbortionValueSet;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAAbsenceType;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAAllergicDispositionStrengthValueSet;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAAssessmentLevelValueSet;
import dk.lansabex.nsp.maternity.cdadefinitions.CDABirthOutcomesValueSet;
import dk.lansabex.nsp.maternity.cdadefinitions.CDABirthSubjectiveExperiencesValueSet;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAConsultationFormValueSet;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAExpectedDeliveryDateConfidenceValueSet;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAFertilityTreatmentValueSet;
import dk.lansabex.nsp.maternity.cdadefinitions.CDALivingStatusValueSet;
import dk.lansabex.nsp.maternity.cdadefinitions.CDALowHighValueSet;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAMaritalStatusValueSet;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAObservationTemplateID;
import dk.lansabex.nsp.maternity.cdadefinitions.CDARhesusAntibodyValueSet;
import dk.lansabex.nsp.maternity.cdadefinitions.CDARhesusDValueSet;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAScreeningInterpretationExtendedValueSet;
import dk.lansabex.nsp.maternity.cdadefinitions.CDASexOfBabyValueSet;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAVaccinationValueSet;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAYesNoValueSet;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * A parsed maternity data card (GSR). Each section is a revision group carrying its own author;
 * a section absent from the document is null.
 */
public class GSRData extends GMData {
    /**
     * Document-level values sit outside any revision group. They carry no author of their own
     * beyond the inherited authorSor.
     */
    String documentId;
    String pregnancyCourseId;
    /**
     * Boxed, so null means no version was read, distinct from any number.
     */
    Integer versionNumber;
    Language language;
    /**
     * Each section is independent of the others. Callers must null-check every section getter
     * before reading its members, since one section being present says nothing about another.
     */
    ChildPartner childPartner;
    BodyMeasures bodyMeasures;
    /**
     * The field name is singular while the type and the list inside are plural. A present section
     * can still hold an empty list of births.
     */
    PreviousBirthsSection previousBirthSection;
    PreviousAbortionSection previousAbortionsSection;
    ExpectedDateOfDelivery expectedDateOfDelivery;
    Ultrasound ultrasound;
    FertilityTreatment fertilityTreatment;
    /**
     * The six numbered assessments are separate section types with different fields and no shared
     * base beyond RevisionGroup. The number alone tells them apart.
     */
    PrenatalRiskAssessment1 prenatalRiskAssessment1;
    PrenatalRiskAssessment2 prenatalRiskAssessment2;
    PrenatalRiskAssessment3 prenatalRiskAssessment3;
    PrenatalRiskAssessment4 prenatalRiskAssessment4;
    PrenatalRiskAssessment5 prenatalRiskAssessment5;
    PrenatalRiskAssessment6 prenatalRiskAssessment6;
    AntiD antiD;
    WorkEnvironmentImpact workEnvironmentImpact;
    Allergies allergies;
    /**
     * All seven antenatal screenings use one type, so which disease a value belongs to is known
     * only from the field that holds it, not from the object.
     */
    AntenatalScreening antenatalHepatitisBScreening;
    AntenatalScreening antenatalHIVScreening;
    AntenatalScreening antenatalSyphilisScreening;
    AntenatalScreening antenatalChlamydiaScreening;
    AntenatalScreening antenatalGonorrheaScreening;
    AntenatalScreening antenatalStreptococcusScreening;
    AntenatalScreening antenatalHemoglobinopathyScreening;
    ChildRhesustypeAndAntibodyScreening childRhesustypeAndAntibodyScreening;
    /**
     * The two diabetes screenings, glycosuria and vitamin D consumption share one shape: a date
     * plus a result kept as value and unit strings.
     */
    ValueAndUnitScreening diabetesScreeningWeek18_20;
    ValueAndUnitScreening diabetesScreeningWeek28_30;
    ValueAndUnitScreening diabetesScreeningGlycosuria;
    ValueAndUnitScreening vitaminDConsumption;
    /**
     * The mother's rhesus D type and her antibody screening use different value sets, the rhesus D
     * set here and the antibody set in AntibodyScreening.
     */
    RhesusTypeScreening motherRhesustypeScreening;
    YesNoScreening motherBloodtypeTakenScreening;
    AntibodyScreening antibodyScreeningMother;
    Medicine medicine;
    /**
     * The field name is all capitals, and its getter is getMRSA.
     */
    YesNoScreening MRSA;
    /**
     * The field has the same name as its type. Java allows this, but inside GSRData a qualified
     * name such as MMRVaccinationStatus.x is read as this field, not the nested class.
     */
    MMRVaccinationStatus MMRVaccinationStatus;
    TobaccoUseAndExposure tobaccoUseAndExposure;
    AlcoholDrinkingBehavior alcoholDrinkingBehavior;
    /**
     * The wanted birthplace holds only a Location (name and address) with a home-birth flag. The
     * planned and changed birthplaces hold a full Performer.
     */
    WantedBirthplace wantedBirthplace;
    PlannedBirthplace plannedBirthplace;
    ChangedBirthplace changedBirthplace;
    SocialConditions socialConditions;
    MultiplePregnancy multiplePregnancy;
    MidwifeCenter midwifeCenter;
    ChronicDiseases chronicDiseases;
    MidwifeConsultation midwifeConsultation;
    PreviousTreatments previousTreatments;
    DietAndExercise dietAndExercise;
    OtherDrugs otherDrugs;
    OwnDoctor ownDoctor;
    Healthcare healthcare;
    OverallAssessment overallAssessment;

    public String getDocumentId() {
        return documentId;
    }

    public String getPregnancyCourseId() {
        return pregnancyCourseId;
    }

    public Integer getVersionNumber() {
        return versionNumber;
    }

    public Language getLanguage() {
        return language;
    }

    public ChildPartner getChildPartner() {
        return childPartner;
    }

    public BodyMeasures getBodyMeasures() {
        return bodyMeasures;
    }

    public PreviousBirthsSection getPreviousBirthSection() {
        return previousBirthSection;
    }

    public PreviousAbortionSection getPreviousAbortionsSection() {
        return previousAbortionsSection;
    }

    public ExpectedDateOfDelivery getExpectedDateOfDelivery() {
        return expectedDateOfDelivery;
    }

    public Ultrasound getUltrasound() {
        return ultrasound;
    }

    public FertilityTreatment getFertilityTreatment() {
        return fertilityTreatment;
    }

    public PrenatalRiskAssessment1 getPrenatalRiskAssessment1() {
        return prenatalRiskAssessment1;
    }

    public PrenatalRiskAssessment2 getPrenatalRiskAssessment2() {
        return prenatalRiskAssessment2;
    }

    public PrenatalRiskAssessment3 getPrenatalRiskAssessment3() {
        return prenatalRiskAssessment3;
    }

    public PrenatalRiskAssessment4 getPrenatalRiskAssessment4() {
        return prenatalRiskAssessment4;
    }

    public PrenatalRiskAssessment5 getPrenatalRiskAssessment5() {
        return prenatalRiskAssessment5;
    }

    public PrenatalRiskAssessment6 getPrenatalRiskAssessment6() {
        return prenatalRiskAssessment6;
    }

    public AntiD getAntiD() {
        return antiD;
    }

    public WorkEnvironmentImpact getWorkEnvironmentImpact() {
        return workEnvironmentImpact;
    }

    public Allergies getAllergies() {
        return allergies;
    }

    public AntenatalScreening getAntenatalHepatitisBScreening() {
        return antenatalHepatitisBScreening;
    }

    public AntenatalScreening getAntenatalHIVScreening() {
        return antenatalHIVScreening;
    }

    public AntenatalScreening getAntenatalSyphilisScreening() {
        return antenatalSyphilisScreening;
    }

    public AntenatalScreening getAntenatalChlamydiaScreening() {
        return antenatalChlamydiaScreening;
    }

    public AntenatalScreening getAntenatalGonorrheaScreening() {
        return antenatalGonorrheaScreening;
    }

    public AntenatalScreening getAntenatalStreptococcusScreening() {
        return antenatalStreptococcusScreening;
    }

    public AntenatalScreening getAntenatalHemoglobinopathyScreening() {
        return antenatalHemoglobinopathyScreening;
    }

    public ChildRhesustypeAndAntibodyScreening getChildRhesustypeAndAntibodyScreening() {
        return childRhesustypeAndAntibodyScreening;
    }

    public ValueAndUnitScreening getDiabetesScreeningWeek18_20() {
        return diabetesScreeningWeek18_20;
    }

    public ValueAndUnitScreening getDiabetesScreeningWeek28_30() {
        return diabetesScreeningWeek28_30;
    }

    public ValueAndUnitScreening getDiabetesScreeningGlycosuria() {
        return diabetesScreeningGlycosuria;
    }

    public ValueAndUnitScreening getVitaminDConsumption() {
        return vitaminDConsumption;
    }

    public RhesusTypeScreening getMotherRhesustypeScreening() {
        return motherRhesustypeScreening;
    }

    public YesNoScreening getMotherBloodtypeTakenScreening() {
        return motherBloodtypeTakenScreening;
    }

    public AntibodyScreening getAntibodyScreeningMother() {
        return antibodyScreeningMother;
    }

    public Medicine getMedicine() {
        return medicine;
    }

    public YesNoScreening getMRSA() {
        return MRSA;
    }

    public MMRVaccinationStatus getMMRVaccinationStatus() {
        return MMRVaccinationStatus;
    }

    public TobaccoUseAndExposure getTobaccoUseAndExposure() {
        return tobaccoUseAndExposure;
    }

    public AlcoholDrinkingBehavior getAlcoholDrinkingBehavior() {
        return alcoholDrinkingBehavior;
    }

    public WantedBirthplace getWantedBirthplace() {
        return wantedBirthplace;
    }

    public PlannedBirthplace getPlannedBirthplace() {
        return plannedBirthplace;
    }

    public ChangedBirthplace getChangedBirthplace() {
        return changedBirthplace;
    }

    public SocialConditions getSocialConditions() {
        return socialConditions;
    }

    public MultiplePregnancy getMultiplePregnancy() {
        return multiplePregnancy;
    }

    public MidwifeCenter getMidwifeCenter() {
        return midwifeCenter;
    }

    public ChronicDiseases getChronicDiseases() {
        return chronicDiseases;
    }

    public MidwifeConsultation getMidwifeConsultation() {
        return midwifeConsultation;
    }

    public PreviousTreatments getPreviousTreatments() {
        return previousTreatments;
    }

    public DietAndExercise getDietAndExercise() {
        return dietAndExercise;
    }

    public OtherDrugs getOtherDrugs() {
        return otherDrugs;
    }

    public OwnDoctor getOwnDoctor() {
        return ownDoctor;
    }

    public Healthcare getHealthcare() {
        return healthcare;
    }

    public OverallAssessment getOverallAssessment() {
        return overallAssessment;
    }

    /**
     * Both parts are kept as read, as strings, with no numeric parsing or unit conversion.
     * Example: value "172" with unit "cm". The constructor is package-private, so only this
     * package creates instances.
     */
    public static class ValueAndUnit {
        private final String value;
        private final String unit;

        ValueAndUnit(String value, String unit) {
            this.value = value;
            this.unit = unit;
        }

        public String getValue() {
            return value;
        }

        public String getUnit() {
            return unit;
        }
    }

    /**
     * Counts and points are held as strings exactly as read, so no arithmetic or range check
     * happens here.
     */
    public static class AlcoholDrinkingBehavior extends RevisionGroup {
        /**
         * Final and created empty. The getter returns this live list, so a caller that adds to it
         * changes the parsed data.
         */
        final List<String> gestationWeeksWithDrinkingEpisodesDuringPregnancy = new ArrayList<>();
        String occurrencesOfDrinkingEpisodesDuringPregnancy;
        String tweakPoints;
        ValueAndUnit weeklyAlcoholConsumptionBeforePregnancy;
        ValueAndUnit weeklyAlcoholConsumptionDuringPregnancy;

        public List<String> getGestationWeeksWithDrinkingEpisodesDuringPregnancy() {
            return gestationWeeksWithDrinkingEpisodesDuringPregnancy;
        }

        public String getOccurrencesOfDrinkingEpisodesDuringPregnancy() {
            return occurrencesOfDrinkingEpisodesDuringPregnancy;
        }

        public String getTweakPoints() {
            return tweakPoints;
        }

        public ValueAndUnit getWeeklyAlcoholConsumptionBeforePregnancy() {
            return weeklyAlcoholConsumptionBeforePregnancy;
        }

        public ValueAndUnit getWeeklyAlcoholConsumptionDuringPregnancy() {
            return weeklyAlcoholConsumptionDuringPregnancy;
        }
    }

    /**
     * The date and the result are separate fields, so either may be null without the other.
     */
    public static class AntenatalScreening extends RevisionGroup {
        OffsetDateTime screeningDate;
        CDAScreeningInterpretationExtendedValueSet screeningResult;

        public OffsetDateTime getScreeningDate() {
            return screeningDate;
        }

        public CDAScreeningInterpretationExtendedValueSet getScreeningResult() {
            return screeningResult;
        }
    }

    /**
     * The class and its yes/no field share the name antiD. The date is held separately and may be
     * set or null independently of the answer.
     */
    public static class AntiD extends RevisionGroup {
        CDAYesNoValueSet antiD;
        OffsetDateTime antiDDate;

        public CDAYesNoValueSet getAntiD() {
            return antiD;
        }

        public OffsetDateTime getAntiDDate() {
            return antiDDate;
        }
    }

    public static class AntibodyScreening extends RevisionGroup {
        CDARhesusAntibodyValueSet screeningResult;

        public CDARhesusAntibodyValueSet getScreeningResult() {
            return screeningResult;
        }
    }

    /**
     * The three measures are stored as read; the body mass index is not computed from height and
     * weight here, so it need not agree with them.
     */
    public static class BodyMeasures extends RevisionGroup {
        ValueAndUnit bodyHeight;
        ValueAndUnit bodyMassIndex;
        ValueAndUnit prePregnancyBodyWeight;

        public ValueAndUnit getBodyHeight() {
            return bodyHeight;
        }

        public ValueAndUnit getBodyMassIndex() {
            return bodyMassIndex;
        }

        public ValueAndUnit getPrePregnancyBodyWeight() {
            return prePregnancyBodyWeight;
        }
    }

    /**
     * Same shape as PlannedBirthplace; the separate classes only keep the two sections apart by
     * type.
     */
    public static class ChangedBirthplace extends RevisionGroup {
        GMData.Performer performer;

        public GMData.Performer getPerformer() {
            return performer;
        }
    }

    public static class PlannedBirthplace extends RevisionGroup {
        GMData.Performer performer;

        public GMData.Performer getPerformer() {
            return performer;
        }
    }

    /**
     * Unlike the Name built by GMParser, the name here stays split into a family name and an
     * ordered list of all given names.
     */
    public static class ChildPartner extends RevisionGroup {
        String familyName;
        /**
         * Final and created empty, so a partner with no given names yields an empty list, not
         * null.
         */
        final List<String> givenNames = new ArrayList<>();
        String personalIdentification;

        public String getFamilyName() {
            return familyName;
        }

        public List<String> getGivenNames() {
            return givenNames;
        }

        public String getPersonalIdentification() {
            return personalIdentification;
        }
    }

    public static class ChildRhesustypeAndAntibodyScreening extends RevisionGroup {
        CDARhesusAntibodyValueSet antibodies;
        CDARhesusDValueSet rhesusDType;

        public CDARhesusAntibodyValueSet getAntibodies() {
            return antibodies;
        }

        public CDARhesusDValueSet getRhesusDType() {
            return rhesusDType;
        }
    }

    /**
     * The estimates from the ultrasound scan and from the last period are kept side by side, and
     * nothing here chooses between them. The menstrual cycle bounds are strings with no check that
     * the minimum is at most the maximum.
     */
    public static class ExpectedDateOfDelivery extends RevisionGroup {
        OffsetDateTime estimatedDateOfDeliveryFromAntenatalUltrasoundScan;
        OffsetDateTime estimatedDateOfDeliveryFromLastPeriod;
        CDAExpectedDeliveryDateConfidenceValueSet estimatedDateOfDeliveryFromLastPeriodInterpretation;
        String estimatedDeliveryDateRemarks;
        OffsetDateTime lastPeriod;
        String menstrualCycleMax;
        String menstrualCycleMin;

        public OffsetDateTime getEstimatedDateOfDeliveryFromAntenatalUltrasoundScan() {
            return estimatedDateOfDeliveryFromAntenatalUltrasoundScan;
        }

        public OffsetDateTime getEstimatedDateOfDeliveryFromLastPeriod() {
            return estimatedDateOfDeliveryFromLastPeriod;
        }

        public CDAExpectedDeliveryDateConfidenceValueSet getEstimatedDateOfDeliveryFromLastPeriodInterpretation() {
            return estimatedDateOfDeliveryFromLastPeriodInterpretation;
        }

        public String getEstimatedDeliveryDateRemarks() {
            return estimatedDeliveryDateRemarks;
        }

        public OffsetDateTime getLastPeriod() {
            return lastPeriod;
        }

        public String getMenstrualCycleMax() {
            return menstrualCycleMax;
        }

        public String getMenstrualCycleMin() {
            return menstrualCycleMin;
        }
    }

    /**
     * The translator flag is a Boolean, so null (not stated) differs from false (no translator
     * needed). The translator language may be set independently of the flag.
     */
    public static class Language extends RevisionGroup {
        String nationality;
        Boolean translator;
        String translatorLanguage;
        String supplementaryInfo;

        public String getSupplementaryInfo() {
            return supplementaryInfo;
        }

        public String getNationality() {
            return nationality;
        }

        public Boolean getTranslator() {
            return translator;
        }

        public String getTranslatorLanguage() {
            return translatorLanguage;
        }
    }

    /**
     * Every flag is a Boolean, so null means the answer was not recorded rather than no.
     */
    public static class PrenatalRiskAssessment1 extends RevisionGroup {
        Boolean antenatalRiskAssessmentProcedureRequest;
        Boolean consanguinity;
        String familyHistory;
        Boolean firstTrimesterUltrasoundScanOfFetusProcedureRequest;
        Boolean secondTrimesterUltrasoundScanOfFetusProcedureRequest;

        public Boolean getAntenatalRiskAssessmentProcedureRequest() {
            return antenatalRiskAssessmentProcedureRequest;
        }

        public Boolean getConsanguinity() {
            return consanguinity;
        }

        public String getFamilyHistory() {
            return familyHistory;
        }

        public Boolean getFirstTrimesterUltrasoundScanOfFetusProcedureRequest() {
            return firstTrimesterUltrasoundScanOfFetusProcedureRequest;
        }

        public Boolean getSecondTrimesterUltrasoundScanOfFetusProcedureRequest() {
            return secondTrimesterUltrasoundScanOfFetusProcedureRequest;
        }
    }

    public static class PrenatalRiskAssessment2 extends RevisionGroup {
        String comment;
        Boolean severalRiskFactors;

        public String getComment() {
            return comment;
        }

        public Boolean getSeveralRiskFactors() {
            return severalRiskFactors;
        }
    }

    /**
     * The double test and the first trimester scan are held as dates, and the Down's screening
     * status is a low/high value.
     */
    public static class PrenatalRiskAssessment3 extends RevisionGroup {
        OffsetDateTime doubleTest;
        CDALowHighValueSet downsScreeningStatus;
        OffsetDateTime firstTrimesterUltrasoundScanOfFetus;

        public OffsetDateTime getDoubleTest() {
            return doubleTest;
        }

        public CDALowHighValueSet getDownsScreeningStatus() {
            return downsScreeningStatus;
        }

        public OffsetDateTime getFirstTrimesterUltrasoundScanOfFetus() {
            return firstTrimesterUltrasoundScanOfFetus;
        }
    }

    public static class PrenatalRiskAssessment4 extends RevisionGroup {
        OffsetDateTime secondTrimesterUltrasoundScanOfFetus;

        public OffsetDateTime getSecondTrimesterUltrasoundScanOfFetus() {
            return secondTrimesterUltrasoundScanOfFetus;
        }
    }

    /**
     * The result is free text kept next to its date; the field names keep the spelling Biopsi.
     */
    public static class PrenatalRiskAssessment5 extends RevisionGroup {
        OffsetDateTime placentalBiopsiDate;
        String placentalBiopsiResult;

        public OffsetDateTime getPlacentalBiopsiDate() {
            return placentalBiopsiDate;
        }

        public String getPlacentalBiopsiResult() {
            return placentalBiopsiResult;
        }
    }

    public static class PrenatalRiskAssessment6 extends RevisionGroup {
        OffsetDateTime antenatalAmniocentesisDate;
        String antenatalAmniocentesisResult;

        public OffsetDateTime getAntenatalAmniocentesisDate() {
            return antenatalAmniocentesisDate;
        }

        public String getAntenatalAmniocentesisResult() {
            return antenatalAmniocentesisResult;
        }
    }

    /**
     * A wrapper so the list of abortions shares the section's revision data; each entry is a
     * PreviousAbortion, which is not itself a revision group.
     */
    public static class PreviousAbortionSection extends RevisionGroup {
        final List<PreviousAbortion> previousAbortions = new ArrayList<>();

        /**
         * Returns the live list; an empty list with a non-null section means the section was
         * present but listed no abortions.
         */
        public List<PreviousAbortion> getPreviousAbortions() {
            return previousAbortions;
        }
    }

    public static class PreviousBirthsSection extends RevisionGroup {
        final List<PreviousBirth> previousBirths = new ArrayList<>();

        public List<PreviousBirth> getPreviousBirths() {
            return previousBirths;
        }
    }

    public static class RhesusTypeScreening extends RevisionGroup {
        CDARhesusDValueSet screeningResult;

        public CDARhesusDValueSet getScreeningResult() {
            return screeningResult;
        }
    }

    /**
     * This shape names its date field date, whereas AntenatalScreening and YesNoScreening call
     * theirs screeningDate.
     */
    public static class ValueAndUnitScreening extends RevisionGroup {
        OffsetDateTime date;
        ValueAndUnit screeningResult;

        public OffsetDateTime getDate() {
            return date;
        }

        public ValueAndUnit getScreeningResult() {
            return screeningResult;
        }
    }

    /**
     * Shared by the mother's blood type taken and the MRSA sections; the result is a yes/no value,
     * not a Boolean.
     */
    public static class YesNoScreening extends RevisionGroup {
        OffsetDateTime screeningDate;
        CDAYesNoValueSet screeningResult;

        public OffsetDateTime getScreeningDate() {
            return screeningDate;
        }

        public CDAYesNoValueSet getScreeningResult() {
            return screeningResult;
        }
    }

    /**
     * The class and its free-text field share the name allergies. The child's allergic disposition
     * is a separate coded strength value.
     */
    public static class Allergies extends RevisionGroup {
        String allergies;
        CDAAllergicDispositionStrengthValueSet childAllergyDisposition;

        public String getAllergies() {
            return allergies;
        }

        public CDAAllergicDispositionStrengthValueSet getChildAllergyDisposition() {
            return childAllergyDisposition;
        }
    }

    /**
     * The diseases are the observations whose boolean value is true, by their template id.
     */
    public static class ChronicDiseases extends RevisionGroup {
        final List<CDAObservationTemplateID> diseases = new ArrayList<>();
        /**
         * Free text next to the coded list, so a disease without a template id can still be
         * recorded.
         */
        String other;

        public List<CDAObservationTemplateID> getDiseases() {
            return diseases;
        }

        public String getOther() {
            return other;
        }
    }

    public static class DietAndExercise extends RevisionGroup {
        String remarks;

        public String getRemarks() {
            return remarks;
        }
    }

    /**
     * The coded treatment and the free-text comment may each be present without the other.
     */
    public static class FertilityTreatment extends RevisionGroup {
        CDAFertilityTreatmentValueSet treatment;
        String comment;

        public CDAFertilityTreatmentValueSet getTreatment() {
            return treatment;
        }

        public String getComment() {
            return comment;
        }
    }

    /**
     * The ward, with the health nurse as its person and her phone as its telecom.
     */
    public static class Healthcare extends RevisionGroup {
        GMData.Performer ward;

        public GMData.Performer getWard() {
            return ward;
        }
    }

    /**
     * UNKNOWN when the status observation carries no value.
     */
    public static class MMRVaccinationStatus extends RevisionGroup {
        CDAVaccinationValueSet status;

        public CDAVaccinationValueSet getStatus() {
            return status;
        }
    }

    /**
     * Two free-text fields, one for medicine and one for herbal remedies and health food, with no
     * coded values.
     */
    public static class Medicine extends RevisionGroup {
        String medicine;
        String herbalRemediesAndHealthFood;

        public String getMedicine() {
            return medicine;
        }

        public String getHerbalRemediesAndHealthFood() {
            return herbalRemediesAndHealthFood;
        }
    }

    /**
     * The centre is a full Performer with name, organisation, address and telecoms. Teaching is a
     * Boolean, so null means not stated.
     */
    public static class MidwifeCenter extends RevisionGroup {
        GMData.Performer midwifeCenter;
        Boolean birthPreparationTeaching;
        CDAConsultationFormValueSet consultationForm;

        public GMData.Performer getMidwifeCenter() {
            return midwifeCenter;
        }

        public Boolean getBirthPreparationTeaching() {
            return birthPreparationTeaching;
        }

        public CDAConsultationFormValueSet getConsultationForm() {
            return consultationForm;
        }
    }

    /**
     * The wanted weekday counts from Monday (0) to Sunday (6).
     */
    public static class MidwifeConsultation extends RevisionGroup {
        /**
         * Boxed, so null means no weekday was wanted. Example: Wednesday is 2.
         */
        Integer wantedWeekday;
        String wantedLocation;
        String wantedMidwifeName;

        public Integer getWantedWeekday() {
            return wantedWeekday;
        }

        public String getWantedLocation() {
            return wantedLocation;
        }

        public String getWantedMidwifeName() {
            return wantedMidwifeName;
        }
    }

    public static class MultiplePregnancy extends RevisionGroup {
        /**
         * Kept as a string as read, so a caller needing a count must parse it.
         */
        String numberOfFoetuses;

        public String getNumberOfFoetuses() {
            return numberOfFoetuses;
        }
    }

    /**
     * Two flag-and-description pairs, one for before and one during pregnancy. A description can
     * be set whatever the flag holds.
     */
    public static class OtherDrugs extends RevisionGroup {
        Boolean usedBeforePregnancy;
        String beforePregnancyDescription;
        Boolean usedDuringPregnancy;
        String duringPregnancyDescription;

        public Boolean getUsedBeforePregnancy() {
            return usedBeforePregnancy;
        }

        public String getBeforePregnancyDescription() {
            return beforePregnancyDescription;
        }

        public Boolean getUsedDuringPregnancy() {
            return usedDuringPregnancy;
        }

        public String getDuringPregnancyDescription() {
            return duringPregnancyDescription;
        }
    }

    /**
     * A referral is true when its observation or procedure is present.
     */
    public static class OverallAssessment extends RevisionGroup {
        /**
         * Each referral flag has its own free-text reason. The assessment text, its coded level
         * and the examination date are independent of the referrals.
         */
        String assessment;
        CDAAssessmentLevelValueSet assessmentLevel;
        OffsetDateTime examinationDate;
        Boolean obstetricAssessmentReferral;
        String obstetricAssessmentReason;
        Boolean socialAndHealthAdministrationReferral;
        String socialAndHealthAdministrationReason;

        public String getAssessment() {
            return assessment;
        }

        public CDAAssessmentLevelValueSet getAssessmentLevel() {
            return assessmentLevel;
        }

        public OffsetDateTime getExaminationDate() {
            return examinationDate;
        }

        public Boolean getObstetricAssessmentReferral() {
            return obstetricAssessmentReferral;
        }

        public String getObstetricAssessmentReason() {
            return obstetricAssessmentReason;
        }

        public Boolean getSocialAndHealthAdministrationReferral() {
            return socialAndHealthAdministrationReferral;
        }

        public String getSocialAndHealthAdministrationReason() {
            return socialAndHealthAdministrationReason;
        }
    }

    public static class OwnDoctor extends RevisionGroup {
        GMData.Performer performer;

        public GMData.Performer getPerformer() {
            return performer;
        }
    }

    public static class PreviousTreatments extends RevisionGroup {
        String previousTreatments;

        public String getPreviousTreatments() {
            return previousTreatments;
        }
    }

    /**
     * Marital status and living status are separate coded values, and either may be null.
     */
    public static class SocialConditions extends RevisionGroup {
        CDAMaritalStatusValueSet maritalStatus;
        CDALivingStatusValueSet livingStatus;

        public CDAMaritalStatusValueSet getMaritalStatus() {
            return maritalStatus;
        }

        public CDALivingStatusValueSet getLivingStatus() {
            return livingStatus;
        }
    }

    /**
     * Which of the never, user and former-user observations is present tells the kind of user.
     */
    public static class TobaccoUseAndExposure extends RevisionGroup {
        /**
         * These four are primitive booleans that default to false, so false cannot tell an absent
         * observation from a recorded no, unlike the Boolean fields below. Nothing in this class
         * stops more than one user kind from being true.
         */
        boolean neverUsedTobacco;
        boolean tobaccoUser;
        boolean previousTobaccoUser;
        boolean stoppedBecauseOfPregnancy;
        Boolean smokeDuringPregnancy;
        Boolean referredToTobaccoCessation;
        Boolean exposedToEnvironmentalTobaccoSmoke;
        OffsetDateTime dateCeasedUsingTobacco;

        public boolean isNeverUsedTobacco() {
            return neverUsedTobacco;
        }

        public boolean isTobaccoUser() {
            return tobaccoUser;
        }

        public boolean isPreviousTobaccoUser() {
            return previousTobaccoUser;
        }

        public boolean isStoppedBecauseOfPregnancy() {
            return stoppedBecauseOfPregnancy;
        }

        public Boolean getSmokeDuringPregnancy() {
            return smokeDuringPregnancy;
        }

        public Boolean getReferredToTobaccoCessation() {
            return referredToTobaccoCessation;
        }

        public Boolean getExposedToEnvironmentalTobaccoSmoke() {
            return exposedToEnvironmentalTobaccoSmoke;
        }

        public OffsetDateTime getDateCeasedUsingTobacco() {
            return dateCeasedUsingTobacco;
        }
    }

    /**
     * A section of its own; its date field has the same name as one in ExpectedDateOfDelivery, and
     * the two are held and returned separately.
     */
    public static class Ultrasound extends RevisionGroup {
        OffsetDateTime estimatedDateOfDeliveryFromAntenatalUltrasoundScan;

        public OffsetDateTime getEstimatedDateOfDeliveryFromAntenatalUltrasoundScan() {
            return estimatedDateOfDeliveryFromAntenatalUltrasoundScan;
        }
    }

    public static class WantedBirthplace extends RevisionGroup {
        GMData.Location wantedBirthplace;
        Boolean homeBirth;

        public GMData.Location getWantedBirthplace() {
            return wantedBirthplace;
        }

        public Boolean getHomeBirth() {
            return homeBirth;
        }
    }

    /**
     * The impacts are the kinds of exposure, by the template id of their observation; the period
     * and description are shared by all of them.
     */
    public static class WorkEnvironmentImpact extends RevisionGroup {
        String occupation;
        /**
         * Kept as a string as read, with no numeric check.
         */
        String weeklyHours;
        String fatherOccupation;
        final List<CDAObservationTemplateID> impacts = new ArrayList<>();
        OffsetDateTime impactStartDate;
        OffsetDateTime impactEndDate;
        String impactDescription;
        Boolean referredToOccupationalMedicineClinic;
        /**
         * A Boolean for whether there is absence, with the kind held in absenceType. Either may be
         * set without the other.
         */
        Boolean absence;
        CDAAbsenceType absenceType;

        public String getOccupation() {
            return occupation;
        }

        public String getWeeklyHours() {
            return weeklyHours;
        }

        public String getFatherOccupation() {
            return fatherOccupation;
        }

        /**
         * Returns the live list of template ids. Since the start date, end date and description
         * are single fields, every entry here shares them.
         */
        public List<CDAObservationTemplateID> getImpacts() {
            return impacts;
        }

        public OffsetDateTime getImpactStartDate() {
            return impactStartDate;
        }

        public OffsetDateTime getImpactEndDate() {
            return impactEndDate;
        }

        public String getImpactDescription() {
            return impactDescription;
        }

        public Boolean getReferredToOccupationalMedicineClinic() {
            return referredToOccupationalMedicineClinic;
        }

        public Boolean getAbsence() {
            return absence;
        }

        public CDAAbsenceType getAbsenceType() {
            return absenceType;
        }
    }

    /**
     * Not a RevisionGroup, so it has no revision data of its own; it is reached only through the
     * enclosing PreviousBirthsSection list.
     */
    public static class PreviousBirth {
        Integer yearOfBirth;
        ValueAndUnit gestationLength;
        String pregnancySummary;
        String birthSummary;
        CDABirthSubjectiveExperiencesValueSet birthSubjectiveExperience;
        /**
         * The field name keeps the spelling puerperiet.
         */
        String puerperiet;
        /**
         * A Location, not a Performer, so only a name and an address are held for where the birth
         * took place.
         */
        GMData.Location birthPlace;
        /**
         * A list, so one previous birth can hold several children, each with its own weight,
         * outcome and sex.
         */
        final List<PreviousChild> children = new ArrayList<>();

        public Integer getYearOfBirth() {
            return yearOfBirth;
        }

        public ValueAndUnit getGestationLength() {
            return gestationLength;
        }

        public String getPregnancySummary() {
            return pregnancySummary;
        }

        public String getBirthSummary() {
            return birthSummary;
        }

        public CDABirthSubjectiveExperiencesValueSet getBirthSubjectiveExperience() {
            return birthSubjectiveExperience;
        }

        public String getPuerperiet() {
            return puerperiet;
        }

        public GMData.Location getBirthPlace() {
            return birthPlace;
        }

        public List<PreviousChild> getChildren() {
            return children;
        }
    }

    /**
     * Like PreviousBirth, this holds plain data without revision data; weight is a value and unit
     * pair as read.
     */
    public static class PreviousChild {
        ValueAndUnit birthWeight;
        String childHealthStatus;
        CDABirthOutcomesValueSet pregnancyOutcome;
        CDASexOfBabyValueSet sexOfBaby;

        public ValueAndUnit getBirthWeight() {
            return birthWeight;
        }

        public String getChildHealthStatus() {
            return childHealthStatus;
        }

        public CDABirthOutcomesValueSet getPregnancyOutcome() {
            return pregnancyOutcome;
        }

        public CDASexOfBabyValueSet getSexOfBaby() {
            return sexOfBaby;
        }
    }

    /**
     * Entries of PreviousAbortionSection. The year is boxed and null when not read, and the
     * gestation length is a value and unit pair as read.
     */
    public static class PreviousAbortion {
        Integer yearOfAbortion;
        CDAAbortionValueSet abortionCode;
        ValueAndUnit gestationLength;
        String abortionIndication;

        public Integer getYearOfAbortion() {
            return yearOfAbortion;
        }

        public CDAAbortionValueSet getAbortionCode() {
            return abortionCode;
        }

        public ValueAndUnit getGestationLength() {
            return gestationLength;
        }

        public String getAbortionIndication() {
            return abortionIndication;
        }
    }
}
