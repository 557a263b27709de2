/*
 * Turns an HL7 CDA ClinicalDocument holding a maternity data card into a new GSRData object. The
 * constructor wraps the document in a CDADocument reader once, and parseMaternityDataCard reads
 * it. That method first copies a few header fields straight from the document. It then calls
 * section() for each part of the card: section() finds the section by its template id, creates the
 * group, attaches the section's first author and runs a Reader lambda. The lambdas pull values out
 * of observations through the shared static helpers obs, string, code, date, valueAndUnit and
 * qualifier. Screenings carry their own author and are built by antenatal() instead. Earlier
 * births are read from nested organizers through previousBirth() and previousChild().
 */
package dk.lansabex.nsp.maternity;

import dk.lansabex.nsp.maternity.cdadefinitions.CDAAbortionValueSet;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAAbsenceType;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAAllergicDispositionStrengthValueSet;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAAssessmentLevelValueSet;
import dk.lansabex.nsp.maternity.cdadefinitions.CDABirthOutcomesValueSet;
import dk.lansabex.nsp.maternity.cdadefinitions.CDABirthPlacesValueSet;
import dk.lansabex.nsp.maternity.cdadefinitions.CDABirthSubjectiveExperiencesValueSet;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;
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
import org.hl7.v3.CD;
import org.hl7.v3.CR;
import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.II;
import org.hl7.v3.IVLTS;
import org.hl7.v3.POCDMT000040AssignedEntity;
import org.hl7.v3.POCDMT000040Author;
import org.hl7.v3.POCDMT000040Component4;
import org.hl7.v3.POCDMT000040Entry;
import org.hl7.v3.POCDMT000040EntryRelationship;
import org.hl7.v3.POCDMT000040Informant12;
import org.hl7.v3.POCDMT000040Organizer;
import org.hl7.v3.POCDMT000040PatientRole;
import org.hl7.v3.PN;
import org.hl7.v3.PQ;
import org.hl7.v3.ST;

/**
 * Reads a maternity data card (GSR) into GSRData. Sections are found by their template id and
 * observations by theirs; every section keeps the author that wrote it.
 */
public class GSRParser extends CmrAndResumeBaseParser {
    /**
     * The order of this list is the order in which impacts are added to the group. It also decides
     * which exposure's period and description are kept, because each impact that is present
     * overwrites the values set by the one before it.
     */
    private static final List<CDAObservationTemplateID> WORK_ENVIRONMENT_IMPACTS = List.of(
            CDAObservationTemplateID.DKMaternityDataCardWorkEnvironmentChemicalImpactObservation,
            CDAObservationTemplateID.DKMaternityDataCardWorkEnvironmentErgonomicalImpactObservation,
            CDAObservationTemplateID.DKMaternityDataCardWorkEnvironmentBiologicalImpactObservation,
            CDAObservationTemplateID.DKMaternityDataCardWorkEnvironmentOtherImpactObservation);
    /**
     * Only the diseases whose observation has a unique boolean value of TRUE are added, in this
     * list's order; an observation that is false, empty or absent adds nothing.
     */
    private static final List<CDAObservationTemplateID> CHRONIC_DISEASES = List.of(
            CDAObservationTemplateID.DKMaternityDataCardChronicDiseaseOfCardiovascularSystemObservation,
            CDAObservationTemplateID.DKMaternityDataCardChronicDiseaseOfRespiratorySystemObservation,
            CDAObservationTemplateID.DKMaternityDataCardChronicDiseaseOfThyroidObservation,
            CDAObservationTemplateID.DKMaternityDataCardChronicDiabetesObservation,
            CDAObservationTemplateID.DKMaternityDataCardChronicEpilepsyObservation,
            CDAObservationTemplateID.DKMaternityDataCardMentalIllnessObservation,
            CDAObservationTemplateID.DKMaternityDataCardHerpesGenitaliaObservation,
            CDAObservationTemplateID.DKMaternityDataCardRecurrentCystitisObservation,
            CDAObservationTemplateID.DKMaternityDataCardHistoryOfCervicalConizationObservation,
            CDAObservationTemplateID.DKMaternityDataCardHistoryOfMRSAInfectionObservation,
            CDAObservationTemplateID.DKMaternityDataCardHistoryOfGBSInfectionObservation);
    // SNOMED CT codes the data card writes as values and qualifiers: the weekdays Monday to Sunday,
    // "wanted", "uses drugs", "smokes during pregnancy", "stopped because of pregnancy" and
    // "exposed to passive smoking".
    private static final List<String> WEEKDAYS = List.of("307145004", "307147007", "307148002", "307149005", "307150005", "307151009", "307146003");
    /**
     * Compared with the whole string value of the parent-craft classes observation, so only an
     * exact match gives true; any other value gives false, and a missing observation gives null.
     */
    private static final String WANTED = "410526009";
    /**
     * Looked for among the qualifiers of the substance-use observation's code, not its value.
     */
    private static final String USES_DRUGS = "361055000";
    /**
     * Compared with the tobacco user observation's string value; any other value means the user is
     * a smoker who does not smoke during pregnancy.
     */
    private static final String SMOKES_DURING_PREGNANCY = "100801000119107";
    /**
     * Looked for as a qualifier on any coded value of the previous-use observation.
     */
    private static final String STOPPED_BECAUSE_OF_PREGNANCY = "449369001";
    /**
     * Compared with the string value of the passive-smoke observation; a present observation with
     * another value gives false, not null.
     */
    private static final String EXPOSED_TO_PASSIVE_SMOKING = "43381005";

    /**
     * Kept for the header fields (id, version number, authors, documentationOf) that are read
     * straight from the document, not through the reader.
     */
    private final ClinicalDocument document;
    /**
     * Wraps the same document for template-id lookups of sections; it is built once and serves
     * every parse call.
     */
    private final CDADocument reader;

    /**
     * Stores references only; nothing is read or checked until parseMaternityDataCard runs.
     */
    public GSRParser(ClinicalDocument document) {
        this.document = document;
        this.reader = new CDADocument(document);
    }

    /**
     * The CPR number of the document's first record target, or null.
     */
    static String patientId(ClinicalDocument document) {
        // Returns null early so that get(0) below is never called on an empty list.
        if (document.getRecordTargets().isEmpty()) {
            return null;
        }
        // Only the first record target is looked at; any further targets are ignored.
        POCDMT000040PatientRole role = document.getRecordTargets().get(0).getPatientRole();
        // A null patient role gives null. Otherwise the value is the extension of the first id
        // whose root equals the literal, or null when no id matches. Calling equals on the literal
        // keeps an id with a null root from throwing.
        return role == null ? null : role.getIds().stream()
                .filter(ii -> "1.2.208.176.1.2".equals(ii.getRoot())).map(II::getExtension).findFirst().orElse(null);
    }

    /**
     * Each call builds a fresh GSRData. Sections are read one after another, and each is looked up
     * on its own. A section that is absent leaves its field null instead of giving an empty group.
     */
    public GSRData parseMaternityDataCard() {
        GSRData data = new GSRData();
        // Only the id's extension is kept; a document without an id gives null.
        data.documentId = document.getId() != null ? document.getId().getExtension() : null;
        // Null when either the version element or its value is missing; otherwise the value is
        // narrowed to int with intValue.
        data.versionNumber = document.getVersionNumber() != null && document.getVersionNumber().getValue() != null
                ? document.getVersionNumber().getValue().intValue() : null;
        // The document-level author SOR comes from the first author only, through GMParser; this
        // is separate from the per-section authors that section() attaches.
        data.authorSor = document.getAuthors().isEmpty() ? null : GMParser.getAuthorSor(document.getAuthors().get(0));
        // The pregnancy course id comes from the inherited helper, working on the document's
        // documentationOf list.
        data.pregnancyCourseId = getEpisodeOfCareIdentifier(document.getDocumentationOves());

        // Each string field is null when its observation is missing. The translator flag is null
        // when its observation is absent, and otherwise whatever the unique boolean value is.
        data.language = section(CDAComponentTemplateID.DKMaternityDataCardLanguageSection, GSRData.Language::new, (s, g) -> {
            CDAObservation translator = obs(s, CDAObservationTemplateID.DKMaternityDataCardTranslatorObservation);
            g.translator = translator != null ? translator.getUniqueValueBoolean() : null;
            g.translatorLanguage = string(s, CDAObservationTemplateID.DKMaternityDataCardTranslatorLanguageObservation);
            g.nationality = string(s, CDAObservationTemplateID.DKMaternityDataCardNationalityObservation);
            g.supplementaryInfo = string(s, CDAObservationTemplateID.DKMaternityDataCardSupplementaryInfoObservation);
        });
        data.childPartner = section(CDAComponentTemplateID.DKMaternityDataCardChildPartnerSection, GSRData.ChildPartner::new, (s, g) -> {
            // Every informant that has an assigned entity overwrites the id, and also the family
            // name when it has a name. Given names, however, are added on each pass. With several
            // informants, the id and family name therefore come from the last one, while the given
            // names pile up from all of them.
            for (POCDMT000040Informant12 informant : s.getSection().getInformants()) {
                POCDMT000040AssignedEntity entity = informant.getAssignedEntity();
                if (entity == null) {
                    continue;
                }
                // Takes the extension of the entity's first id whatever its root is, or null when
                // it has no ids.
                g.personalIdentification = entity.getIds().stream().map(II::getExtension).findFirst().orElse(null);
                if (entity.getAssignedPerson() != null && !entity.getAssignedPerson().getNames().isEmpty()) {
                    // Only the first name of the assigned person is read.
                    CDAUtils.CDAName name = CDAUtils.readName(entity.getAssignedPerson().getNames().get(0));
                    g.familyName = name.getFamilyName();
                    g.givenNames.addAll(name.getGivenNames());
                }
            }
        });
        // Each measure keeps the first PQ value and its unit; an observation that has no PQ value
        // gives null.
        data.bodyMeasures = section(CDAComponentTemplateID.DKMaternityDataCardBodyMeasuresSection, GSRData.BodyMeasures::new, (s, g) -> {
            g.bodyHeight = valueAndUnit(obs(s, CDAObservationTemplateID.DKMaternityDataCardBodyHeightObservation));
            g.bodyMassIndex = valueAndUnit(obs(s, CDAObservationTemplateID.DKMaternityDataCardBodyMassIndexObservation));
            g.prePregnancyBodyWeight = valueAndUnit(obs(s, CDAObservationTemplateID.DKMaternityDataCardPre_PregnancyBodyWeightObservation));
        });
        // Each entry that holds an organizer becomes one PreviousBirth, in entry order; entries
        // without an organizer are skipped.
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
                    // The entry is wrapped so that the abortion, gestation-length and indication
                    // observations inside its organizer can be found by template id.
                    CDAEntry e = new CDAEntry(entry);
                    GSRData.PreviousAbortion abortion = new GSRData.PreviousAbortion();
                    // The year comes from the first four characters of the organizer's effective
                    // time; see year().
                    abortion.yearOfAbortion = year(entry.getOrganizer().getEffectiveTime());
                    abortion.abortionCode = code(e.getObservation(CDAObservationTemplateID.DKMaternityDataCardPreviousAbortionObservation), CDAAbortionValueSet::byCode);
                    abortion.gestationLength = valueAndUnit(e.getObservation(CDAObservationTemplateID.DKMaternityDataCardGestationLengthObservation));
                    abortion.abortionIndication = stringValue(e.getObservation(CDAObservationTemplateID.DKMaternityDataCardAbortionIndicationObservation));
                    g.previousAbortions.add(abortion);
                }
            }
        });
        // The last period and both estimated delivery dates are read with date(), so each may come
        // from the effective time or from a date value.
        data.expectedDateOfDelivery = section(CDAComponentTemplateID.DKMaternityDataCardExpectedDateOfDeliverySection, GSRData.ExpectedDateOfDelivery::new, (s, g) -> {
            g.lastPeriod = date(obs(s, CDAObservationTemplateID.DKMaternityDataCardLastPeriodObservation));
            CDAObservation cycle = obs(s, CDAObservationTemplateID.DKMaternityDataCardMenstrualCycleObservation);
            // The first value of the cycle observation must be an IVLTS, or the cast throws. A
            // missing observation or an empty value list leaves both bounds null.
            IVLTS interval = cycle != null && !cycle.getValues().isEmpty() ? (IVLTS) cycle.getValues().get(0) : null;
            // The low and high bounds are stored as their raw values and are not parsed as dates;
            // each one is null on its own when that bound is missing.
            g.menstrualCycleMin = interval != null && interval.getLow() != null ? interval.getLow().getValue() : null;
            g.menstrualCycleMax = interval != null && interval.getHigh() != null ? interval.getHigh().getValue() : null;
            CDAObservation term = obs(s, CDAObservationTemplateID.DKMaternityDataCardEstimatedDateOfDeliveryFromLastPeriodObservation);
            g.estimatedDateOfDeliveryFromLastPeriod = date(term);
            // The confidence is mapped only when the delivery-date observation exists and has an
            // interpretation code; otherwise it is null.
            g.estimatedDateOfDeliveryFromLastPeriodInterpretation = term != null && term.getInterpretationCode() != null
                    ? CDAExpectedDeliveryDateConfidenceValueSet.byCode(term.getInterpretationCode()) : null;
            g.estimatedDeliveryDateRemarks = string(s, CDAObservationTemplateID.DKMaternityDataCardEstimatedDeliveryDateRemarksObservation);
            // The ultrasound date is looked for in the separate ultrasound section first. When the
            // document has no such section, this section s is searched instead.
            CDAComponent ultrasound = reader.getComponent(CDAComponentTemplateID.DKMaternityDataCardEstimatedDateOfDeliveryFromUltrasoundScanSection);
            // The ultrasound section and this one use the same observation template id, so the
            // fallback to s finds that observation only if it sits in this section.
            CDAObservation scan = obs(ultrasound != null ? ultrasound : s, CDAObservationTemplateID.DKMaternityDataCardEstimatedDateOfDeliveryFromAntenatalUltrasoundScanObservation);
            g.estimatedDateOfDeliveryFromAntenatalUltrasoundScan = date(scan);
        });
        // Reads the same ultrasound observation again, this time into its own group, which carries
        // the ultrasound section's author.
        data.ultrasound = section(CDAComponentTemplateID.DKMaternityDataCardEstimatedDateOfDeliveryFromUltrasoundScanSection, GSRData.Ultrasound::new, (s, g) ->
                g.estimatedDateOfDeliveryFromAntenatalUltrasoundScan = date(obs(s, CDAObservationTemplateID.DKMaternityDataCardEstimatedDateOfDeliveryFromAntenatalUltrasoundScanObservation)));
        data.fertilityTreatment = section(CDAComponentTemplateID.DKMaternityDataCardAssistedFertilizationSection, GSRData.FertilityTreatment::new, (s, g) -> {
            CDAObservation treatment = obs(s, CDAObservationTemplateID.DKMaternityDataCardAssistedFertilizationObservation);
            // A missing treatment observation is treated as an empty value list. ST values set the
            // comment and CD values set the treatment; a later value of the same kind overwrites
            // an earlier one.
            for (ANY value : treatment != null ? treatment.getValues() : List.<ANY>of()) {
                if (value instanceof ST) {
                    g.comment = CDAUtils.text(((ST) value).getContent());
                } else if (value instanceof CD) {
                    g.treatment = CDAFertilityTreatmentValueSet.byCode(((CD) value).getCode());
                }
            }
        });

        data.prenatalRiskAssessment1 = section(CDAComponentTemplateID.DKMaternityDataCardPrenatalRiskAssessment1Section, GSRData.PrenatalRiskAssessment1::new, (s, g) -> {
            g.familyHistory = string(s, CDAObservationTemplateID.DKMaternityDataCardFamilyHistoryObservation);
            CDAObservation consanguinity = obs(s, CDAObservationTemplateID.DKMaternityDataCardConsanguinityObservation);
            // Null when the observation is absent, true when it has at least one value, and false
            // when it is present with no values.
            g.consanguinity = consanguinity != null ? !consanguinity.getValues().isEmpty() : null;
            // The three procedure requests are set from presence alone: true when the observation
            // exists and false otherwise, never null.
            g.firstTrimesterUltrasoundScanOfFetusProcedureRequest = obs(s, CDAObservationTemplateID.DKMaternityDataCardFirstTrimesterUltrasoundScanOfFetusProcedureRequest) != null;
            g.secondTrimesterUltrasoundScanOfFetusProcedureRequest = obs(s, CDAObservationTemplateID.DKMaternityDataCardSecondTrimesterUltrasoundScanOfFetusProcedureRequest) != null;
            g.antenatalRiskAssessmentProcedureRequest = obs(s, CDAObservationTemplateID.DKMaternityDataCardAntenatalRiskAssessmentProcedureRequest) != null;
        });
        data.prenatalRiskAssessment2 = section(CDAComponentTemplateID.DKMaternityDataCardPrenatalRiskAssessment2Section, GSRData.PrenatalRiskAssessment2::new, (s, g) -> {
            CDAObservation several = obs(s, CDAObservationTemplateID.DKMaternityCardSeveralRiskFactorsObservation);
            // Null when the observation is missing; otherwise the observation's unique boolean
            // value.
            g.severalRiskFactors = several != null ? several.getUniqueValueBoolean() : null;
            g.comment = string(s, CDAObservationTemplateID.DKMaternityCardSeveralRiskFactorCommentObservation);
        });
        data.prenatalRiskAssessment3 = section(CDAComponentTemplateID.DKMaternityDataCardPrenatalRiskAssessment3Section, GSRData.PrenatalRiskAssessment3::new, (s, g) -> {
            g.doubleTest = date(obs(s, CDAObservationTemplateID.DKMaternityDataCardDoubleTestProcedure));
            g.firstTrimesterUltrasoundScanOfFetus = date(obs(s, CDAObservationTemplateID.DKMaternityDataCardFirstTrimesterUltrasoundScanOfFetusProcedure));
            // The Down's screening status is its observation's string value mapped through the
            // low/high value set.
            g.downsScreeningStatus = code(obs(s, CDAObservationTemplateID.DKMaternityDataCardDownsScreeningStatusObservation), CDALowHighValueSet::byCode);
        });
        data.prenatalRiskAssessment4 = section(CDAComponentTemplateID.DKMaternityDataCardPrenatalRiskAssessment4Section, GSRData.PrenatalRiskAssessment4::new, (s, g) ->
                g.secondTrimesterUltrasoundScanOfFetus = date(obs(s, CDAObservationTemplateID.DKMaternityDataCardSecondTrimesterUltrasoundScanOfFetusProcedure)));
        data.prenatalRiskAssessment5 = section(CDAComponentTemplateID.DKMaternityDataCardPrenatalRiskAssessment5Section, GSRData.PrenatalRiskAssessment5::new, (s, g) -> {
            // The result text and the date are both taken from the single biopsy observation.
            CDAObservation sample = obs(s, CDAObservationTemplateID.DKMaternityDataCardPlacentalBiopsiObservation);
            g.placentalBiopsiResult = stringValue(sample);
            g.placentalBiopsiDate = date(sample);
        });
        data.prenatalRiskAssessment6 = section(CDAComponentTemplateID.DKMaternityDataCardPrenatalRiskAssessment6Section, GSRData.PrenatalRiskAssessment6::new, (s, g) -> {
            // As in the biopsy section, the result and the date share one amniocentesis
            // observation.
            CDAObservation sample = obs(s, CDAObservationTemplateID.DKMaternityDataCardAntenatalAmniocentesisObservation);
            g.antenatalAmniocentesisResult = stringValue(sample);
            g.antenatalAmniocentesisDate = date(sample);
        });
        data.antiD = section(CDAComponentTemplateID.DKMaternityDataCardAntiDSection, GSRData.AntiD::new, (s, g) -> {
            // The yes/no answer and the date come from two separate observations, so either one
            // can be null without the other.
            g.antiD = code(obs(s, CDAObservationTemplateID.DKMaternityDataCardAntiDObservation), CDAYesNoValueSet::byCode);
            g.antiDDate = date(obs(s, CDAObservationTemplateID.DKMaternityDataCardAntiDDateObservation));
        });
        data.workEnvironmentImpact = section(CDAComponentTemplateID.DKMaternityDataCardWorkEnvironmentImpactSection, GSRData.WorkEnvironmentImpact::new, (s, g) -> {
            g.occupation = string(s, CDAObservationTemplateID.DKMaternityDataCardTypeOfJobMotherObservation);
            g.weeklyHours = string(s, CDAObservationTemplateID.DKMaternityDataCardNumberOfHoursWorkedPerWeekObservation);
            g.fatherOccupation = string(s, CDAObservationTemplateID.DKMaternityDataCardTypeOfJobPartnerObservation);
            // One observation per kind of exposure, each carrying the same period and description.
            for (CDAObservationTemplateID impact : WORK_ENVIRONMENT_IMPACTS) {
                CDAObservation o = obs(s, impact);
                if (o == null) {
                    continue;
                }
                g.impacts.add(impact);
                // A present impact without an effective time keeps the dates set by an earlier
                // impact. An impact with a period overwrites both dates, setting a bound to null
                // when that bound is missing.
                IVLTS period = o.getEffectiveTime();
                if (period != null) {
                    // The start and end are parsed with CDAUtils.readDate from the interval's low
                    // and high values.
                    g.impactStartDate = period.getLow() != null ? CDAUtils.readDate(period.getLow().getValue()) : null;
                    g.impactEndDate = period.getHigh() != null ? CDAUtils.readDate(period.getHigh().getValue()) : null;
                }
                // Overwritten by every present impact, even with null, so the description always
                // comes from the last impact found.
                g.impactDescription = stringValue(o);
            }
            // True from presence alone; a missing referral gives false, never null.
            g.referredToOccupationalMedicineClinic = obs(s, CDAObservationTemplateID.DKMaternityDataCardOccupationalHealthDepartmentReferral) != null;
            CDAObservation absence = obs(s, CDAObservationTemplateID.DKMaternityDataCardAntenatalSickLeaveObservation);
            // When there is no sick-leave observation, absence and absenceType are left
            // unassigned.
            if (absence != null) {
                g.absence = absence.getUniqueValueBoolean();
                // The absence type is read from the qualifiers of the observation's code, not from
                // its values.
                g.absenceType = qualifier(absence.getCode(), CDAAbsenceType::byCode);
            }
        });
        data.allergies = section(CDAComponentTemplateID.DKMaternityDataCardAllergiesSection, GSRData.Allergies::new, (s, g) -> {
            g.allergies = string(s, CDAObservationTemplateID.DKMaternityDataCardAllergicDisordersObservation);
            CDAObservation disposition = obs(s, CDAObservationTemplateID.DKMaternityDataCardAllergicDispositionObservation);
            // The strength is the first qualifier that the value set knows, taken from any coded
            // value of the disposition observation.
            g.childAllergyDisposition = disposition != null ? valueQualifier(disposition, CDAAllergicDispositionStrengthValueSet::byCode) : null;
        });

        // The screenings section is fetched once here and shared by the seven calls below;
        // antenatal() copes with it being null.
        CDAComponent screenings = reader.getComponent(CDAComponentTemplateID.DKMaternityDataCardScreeningSection);
        // Each screening is null when the section is missing or holds no observation for that
        // template id.
        data.antenatalHepatitisBScreening = antenatal(screenings, CDAObservationTemplateID.DKMaternityDataCardAntenatalHepatitisBScreeningObservation);
        data.antenatalHIVScreening = antenatal(screenings, CDAObservationTemplateID.DKMaternityDataCardAntenatalHIVScreeningObservation);
        data.antenatalSyphilisScreening = antenatal(screenings, CDAObservationTemplateID.DKMaternityDataCardAntenatalSyphilisScreeningObservation);
        data.antenatalChlamydiaScreening = antenatal(screenings, CDAObservationTemplateID.DKMaternityDataCardChlamydiaScreeningObservation);
        data.antenatalGonorrheaScreening = antenatal(screenings, CDAObservationTemplateID.DKMaternityDataCardGonorrheaScreeningObservation);
        data.antenatalStreptococcusScreening = antenatal(screenings, CDAObservationTemplateID.DKMaternityDataCardStreptococcusGroupBScreeningObservation);
        data.antenatalHemoglobinopathyScreening = antenatal(screenings, CDAObservationTemplateID.DKMaternityDataCardHemoglobinopathyScreeningObservation);
        // The rhesus type and the antibody result are two separate observations, each mapped
        // through its own value set.
        data.childRhesustypeAndAntibodyScreening = section(CDAComponentTemplateID.DKMaternityDataCardAntenatalRhDAntibodyScreeningFetusSection, GSRData.ChildRhesustypeAndAntibodyScreening::new, (s, g) -> {
            g.rhesusDType = code(obs(s, CDAObservationTemplateID.DKMaternityDataCardFetusRhesusTypeObservation), CDARhesusDValueSet::byCode);
            g.antibodies = code(obs(s, CDAObservationTemplateID.DKMaternityDataCardAntenatalRhDAntibodyScreeningFetusObservation), CDARhesusAntibodyValueSet::byCode);
        });
        // Each call builds its own section group holding the first PQ value with its unit and the
        // observation's date.
        data.diabetesScreeningWeek18_20 = valueScreening(CDAComponentTemplateID.DKMaternityDataCardDiabetesScreeningWeek18_20Section, CDAObservationTemplateID.DKMaternityDataCardDiabetesScreeningWeek18_20Observation);
        data.diabetesScreeningWeek28_30 = valueScreening(CDAComponentTemplateID.DKMaternityDataCardDiabetesScreeningWeek28_30Section, CDAObservationTemplateID.DKMaternityDataCardDiabetesScreeningWeek28_30Observation);
        data.diabetesScreeningGlycosuria = valueScreening(CDAComponentTemplateID.DKMaternityDataCardDiabetesScreeningGlycosuriaSection, CDAObservationTemplateID.DKMaternityDataCardDiabetesScreeningGlycosuriaObservation);
        data.vitaminDConsumption = valueScreening(CDAComponentTemplateID.DKMaternityDataCardVitaminDConsumptionSection, CDAObservationTemplateID.DKMaternityDataCardVitaminDConsumptionObservation);
        data.motherRhesustypeScreening = section(CDAComponentTemplateID.DKMaternityDataCardMotherRhesusTypeSection, GSRData.RhesusTypeScreening::new, (s, g) ->
                g.screeningResult = code(obs(s, CDAObservationTemplateID.DKMaternityDataCardMotherRhesustypeObservation), CDARhesusDValueSet::byCode));
        // These groups map the observation's string value through the yes/no value set and add its
        // date.
        data.motherBloodtypeTakenScreening = yesNoScreening(CDAComponentTemplateID.DKMaternityDataCardMotherBloodtypeSection, CDAObservationTemplateID.DKMaternityDataCardMotherBloodtypeTakenObservation);
        data.MRSA = yesNoScreening(CDAComponentTemplateID.DKMaternityDataCardMRSAInoculationScreeningSection, CDAObservationTemplateID.DKMaternityDataCardMRSAInoculationScreeningObservation);
        data.antibodyScreeningMother = section(CDAComponentTemplateID.DKMaternityDataCardAntenatalRhDAntibodyScreeningMotherSection, GSRData.AntibodyScreening::new, (s, g) ->
                g.screeningResult = code(obs(s, CDAObservationTemplateID.DKMaternityDataCardAntenatalRhDAntibodyScreeningMotherObservation), CDARhesusAntibodyValueSet::byCode));

        data.medicine = section(CDAComponentTemplateID.DKMaternityDataCardMedicineSection, GSRData.Medicine::new, (s, g) -> {
            g.medicine = string(s, CDAObservationTemplateID.DKMaternityDataCardDrugObservation);
            g.herbalRemediesAndHealthFood = string(s, CDAObservationTemplateID.DKMaternityDataCardNaturpathicMedicineObservation);
        });
        // A missing observation leaves status unassigned.
        data.MMRVaccinationStatus = section(CDAComponentTemplateID.DKMaternityDataCardMMRVaccinationStatusSection, GSRData.MMRVaccinationStatus::new, (s, g) -> {
            CDAObservation status = obs(s, CDAObservationTemplateID.DKMaternityDataCardMMRVaccinationStatusObservation);
            if (status != null) {
                // A present observation with no values counts as UNKNOWN, whereas one with values
                // is mapped from its string value.
                g.status = status.getValues().isEmpty() ? CDAVaccinationValueSet.UNKNOWN : code(status, CDAVaccinationValueSet::byCode);
            }
        });
        data.tobaccoUseAndExposure = section(CDAComponentTemplateID.DKMaternityDataCardTobaccoUseAndExposureSection, GSRData.TobaccoUseAndExposure::new, (s, g) -> {
            CDAObservation user = obs(s, CDAObservationTemplateID.DKMaternityDataCardTobaccoUserObservation);
            CDAObservation former = obs(s, CDAObservationTemplateID.DKMaternityDataCardPreviousUseOfTobaccoObservation);
            // Every flag in this group except smokeDuringPregnancy and
            // exposedToEnvironmentalTobaccoSmoke is set to true or false by presence alone, never
            // to null.
            g.tobaccoUser = user != null;
            g.neverUsedTobacco = obs(s, CDAObservationTemplateID.DKMaternityDataCardNeverUsedTobaccoObservation) != null;
            g.previousTobaccoUser = former != null;
            // True only when some coded value of the previous-use observation carries the
            // stopped-because-of-pregnancy qualifier.
            g.stoppedBecauseOfPregnancy = former != null && former.getValues().stream().anyMatch(v -> v instanceof CD && hasQualifier((CD) v, STOPPED_BECAUSE_OF_PREGNANCY));
            // Without a tobacco user observation, smokeDuringPregnancy and
            // referredToTobaccoCessation are not assigned at all.
            if (user != null) {
                // A user smokes during pregnancy or is a smoker; a cessation referral only goes with a user.
                g.smokeDuringPregnancy = SMOKES_DURING_PREGNANCY.equals(stringValue(user));
                g.referredToTobaccoCessation = obs(s, CDAObservationTemplateID.DKMaternityDataCardTobaccoCessationReferralProcedure) != null;
            }
            CDAObservation passive = obs(s, CDAObservationTemplateID.DKMaternityDataCardExposureToEnvironmentalTobaccoSmokeObservation);
            // Three states: null when there is no observation, true on an exact code match, and
            // false for any other value.
            g.exposedToEnvironmentalTobaccoSmoke = passive != null ? EXPOSED_TO_PASSIVE_SMOKING.equals(stringValue(passive)) : null;
            // The cessation date is read with date(), so an effective time wins over a date value.
            g.dateCeasedUsingTobacco = date(obs(s, CDAObservationTemplateID.DKMaternityDataCardDateCeasedUsingTobaccoObservation));
        });
        data.alcoholDrinkingBehavior = section(CDAComponentTemplateID.DKMaternityDataCardAlcoholDrinkingBehaviorSection, GSRData.AlcoholDrinkingBehavior::new, (s, g) -> {
            // Weekly consumption before and during pregnancy each keep the first PQ value with its
            // unit.
            g.weeklyAlcoholConsumptionBeforePregnancy = valueAndUnit(obs(s, CDAObservationTemplateID.DKMaternityDataCardWeeklyAlcoholConsumptionBeforePregnancyObservation));
            g.weeklyAlcoholConsumptionDuringPregnancy = valueAndUnit(obs(s, CDAObservationTemplateID.DKMaternityDataCardWeeklyAlcoholConsumptionDuringPregnancyObservation));
            g.occurrencesOfDrinkingEpisodesDuringPregnancy = string(s, CDAObservationTemplateID.DKMaternityDataCardOccurrencesOfDrinkingEpisodesDuringPregnancyObservation);
            String weeks = string(s, CDAObservationTemplateID.DKMaternityDataCardGestationWeeksWithDrinkingEpisodesDuringPregnancyObservation);
            if (weeks != null) {
                // Splits on commas without trimming. For example "12,14" gives ["12", "14"], but
                // "12, 14" gives "12" and " 14". An empty string adds one empty element.
                g.gestationWeeksWithDrinkingEpisodesDuringPregnancy.addAll(Arrays.asList(weeks.split(",")));
            }
            g.tweakPoints = string(s, CDAObservationTemplateID.DKMaternityDataCardTWEAKScoreObservation);
        });
        data.wantedBirthplace = section(CDAComponentTemplateID.DKMaternityDataCardDesiredBirthPlaceSection, GSRData.WantedBirthplace::new, (s, g) -> {
            CDAObservation wanted = obs(s, CDAObservationTemplateID.DKMaternityDataCardDesiredBirthPlaceObservation);
            if (wanted != null) {
                // True when any coded value has the same code as the HomeBirth member of the value
                // set.
                g.homeBirth = wanted.getValues().stream().anyMatch(v -> v instanceof CD && CDABirthPlacesValueSet.HomeBirth.getCode().equals(((CD) v).getCode()));
                GMData.Location location = location(wanted);
                // Text and address values of the observation are kept only if at least one of them
                // is present; otherwise the location is stored as null.
                g.wantedBirthplace = location.getName() != null || location.getAddress() != null ? location : null;
            }
        });
        // The planned and revised birthplaces each take the first performer of their observation;
        // see performer().
        data.plannedBirthplace = section(CDAComponentTemplateID.DKMaternityDataCardPrimaryPlannedBirthPlaceSection, GSRData.PlannedBirthplace::new, (s, g) ->
                g.performer = performer(obs(s, CDAObservationTemplateID.DKMaternityDataCardPrimaryPlannedBirthPlaceObservation)));
        data.changedBirthplace = section(CDAComponentTemplateID.DKMaternityDataCardRevisedPlannedBirthPlaceSection, GSRData.ChangedBirthplace::new, (s, g) ->
                g.performer = performer(obs(s, CDAObservationTemplateID.DKMaternityDataCardRevisedPlannedBirthPlaceObservation)));
        data.socialConditions = section(CDAComponentTemplateID.DKMaternityDataCardSocialConditionsSection, GSRData.SocialConditions::new, (s, g) -> {
            // Marital and living status are each the string value of their observation, mapped
            // through its own value set.
            g.maritalStatus = code(obs(s, CDAObservationTemplateID.DKMaternityDataCardMaritalStatusObservation), CDAMaritalStatusValueSet::byCode);
            g.livingStatus = code(obs(s, CDAObservationTemplateID.DKMaternityDataCardLivingStatusObservation), CDALivingStatusValueSet::byCode);
        });
        data.multiplePregnancy = section(CDAComponentTemplateID.DKMaternityDataCardMultiplePregnancySection, GSRData.MultiplePregnancy::new, (s, g) ->
                g.numberOfFoetuses = string(s, CDAObservationTemplateID.DKMaternityDataCardNumberOfFetusesObservation));
        data.midwifeCenter = section(CDAComponentTemplateID.DKMaternityDataCardMidwifeClinicSection, GSRData.MidwifeCenter::new, (s, g) -> {
            // The assigned clinic is the first performer of its observation, not a value.
            g.midwifeCenter = performer(obs(s, CDAObservationTemplateID.DKMaternityDataCardAssignedMidwifeClinicObservation));
            CDAObservation teaching = obs(s, CDAObservationTemplateID.DKMaternityDataCardParentCraftClassesObservation);
            g.birthPreparationTeaching = teaching != null ? WANTED.equals(stringValue(teaching)) : null;
            // The consultation form is mapped from the string value of its observation.
            g.consultationForm = code(obs(s, CDAObservationTemplateID.DKMaternityDataCardConsultationFormObservation), CDAConsultationFormValueSet::byCode);
        });
        data.chronicDiseases = section(CDAComponentTemplateID.DKMaternityDataCardChronicDiseasesSection, GSRData.ChronicDiseases::new, (s, g) -> {
            for (CDAObservationTemplateID disease : CHRONIC_DISEASES) {
                CDAObservation o = obs(s, disease);
                // Boolean.TRUE.equals handles a null unique value, so a present but valueless
                // disease observation is simply not added.
                if (o != null && Boolean.TRUE.equals(o.getUniqueValueBoolean())) {
                    g.diseases.add(disease);
                }
            }
            g.other = string(s, CDAObservationTemplateID.DKMaternityDataCardOtherChronicDiseaseObservation);
        });
        data.midwifeConsultation = section(CDAComponentTemplateID.DKMaternityDataCardMidwifeConsultationSection, GSRData.MidwifeConsultation::new, (s, g) -> {
            CDAObservation wishes = obs(s, CDAObservationTemplateID.DKMaternityDataCardMidwifeConsultationWishesObservation);
            // Each value sets a field by its type: a person name gives the midwife's name, a
            // string gives the location, and a coded value gives the weekday. A later value of the
            // same type overwrites an earlier one.
            for (ANY value : wishes != null ? wishes.getValues() : List.<ANY>of()) {
                if (value instanceof PN) {
                    g.wantedMidwifeName = CDAUtils.text(((PN) value).getContent());
                } else if (value instanceof ST) {
                    g.wantedLocation = CDAUtils.text(((ST) value).getContent());
                } else if (value instanceof CD) {
                    // The lambda accepts only codes found in WEEKDAYS. The first qualifier that
                    // matches one is then turned into its position in that list.
                    String day = qualifier((CD) value, code -> WEEKDAYS.contains(code) ? code : null);
                    int index = WEEKDAYS.indexOf(day);
                    // Stored as an index into WEEKDAYS: the first code in the list gives 0 and the
                    // last gives 6.
                    g.wantedWeekday = index >= 0 ? index : null;
                }
            }
        });
        data.previousTreatments = section(CDAComponentTemplateID.DKMaternityDataCardHistoryOfPreviousTherapySection, GSRData.PreviousTreatments::new, (s, g) ->
                g.previousTreatments = string(s, CDAObservationTemplateID.DKMaternityDataCardHistoryOfPreviousTreatmentWithImpactOnPregnancyObservation));
        data.dietAndExercise = section(CDAComponentTemplateID.DKMaternityDataCardDietaryAndExerciseSection, GSRData.DietAndExercise::new, (s, g) ->
                g.remarks = string(s, CDAObservationTemplateID.DKMaternityDataCardDietaryAndExerciseObservation));
        // Both periods are read the same way: the usage flag comes from a qualifier on the
        // observation's code, and the description comes from its string value.
        data.otherDrugs = section(CDAComponentTemplateID.DKMaternityDataCardSubstanceUseSection, GSRData.OtherDrugs::new, (s, g) -> {
            CDAObservation before = obs(s, CDAObservationTemplateID.DKMaternityDataCardSubstanceUseBeforePregnancyObservation);
            // A missing before-pregnancy observation leaves usedBeforePregnancy and its
            // description unassigned.
            if (before != null) {
                g.usedBeforePregnancy = hasQualifier(before.getCode(), USES_DRUGS);
                g.beforePregnancyDescription = stringValue(before);
            }
            CDAObservation during = obs(s, CDAObservationTemplateID.DKMaternityDataCardSubstanceUseDuringPregnancyObservation);
            if (during != null) {
                g.usedDuringPregnancy = hasQualifier(during.getCode(), USES_DRUGS);
                g.duringPregnancyDescription = stringValue(during);
            }
        });
        // The general practitioner and the postpartum ward are both the first performer of their
        // observation.
        data.ownDoctor = section(CDAComponentTemplateID.DKMaternityDataCardGeneralPractitionerSection, GSRData.OwnDoctor::new, (s, g) ->
                g.performer = performer(obs(s, CDAObservationTemplateID.DKMaternityDataCardGeneralPractitionerObservation)));
        data.healthcare = section(CDAComponentTemplateID.DKMaternityDataCardPostpartumNurseSection, GSRData.Healthcare::new, (s, g) ->
                g.ward = performer(obs(s, CDAObservationTemplateID.DKMaternityDataCardPostpartumNurseObservation)));
        data.overallAssessment = section(CDAComponentTemplateID.DKMaternityDataCardOverallAssessmentSection, GSRData.OverallAssessment::new, (s, g) -> {
            g.assessment = string(s, CDAObservationTemplateID.DKMaternityDataCardOverallAssessmentObservation);
            CDAObservation care = obs(s, CDAObservationTemplateID.DKMaternityDataCardAntenatalCareAssessmentObservation);
            // The assessment level and the examination date come from the same care observation.
            g.assessmentLevel = code(care, CDAAssessmentLevelValueSet::byCode);
            g.examinationDate = date(care);
            // A referral is written only when it is needed, with its reason as an entry relationship.
            CDAObservation obstetric = obs(s, CDAObservationTemplateID.DKMaternityDataCardObstetricAssessmentReferral);
            g.obstetricAssessmentReferral = obstetric != null;
            // The obstetric referral is read as an observation and the social referral below as a
            // procedure. A referral held in the other form still sets its flag to true but gives a
            // null reason.
            g.obstetricAssessmentReason = obstetric != null && obstetric.getObservation() != null ? reason(obstetric.getObservation().getEntryRelationships()) : null;
            CDAObservation social = obs(s, CDAObservationTemplateID.DKMaternityDataCardSocialServicesPerinatalCareAssessmentReferral);
            g.socialAndHealthAdministrationReferral = social != null;
            g.socialAndHealthAdministrationReason = social != null && social.getProcedure() != null ? reason(social.getProcedure().getEntryRelationships()) : null;
        });
        return data;
    }

    /**
     * Fills a group that section() has already created, reading from the section component that
     * was found.
     */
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
        // Only the section's first author is kept; a section with no authors gives a null author.
        List<POCDMT000040Author> authors = component.getSection().getAuthors();
        group.author = authors.isEmpty() ? null : authors.get(0);
        // A null reader gives a group that holds only the author.
        if (read != null) {
            read.read(component, group);
        }
        return group;
    }

    /**
     * Builds a value-with-unit screening group: the first PQ value and the date, both taken from
     * the one observation.
     */
    private GSRData.ValueAndUnitScreening valueScreening(CDAComponentTemplateID section, CDAObservationTemplateID observation) {
        return section(section, GSRData.ValueAndUnitScreening::new, (s, g) -> {
            CDAObservation o = obs(s, observation);
            g.screeningResult = valueAndUnit(o);
            g.date = date(o);
        });
    }

    /**
     * Builds a yes/no screening group: the observation's string value mapped through the yes/no
     * set, plus its date.
     */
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
        // The underlying observation element is needed because the author is read from it. A
        // component with no observation element gives null, just as a missing one does.
        if (o == null || o.getObservation() == null) {
            return null;
        }
        GSRData.AntenatalScreening screening = new GSRData.AntenatalScreening();
        // Takes the observation's own first author rather than the screenings section's author.
        screening.author = o.getObservation().getAuthors().isEmpty() ? null : o.getObservation().getAuthors().get(0);
        screening.screeningDate = date(o);
        // The interpretation code wins whenever it is present; the string value is used only when
        // there is no interpretation code. A null result leaves screeningResult null.
        String result = o.getInterpretationCode() != null ? o.getInterpretationCode() : o.getStringValue();
        screening.screeningResult = result != null ? CDAScreeningInterpretationExtendedValueSet.byCode(result) : null;
        return screening;
    }

    /**
     * Nested organizers become children in component order. Other components are read as
     * observations, and those matching none of the template ids are ignored.
     */
    private GSRData.PreviousBirth previousBirth(POCDMT000040Organizer organizer) {
        GSRData.PreviousBirth birth = new GSRData.PreviousBirth();
        birth.yearOfBirth = year(organizer.getEffectiveTime());
        for (POCDMT000040Component4 component : organizer.getComponents()) {
            if (component.getOrganizer() != null) {
                birth.children.add(previousChild(component.getOrganizer()));
                // The continue is needed because an organizer component is not wrapped as an
                // observation below.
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
                birth.birthPlace = location(o);
            }
        }
        return birth;
    }

    /**
     * The name (text) and address values of an observation of a place.
     */
    private static GMData.Location location(CDAObservation o) {
        String name = null;
        CDAUtils.CDAAddress address = null;
        // The last ST value gives the name and the last AD value gives the address; values of
        // other types are skipped.
        for (ANY value : o.getValues()) {
            if (value instanceof ST) {
                name = CDAUtils.text(((ST) value).getContent());
            } else if (value instanceof AD) {
                address = CDAUtils.readAddress((AD) value);
            }
        }
        // Always returns a Location, even with a null name and address, so callers such as the
        // wanted-birthplace reader test its fields.
        return new GMData.Location(name, address);
    }

    /**
     * Every component is read as an observation and matched by template id; a component matching
     * none of them leaves the child's fields untouched.
     */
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
        // The observation is searched for by template id among the components below the given
        // section. The section must not be null, which is why antenatal() checks it first.
        CDAComponent component = section.getComponent(templateId);
        return component != null ? component.getObservation() : null;
    }

    private static String string(CDAComponent section, CDAObservationTemplateID templateId) {
        // Null when the observation is missing, as well as when it has no string value.
        return stringValue(obs(section, templateId));
    }

    private static String stringValue(CDAObservation observation) {
        return observation != null ? observation.getStringValue() : null;
    }

    private static <T> T code(CDAObservation observation, Function<String, T> byCode) {
        // The string value is used as the code key. byCode is called only when that value is
        // non-null.
        String code = stringValue(observation);
        return code != null ? byCode.apply(code) : null;
    }

    /**
     * The first qualifier of a code that byCode knows, or null.
     */
    private static <T> T qualifier(CD code, Function<String, T> byCode) {
        if (code == null) {
            return null;
        }
        for (CR qualifier : code.getQualifiers()) {
            // A qualifier without a value is skipped. The first qualifier that byCode maps to a
            // non-null result wins.
            T value = qualifier.getValue() != null ? byCode.apply(qualifier.getValue().getCode()) : null;
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private static boolean hasQualifier(CD code, String qualifierCode) {
        // The lambda returns the code on a match and null otherwise, so qualifier() yields
        // non-null only when some qualifier equals qualifierCode.
        return qualifier(code, c -> qualifierCode.equals(c) ? c : null) != null;
    }

    /**
     * The first qualifier of a coded value of the observation that byCode knows, or null.
     */
    private static <T> T valueQualifier(CDAObservation observation, Function<String, T> byCode) {
        // Coded values are checked in order; values that are not CD are skipped.
        for (ANY value : observation.getValues()) {
            T found = value instanceof CD ? qualifier((CD) value, byCode) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The text of the indication observation among a referral's entry relationships.
     */
    private static String reason(List<POCDMT000040EntryRelationship> relationships) {
        // Relationships without an observation are dropped. The string value of the first
        // relationship matching the indication template is returned, or null when none matches.
        return relationships.stream().map(POCDMT000040EntryRelationship::getObservation).filter(o -> o != null)
                .map(CDAObservation::new).filter(o -> o.matches(CDAObservationTemplateID.DKMaternityDataCardIndicationForProcedureObservation))
                .map(GSRParser::stringValue).findFirst().orElse(null);
    }

    /**
     * Returns the first PQ value with its unit, ignoring any other value types before or after it.
     */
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
        // The value list is used only when there is no effective time, and then only its first
        // IVLTS value.
        if (time == null) {
            time = observation.getValues().stream().filter(v -> v instanceof IVLTS).map(v -> (IVLTS) v).findFirst().orElse(null);
        }
        if (time == null) {
            return null;
        }
        // A single value is preferred; when the interval has only bounds, its low bound is used,
        // and with neither the value is passed to readDate as null.
        String value = time.getValue() != null ? time.getValue() : time.getLow() != null ? time.getLow().getValue() : null;
        return CDAUtils.readDate(value);
    }

    /**
     * Needs at least four characters, and those four must be digits or Integer.valueOf throws. A
     * value starting with a four-digit year gives that year, while a null or shorter value gives
     * null.
     */
    private static Integer year(IVLTS time) {
        return time != null && time.getValue() != null && time.getValue().length() >= 4
                ? Integer.valueOf(time.getValue().substring(0, 4)) : null;
    }

    /**
     * Null when the observation, its element or its performer list is missing; only the first
     * performer is read, through GMParser.readPerformer.
     */
    private static GMData.Performer performer(CDAObservation observation) {
        return observation != null && observation.getObservation() != null && !observation.getObservation().getPerformers().isEmpty()
                ? GMParser.readPerformer(observation.getObservation().getPerformers().get(0)) : null;
    }
}
