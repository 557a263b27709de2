package dk.lansabex.nsp.maternity;

import dk.lansabex.nsp.maternity.cdadefinitions.CDAAbortionValueSet;
import dk.lansabex.nsp.maternity.cdadefinitions.CDABirthOutcomesValueSet;
import dk.lansabex.nsp.maternity.cdadefinitions.CDABirthSubjectiveExperiencesValueSet;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAExpectedDeliveryDateConfidenceValueSet;
import dk.lansabex.nsp.maternity.cdadefinitions.CDALowHighValueSet;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAObservationTemplateID;
import dk.lansabex.nsp.maternity.cdadefinitions.CDARhesusAntibodyValueSet;
import dk.lansabex.nsp.maternity.cdadefinitions.CDARhesusDValueSet;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAScreeningInterpretationExtendedValueSet;
import dk.lansabex.nsp.maternity.cdadefinitions.CDASexOfBabyValueSet;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAYesNoValueSet;
import dk.lansabex.nsp.maternity.observationreader.CDAComponent;
import dk.lansabex.nsp.maternity.observationreader.CDADocument;
import dk.lansabex.nsp.maternity.observationreader.CDAEntry;
import dk.lansabex.nsp.maternity.observationreader.CDAObservation;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import org.hl7.v3.ANY;
import org.hl7.v3.AD;
import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.II;
import org.hl7.v3.IVLTS;
import org.hl7.v3.POCDMT000040AssignedEntity;
import org.hl7.v3.POCDMT000040Author;
import org.hl7.v3.POCDMT000040Component4;
import org.hl7.v3.POCDMT000040Entry;
import org.hl7.v3.POCDMT000040Informant12;
import org.hl7.v3.POCDMT000040Organizer;
import org.hl7.v3.POCDMT000040PatientRole;
import org.hl7.v3.PQ;
import org.hl7.v3.ST;

/**
 * Reads a maternity data card (GSR) into GSRData. Sections are found by their template id and
 * observations by theirs; every section keeps the author that wrote it.
 */
public class GSRParser extends CmrAndResumeBaseParser {
    private final ClinicalDocument document;
    private final CDADocument reader;

    public GSRParser(ClinicalDocument document) {
        this.document = document;
        this.reader = new CDADocument(document);
    }

    /**
     * The CPR number of the document's first record target, or null.
     */
    static String patientId(ClinicalDocument document) {
        if (document.getRecordTargets().isEmpty()) {
            return null;
        }
        POCDMT000040PatientRole role = document.getRecordTargets().get(0).getPatientRole();
        return role == null ? null : role.getIds().stream()
                .filter(ii -> "1.2.208.176.1.2".equals(ii.getRoot())).map(II::getExtension).findFirst().orElse(null);
    }

    public GSRData parseMaternityDataCard() {
        GSRData data = new GSRData();
        data.documentId = document.getId() != null ? document.getId().getExtension() : null;
        data.versionNumber = document.getVersionNumber() != null && document.getVersionNumber().getValue() != null
                ? document.getVersionNumber().getValue().intValue() : null;
        data.authorSor = document.getAuthors().isEmpty() ? null : GMParser.getAuthorSor(document.getAuthors().get(0));
        data.pregnancyCourseId = getEpisodeOfCareIdentifier(document.getDocumentationOves());

        data.language = section(CDAComponentTemplateID.DKMaternityDataCardLanguageSection, GSRData.Language::new, (s, g) -> {
            CDAObservation translator = obs(s, CDAObservationTemplateID.DKMaternityDataCardTranslatorObservation);
            g.translator = translator != null ? translator.getUniqueValueBoolean() : null;
            g.translatorLanguage = string(s, CDAObservationTemplateID.DKMaternityDataCardTranslatorLanguageObservation);
            g.nationality = string(s, CDAObservationTemplateID.DKMaternityDataCardNationalityObservation);
        });
        data.childPartner = section(CDAComponentTemplateID.DKMaternityDataCardChildPartnerSection, GSRData.ChildPartner::new, (s, g) -> {
            for (POCDMT000040Informant12 informant : s.getSection().getInformants()) {
                POCDMT000040AssignedEntity entity = informant.getAssignedEntity();
                if (entity == null) {
                    continue;
                }
                g.personalIdentification = entity.getIds().stream().map(II::getExtension).findFirst().orElse(null);
                if (entity.getAssignedPerson() != null && !entity.getAssignedPerson().getNames().isEmpty()) {
                    CDAUtils.CDAName name = CDAUtils.readName(entity.getAssignedPerson().getNames().get(0));
                    g.familyName = name.getFamilyName();
                    g.givenNames.addAll(name.getGivenNames());
                }
            }
        });
        data.bodyMeasures = section(CDAComponentTemplateID.DKMaternityDataCardBodyMeasuresSection, GSRData.BodyMeasures::new, (s, g) -> {
            g.bodyHeight = valueAndUnit(obs(s, CDAObservationTemplateID.DKMaternityDataCardBodyHeightObservation));
            g.bodyMassIndex = valueAndUnit(obs(s, CDAObservationTemplateID.DKMaternityDataCardBodyMassIndexObservation));
            g.prePregnancyBodyWeight = valueAndUnit(obs(s, CDAObservationTemplateID.DKMaternityDataCardPre_PregnancyBodyWeightObservation));
        });
        data.previousBirthSection = section(CDAComponentTemplateID.DKMaternityDataCardPreviousBirthsSection, GSRData.PreviousBirthsSection::new, (s, g) -> {
            for (POCDMT000040Entry entry : s.getSection().getEntries()) {
                if (entry.getOrganizer() != null) {
                    g.previousBirths.add(previousBirth(entry.getOrganizer()));
                }
            }
        });
        data.previousAbortionsSection = section(CDAComponentTemplateID.DKMaternityDataCardPreviousAbortionsSection, GSRData.PreviousAbortionSection::new, (s, g) -> {
            for (POCDMT000040Entry entry : s.getSection().getEntries()) {
                if (entry.getOrganizer() != null) {
                    CDAEntry e = new CDAEntry(entry);
                    GSRData.PreviousAbortion abortion = new GSRData.PreviousAbortion();
                    abortion.yearOfAbortion = year(entry.getOrganizer().getEffectiveTime());
                    abortion.abortionCode = code(e.getObservation(CDAObservationTemplateID.DKMaternityDataCardPreviousAbortionObservation), CDAAbortionValueSet::byCode);
                    abortion.gestationLength = valueAndUnit(e.getObservation(CDAObservationTemplateID.DKMaternityDataCardGestationLengthObservation));
                    abortion.abortionIndication = stringValue(e.getObservation(CDAObservationTemplateID.DKMaternityDataCardAbortionIndicationObservation));
                    g.previousAbortions.add(abortion);
                }
            }
        });
        data.expectedDateOfDelivery = section(CDAComponentTemplateID.DKMaternityDataCardExpectedDateOfDeliverySection, GSRData.ExpectedDateOfDelivery::new, (s, g) -> {
            g.lastPeriod = date(obs(s, CDAObservationTemplateID.DKMaternityDataCardLastPeriodObservation));
            CDAObservation cycle = obs(s, CDAObservationTemplateID.DKMaternityDataCardMenstrualCycleObservation);
            IVLTS interval = cycle != null && !cycle.getValues().isEmpty() ? (IVLTS) cycle.getValues().get(0) : null;
            g.menstrualCycleMin = interval != null && interval.getLow() != null ? interval.getLow().getValue() : null;
            g.menstrualCycleMax = interval != null && interval.getHigh() != null ? interval.getHigh().getValue() : null;
            CDAObservation term = obs(s, CDAObservationTemplateID.DKMaternityDataCardEstimatedDateOfDeliveryFromLastPeriodObservation);
            g.estimatedDateOfDeliveryFromLastPeriod = date(term);
            g.estimatedDateOfDeliveryFromLastPeriodInterpretation = term != null && term.getInterpretationCode() != null
                    ? CDAExpectedDeliveryDateConfidenceValueSet.byCode(term.getInterpretationCode()) : null;
            g.estimatedDeliveryDateRemarks = string(s, CDAObservationTemplateID.DKMaternityDataCardEstimatedDeliveryDateRemarksObservation);
            CDAComponent ultrasound = reader.getComponent(CDAComponentTemplateID.DKMaternityDataCardEstimatedDateOfDeliveryFromUltrasoundScanSection);
            CDAObservation scan = obs(ultrasound != null ? ultrasound : s, CDAObservationTemplateID.DKMaternityDataCardEstimatedDateOfDeliveryFromAntenatalUltrasoundScanObservation);
            g.estimatedDateOfDeliveryFromAntenatalUltrasoundScan = date(scan);
        });
        data.ultrasound = section(CDAComponentTemplateID.DKMaternityDataCardEstimatedDateOfDeliveryFromUltrasoundScanSection, GSRData.Ultrasound::new, null);
        data.fertilityTreatment = section(CDAComponentTemplateID.DKMaternityDataCardAssistedFertilizationSection, GSRData.FertilityTreatment::new, null);

        data.prenatalRiskAssessment1 = section(CDAComponentTemplateID.DKMaternityDataCardPrenatalRiskAssessment1Section, GSRData.PrenatalRiskAssessment1::new, (s, g) -> {
            g.familyHistory = string(s, CDAObservationTemplateID.DKMaternityDataCardFamilyHistoryObservation);
            CDAObservation consanguinity = obs(s, CDAObservationTemplateID.DKMaternityDataCardConsanguinityObservation);
            g.consanguinity = consanguinity != null ? !consanguinity.getValues().isEmpty() : null;
            g.firstTrimesterUltrasoundScanOfFetusProcedureRequest = obs(s, CDAObservationTemplateID.DKMaternityDataCardFirstTrimesterUltrasoundScanOfFetusProcedureRequest) != null;
            g.secondTrimesterUltrasoundScanOfFetusProcedureRequest = obs(s, CDAObservationTemplateID.DKMaternityDataCardSecondTrimesterUltrasoundScanOfFetusProcedureRequest) != null;
            g.antenatalRiskAssessmentProcedureRequest = obs(s, CDAObservationTemplateID.DKMaternityDataCardAntenatalRiskAssessmentProcedureRequest) != null;
        });
        data.prenatalRiskAssessment2 = section(CDAComponentTemplateID.DKMaternityDataCardPrenatalRiskAssessment2Section, GSRData.PrenatalRiskAssessment2::new, (s, g) -> {
            CDAObservation several = obs(s, CDAObservationTemplateID.DKMaternityCardSeveralRiskFactorsObservation);
            g.severalRiskFactors = several != null ? several.getUniqueValueBoolean() : null;
            g.comment = string(s, CDAObservationTemplateID.DKMaternityCardSeveralRiskFactorCommentObservation);
        });
        data.prenatalRiskAssessment3 = section(CDAComponentTemplateID.DKMaternityDataCardPrenatalRiskAssessment3Section, GSRData.PrenatalRiskAssessment3::new, (s, g) -> {
            g.doubleTest = date(obs(s, CDAObservationTemplateID.DKMaternityDataCardDoubleTestProcedure));
            g.firstTrimesterUltrasoundScanOfFetus = date(obs(s, CDAObservationTemplateID.DKMaternityDataCardFirstTrimesterUltrasoundScanOfFetusProcedure));
            g.downsScreeningStatus = code(obs(s, CDAObservationTemplateID.DKMaternityDataCardDownsScreeningStatusObservation), CDALowHighValueSet::byCode);
        });
        data.prenatalRiskAssessment4 = section(CDAComponentTemplateID.DKMaternityDataCardPrenatalRiskAssessment4Section, GSRData.PrenatalRiskAssessment4::new, (s, g) ->
                g.secondTrimesterUltrasoundScanOfFetus = date(obs(s, CDAObservationTemplateID.DKMaternityDataCardSecondTrimesterUltrasoundScanOfFetusProcedure)));
        data.prenatalRiskAssessment5 = section(CDAComponentTemplateID.DKMaternityDataCardPrenatalRiskAssessment5Section, GSRData.PrenatalRiskAssessment5::new, (s, g) -> {
            CDAObservation sample = obs(s, CDAObservationTemplateID.DKMaternityDataCardPlacentalBiopsiObservation);
            g.placentalBiopsiResult = stringValue(sample);
            g.placentalBiopsiDate = date(sample);
        });
        data.prenatalRiskAssessment6 = section(CDAComponentTemplateID.DKMaternityDataCardPrenatalRiskAssessment6Section, GSRData.PrenatalRiskAssessment6::new, (s, g) -> {
            CDAObservation sample = obs(s, CDAObservationTemplateID.DKMaternityDataCardAntenatalAmniocentesisObservation);
            g.antenatalAmniocentesisResult = stringValue(sample);
            g.antenatalAmniocentesisDate = date(sample);
        });
        data.antiD = section(CDAComponentTemplateID.DKMaternityDataCardAntiDSection, GSRData.AntiD::new, (s, g) -> {
            g.antiD = code(obs(s, CDAObservationTemplateID.DKMaternityDataCardAntiDObservation), CDAYesNoValueSet::byCode);
            g.antiDDate = date(obs(s, CDAObservationTemplateID.DKMaternityDataCardAntiDDateObservation));
        });
        data.workEnvironmentImpact = section(CDAComponentTemplateID.DKMaternityDataCardWorkEnvironmentImpactSection, GSRData.WorkEnvironmentImpact::new, null);
        data.allergies = section(CDAComponentTemplateID.DKMaternityDataCardAllergiesSection, GSRData.Allergies::new, null);

        CDAComponent screenings = reader.getComponent(CDAComponentTemplateID.DKMaternityDataCardScreeningSection);
        data.antenatalHepatitisBScreening = antenatal(screenings, CDAObservationTemplateID.DKMaternityDataCardAntenatalHepatitisBScreeningObservation);
        data.antenatalHIVScreening = antenatal(screenings, CDAObservationTemplateID.DKMaternityDataCardAntenatalHIVScreeningObservation);
        data.antenatalSyphilisScreening = antenatal(screenings, CDAObservationTemplateID.DKMaternityDataCardAntenatalSyphilisScreeningObservation);
        data.antenatalChlamydiaScreening = antenatal(screenings, CDAObservationTemplateID.DKMaternityDataCardChlamydiaScreeningObservation);
        data.antenatalGonorrheaScreening = antenatal(screenings, CDAObservationTemplateID.DKMaternityDataCardGonorrheaScreeningObservation);
        data.antenatalStreptococcusScreening = antenatal(screenings, CDAObservationTemplateID.DKMaternityDataCardStreptococcusGroupBScreeningObservation);
        data.antenatalHemoglobinopathyScreening = antenatal(screenings, CDAObservationTemplateID.DKMaternityDataCardHemoglobinopathyScreeningObservation);
        data.childRhesustypeAndAntibodyScreening = section(CDAComponentTemplateID.DKMaternityDataCardAntenatalRhDAntibodyScreeningFetusSection, GSRData.ChildRhesustypeAndAntibodyScreening::new, (s, g) -> {
            g.rhesusDType = code(obs(s, CDAObservationTemplateID.DKMaternityDataCardFetusRhesusTypeObservation), CDARhesusDValueSet::byCode);
            g.antibodies = code(obs(s, CDAObservationTemplateID.DKMaternityDataCardAntenatalRhDAntibodyScreeningFetusObservation), CDARhesusAntibodyValueSet::byCode);
        });
        data.diabetesScreeningWeek18_20 = valueScreening(CDAComponentTemplateID.DKMaternityDataCardDiabetesScreeningWeek18_20Section, CDAObservationTemplateID.DKMaternityDataCardDiabetesScreeningWeek18_20Observation);
        data.diabetesScreeningWeek28_30 = valueScreening(CDAComponentTemplateID.DKMaternityDataCardDiabetesScreeningWeek28_30Section, CDAObservationTemplateID.DKMaternityDataCardDiabetesScreeningWeek28_30Observation);
        data.diabetesScreeningGlycosuria = valueScreening(CDAComponentTemplateID.DKMaternityDataCardDiabetesScreeningGlycosuriaSection, CDAObservationTemplateID.DKMaternityDataCardDiabetesScreeningGlycosuriaObservation);
        data.vitaminDConsumption = valueScreening(CDAComponentTemplateID.DKMaternityDataCardVitaminDConsumptionSection, CDAObservationTemplateID.DKMaternityDataCardVitaminDConsumptionObservation);
        data.motherRhesustypeScreening = section(CDAComponentTemplateID.DKMaternityDataCardMotherRhesusTypeSection, GSRData.RhesusTypeScreening::new, (s, g) ->
                g.screeningResult = code(obs(s, CDAObservationTemplateID.DKMaternityDataCardMotherRhesustypeObservation), CDARhesusDValueSet::byCode));
        data.motherBloodtypeTakenScreening = yesNoScreening(CDAComponentTemplateID.DKMaternityDataCardMotherBloodtypeSection, CDAObservationTemplateID.DKMaternityDataCardMotherBloodtypeTakenObservation);
        data.MRSA = yesNoScreening(CDAComponentTemplateID.DKMaternityDataCardMRSAInoculationScreeningSection, CDAObservationTemplateID.DKMaternityDataCardMRSAInoculationScreeningObservation);
        data.antibodyScreeningMother = section(CDAComponentTemplateID.DKMaternityDataCardAntenatalRhDAntibodyScreeningMotherSection, GSRData.AntibodyScreening::new, (s, g) ->
                g.screeningResult = code(obs(s, CDAObservationTemplateID.DKMaternityDataCardAntenatalRhDAntibodyScreeningMotherObservation), CDARhesusAntibodyValueSet::byCode));

        data.medicine = section(CDAComponentTemplateID.DKMaternityDataCardMedicineSection, GSRData.Medicine::new, null);
        data.MMRVaccinationStatus = section(CDAComponentTemplateID.DKMaternityDataCardMMRVaccinationStatusSection, GSRData.MMRVaccinationStatus::new, null);
        data.tobaccoUseAndExposure = section(CDAComponentTemplateID.DKMaternityDataCardTobaccoUseAndExposureSection, GSRData.TobaccoUseAndExposure::new, null);
        data.alcoholDrinkingBehavior = section(CDAComponentTemplateID.DKMaternityDataCardAlcoholDrinkingBehaviorSection, GSRData.AlcoholDrinkingBehavior::new, (s, g) -> {
            g.weeklyAlcoholConsumptionBeforePregnancy = valueAndUnit(obs(s, CDAObservationTemplateID.DKMaternityDataCardWeeklyAlcoholConsumptionBeforePregnancyObservation));
            g.weeklyAlcoholConsumptionDuringPregnancy = valueAndUnit(obs(s, CDAObservationTemplateID.DKMaternityDataCardWeeklyAlcoholConsumptionDuringPregnancyObservation));
            g.occurrencesOfDrinkingEpisodesDuringPregnancy = string(s, CDAObservationTemplateID.DKMaternityDataCardOccurrencesOfDrinkingEpisodesDuringPregnancyObservation);
            String weeks = string(s, CDAObservationTemplateID.DKMaternityDataCardGestationWeeksWithDrinkingEpisodesDuringPregnancyObservation);
            if (weeks != null) {
                g.gestationWeeksWithDrinkingEpisodesDuringPregnancy.addAll(Arrays.asList(weeks.split(",")));
            }
            g.tweakPoints = string(s, CDAObservationTemplateID.DKMaternityDataCardTWEAKScoreObservation);
        });
        data.wantedBirthplace = section(CDAComponentTemplateID.DKMaternityDataCardDesiredBirthPlaceSection, GSRData.WantedBirthplace::new, null);
        data.plannedBirthplace = section(CDAComponentTemplateID.DKMaternityDataCardPrimaryPlannedBirthPlaceSection, GSRData.PlannedBirthplace::new, (s, g) ->
                g.performer = performer(obs(s, CDAObservationTemplateID.DKMaternityDataCardPrimaryPlannedBirthPlaceObservation)));
        data.changedBirthplace = section(CDAComponentTemplateID.DKMaternityDataCardRevisedPlannedBirthPlaceSection, GSRData.ChangedBirthplace::new, (s, g) ->
                g.performer = performer(obs(s, CDAObservationTemplateID.DKMaternityDataCardRevisedPlannedBirthPlaceObservation)));
        data.socialConditions = section(CDAComponentTemplateID.DKMaternityDataCardSocialConditionsSection, GSRData.SocialConditions::new, null);
        data.multiplePregnancy = section(CDAComponentTemplateID.DKMaternityDataCardMultiplePregnancySection, GSRData.MultiplePregnancy::new, null);
        data.midwifeCenter = section(CDAComponentTemplateID.DKMaternityDataCardMidwifeClinicSection, GSRData.MidwifeCenter::new, null);
        data.chronicDiseases = section(CDAComponentTemplateID.DKMaternityDataCardChronicDiseasesSection, GSRData.ChronicDiseases::new, null);
        data.midwifeConsultation = section(CDAComponentTemplateID.DKMaternityDataCardMidwifeConsultationSection, GSRData.MidwifeConsultation::new, null);
        data.previousTreatments = section(CDAComponentTemplateID.DKMaternityDataCardHistoryOfPreviousTherapySection, GSRData.PreviousTreatments::new, null);
        data.dietAndExercise = section(CDAComponentTemplateID.DKMaternityDataCardDietaryAndExerciseSection, GSRData.DietAndExercise::new, null);
        data.otherDrugs = section(CDAComponentTemplateID.DKMaternityDataCardSubstanceUseSection, GSRData.OtherDrugs::new, null);
        data.ownDoctor = section(CDAComponentTemplateID.DKMaternityDataCardGeneralPractitionerSection, GSRData.OwnDoctor::new, null);
        data.healthcare = section(CDAComponentTemplateID.DKMaternityDataCardPostpartumNurseSection, GSRData.Healthcare::new, null);
        data.overallAssessment = section(CDAComponentTemplateID.DKMaternityDataCardOverallAssessmentSection, GSRData.OverallAssessment::new, null);
        return data;
    }

    private interface Reader<T> {
        void read(CDAComponent section, T group);
    }

    /**
     * The revision group of a section, with the section's author; null when the document has no
     * such section.
     */
    private <T extends RevisionGroup> T section(CDAComponentTemplateID templateId, Supplier<T> create, Reader<T> read) {
        CDAComponent component = reader.getComponent(templateId);
        if (component == null) {
            return null;
        }
        T group = create.get();
        List<POCDMT000040Author> authors = component.getSection().getAuthors();
        group.author = authors.isEmpty() ? null : authors.get(0);
        if (read != null) {
            read.read(component, group);
        }
        return group;
    }

    private GSRData.ValueAndUnitScreening valueScreening(CDAComponentTemplateID section, CDAObservationTemplateID observation) {
        return section(section, GSRData.ValueAndUnitScreening::new, (s, g) -> {
            CDAObservation o = obs(s, observation);
            g.screeningResult = valueAndUnit(o);
            g.date = date(o);
        });
    }

    private GSRData.YesNoScreening yesNoScreening(CDAComponentTemplateID section, CDAObservationTemplateID observation) {
        return section(section, GSRData.YesNoScreening::new, (s, g) -> {
            CDAObservation o = obs(s, observation);
            g.screeningResult = code(o, CDAYesNoValueSet::byCode);
            g.screeningDate = date(o);
        });
    }

    /**
     * An infection screening is an entry of the screenings section with its own author; the
     * result is its interpretation code, or a declined code as value.
     */
    private GSRData.AntenatalScreening antenatal(CDAComponent screenings, CDAObservationTemplateID templateId) {
        CDAObservation o = screenings != null ? obs(screenings, templateId) : null;
        if (o == null || o.getObservation() == null) {
            return null;
        }
        GSRData.AntenatalScreening screening = new GSRData.AntenatalScreening();
        screening.author = o.getObservation().getAuthors().isEmpty() ? null : o.getObservation().getAuthors().get(0);
        screening.screeningDate = date(o);
        String result = o.getInterpretationCode() != null ? o.getInterpretationCode() : o.getStringValue();
        screening.screeningResult = result != null ? CDAScreeningInterpretationExtendedValueSet.byCode(result) : null;
        return screening;
    }

    private GSRData.PreviousBirth previousBirth(POCDMT000040Organizer organizer) {
        GSRData.PreviousBirth birth = new GSRData.PreviousBirth();
        birth.yearOfBirth = year(organizer.getEffectiveTime());
        for (POCDMT000040Component4 component : organizer.getComponents()) {
            if (component.getOrganizer() != null) {
                birth.children.add(previousChild(component.getOrganizer()));
                continue;
            }
            CDAObservation o = new CDAObservation(component.getObservation());
            if (o.matches(CDAObservationTemplateID.DKMaternityDataCardGestationLengthObservation)) {
                birth.gestationLength = valueAndUnit(o);
            } else if (o.matches(CDAObservationTemplateID.DKMaternityDataCardPregnancySummaryWeightObservation)) {
                birth.pregnancySummary = stringValue(o);
            } else if (o.matches(CDAObservationTemplateID.DKMaternityDataCardBirthSummaryObservation)) {
                birth.birthSummary = stringValue(o);
            } else if (o.matches(CDAObservationTemplateID.DKMaternityDataCardBirthSubjectiveExperienceObservation)) {
                birth.birthSubjectiveExperience = code(o, CDABirthSubjectiveExperiencesValueSet::byCode);
            } else if (o.matches(CDAObservationTemplateID.DKMaternityDataCardPuerperietObservation)) {
                birth.puerperiet = stringValue(o);
            } else if (o.matches(CDAObservationTemplateID.DKMaternityDataCardBirthPlaceObservation)) {
                String name = null;
                CDAUtils.CDAAddress address = null;
                for (ANY value : o.getValues()) {
                    if (value instanceof ST) {
                        name = CDAUtils.text(((ST) value).getContent());
                    } else if (value instanceof AD) {
                        address = CDAUtils.readAddress((AD) value);
                    }
                }
                birth.birthPlace = new GMData.Location(name, address);
            }
        }
        return birth;
    }

    private GSRData.PreviousChild previousChild(POCDMT000040Organizer organizer) {
        GSRData.PreviousChild child = new GSRData.PreviousChild();
        for (POCDMT000040Component4 component : organizer.getComponents()) {
            CDAObservation o = new CDAObservation(component.getObservation());
            if (o.matches(CDAObservationTemplateID.DKMaternityDataCardPregnancyOutcomeObservation)) {
                child.pregnancyOutcome = code(o, CDABirthOutcomesValueSet::byCode);
            } else if (o.matches(CDAObservationTemplateID.DKMaternityDataCardSexOfBabyObservation)) {
                child.sexOfBaby = code(o, CDASexOfBabyValueSet::byCode);
            } else if (o.matches(CDAObservationTemplateID.DKMaternityDataCardBirthWeightObservation)) {
                child.birthWeight = valueAndUnit(o);
            } else if (o.matches(CDAObservationTemplateID.DKMaternityDataCardChildHealthStatusObservation)) {
                child.childHealthStatus = stringValue(o);
            }
        }
        return child;
    }

    private static CDAObservation obs(CDAComponent section, CDAObservationTemplateID templateId) {
        CDAComponent component = section.getComponent(templateId);
        return component != null ? component.getObservation() : null;
    }

    private static String string(CDAComponent section, CDAObservationTemplateID templateId) {
        return stringValue(obs(section, templateId));
    }

    private static String stringValue(CDAObservation observation) {
        return observation != null ? observation.getStringValue() : null;
    }

    private static <T> T code(CDAObservation observation, Function<String, T> byCode) {
        String code = stringValue(observation);
        return code != null ? byCode.apply(code) : null;
    }

    private static GSRData.ValueAndUnit valueAndUnit(CDAObservation observation) {
        if (observation == null) {
            return null;
        }
        for (ANY value : observation.getValues()) {
            if (value instanceof PQ) {
                return new GSRData.ValueAndUnit(((PQ) value).getValue(), ((PQ) value).getUnit());
            }
        }
        return null;
    }

    /**
     * The date of an observation or procedure: its effective time, else a date value.
     */
    private static OffsetDateTime date(CDAObservation observation) {
        if (observation == null) {
            return null;
        }
        IVLTS time = observation.getEffectiveTime();
        if (time == null) {
            time = observation.getValues().stream().filter(v -> v instanceof IVLTS).map(v -> (IVLTS) v).findFirst().orElse(null);
        }
        if (time == null) {
            return null;
        }
        String value = time.getValue() != null ? time.getValue() : time.getLow() != null ? time.getLow().getValue() : null;
        return CDAUtils.readDate(value);
    }

    private static Integer year(IVLTS time) {
        return time != null && time.getValue() != null && time.getValue().length() >= 4
                ? Integer.valueOf(time.getValue().substring(0, 4)) : null;
    }

    private static GMData.Performer performer(CDAObservation observation) {
        return observation != null && observation.getObservation() != null && !observation.getObservation().getPerformers().isEmpty()
                ? GMParser.readPerformer(observation.getObservation().getPerformers().get(0)) : null;
    }
}
