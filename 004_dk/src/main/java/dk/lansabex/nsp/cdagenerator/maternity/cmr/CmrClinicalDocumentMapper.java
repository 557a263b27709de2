/*
 * Builds an HL7 CDA ClinicalDocument of the Care Measurement Report type from a patient's
 * identity, an authoring performer and a list of Measurement values. createMesurementCda fills the
 * header through the shared ClinicalDocumentGenerator and DocumentationOf helpers, then hands the
 * list to createBodyComponent, which assembles three sections in fixed order: vital signs, results
 * and medical equipment. Each recognised measurement becomes one entry through createPHMREntry,
 * which wraps a single observation in a cluster organizer and picks a text, SNOMED code or
 * physical-quantity value according to the measurement's translation code. All instances share the
 * static factory and helpers, and the one creation time computed at the start is reused for every
 * timestamp the document carries.
 */
package dk.lansabex.nsp.cdagenerator.maternity.cmr;

import dk.lansabex.nsp.cdagenerator.maternity.Address;
import dk.lansabex.nsp.cdagenerator.maternity.Name;
import dk.lansabex.nsp.cdagenerator.maternity.Performer;
import dk.lansabex.nsp.cdagenerator.maternity.common.ClinicalDocumentGenerator;
import dk.lansabex.nsp.maternity.CDADocumentParser;
import dk.lansabex.nsp.maternity.cdadefinitions.CDASectionCode;
import dk.lansabex.nsp.maternity.cdadefinitions.CDATranslationCode;
import dk.lansabex.nsp.maternity.cdadefinitions.MethodCode;
import dk.lansabex.nsp.maternity.measurement.FetusPresentation;
import dk.lansabex.nsp.maternity.measurement.Measurement;
import dk.lansabex.nsp.maternity.measurement.UltraSoundFlow;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.hl7.v3.ANY;
import org.hl7.v3.CD;
import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.ObjectFactory;
import org.hl7.v3.POCDMT000040Component2;
import org.hl7.v3.POCDMT000040Component3;
import org.hl7.v3.POCDMT000040Component4;
import org.hl7.v3.POCDMT000040Entry;
import org.hl7.v3.POCDMT000040Observation;
import org.hl7.v3.POCDMT000040Organizer;
import org.hl7.v3.POCDMT000040RecordTarget;
import org.hl7.v3.POCDMT000040Section;
import org.hl7.v3.POCDMT000040StructuredBody;
import org.hl7.v3.XActClassDocumentEntryOrganizer;
import org.hl7.v3.XActMoodDocumentObservation;

/**
 * Holds no instance fields; every method reads only its arguments and the static helpers, so one
 * instance can build any number of documents one after another.
 */
public class CmrClinicalDocumentMapper {

    /**
     * These patterns and the zone are handed once to ClinicalDocumentGenerator, which formats the
     * document's timestamps with them; ZONE_ID is also used directly to turn the caller's Instant
     * into local time.
     */
    private static final String DATE_TIME_FORMAT = "yyyyMMddHHmmssZ";
    private static final String DATE_FORMAT = "yyyyMMdd";
    private static final ZoneId ZONE_ID = ZoneId.of("Europe/Copenhagen");
    /**
     * Assigned in the static block below in a fixed order: the generator is built from the
     * factory, and DocumentationOf is built from both, so each assignment depends on the ones
     * before it.
     */
    private static final ObjectFactory objectFactory;
    private static final ClinicalDocumentGenerator common;
    private static final DocumentationOf documentationOf;

    static {
        objectFactory = new ObjectFactory();
        common = new ClinicalDocumentGenerator(objectFactory, DATE_TIME_FORMAT, DATE_FORMAT, ZONE_ID);
        documentationOf = new DocumentationOf(objectFactory, common);
    }

    /**
     * Builds the whole document in one pass. Header parts are appended in the order shown, which
     * is the order they end up in their lists, and measurements feeds both the
     * measurement-specific documentationOf elements and the body sections.
     */
    public ClinicalDocument createMesurementCda(
            String documentId,
            int version,
            Instant instant,
            String episodeOfcareLabel,
            Performer author,
            String patientIdentifier,
            Name patientName,
            Address patientAddress,
            List<Measurement> measurements) {
        // The single creation time for the document: an Instant at 12:00 UTC becomes 13:00 or
        // 14:00 local time depending on daylight saving, and this value is reused for the document
        // time, the profile start and end time, the author time and every organizer's effective
        // time.
        LocalDateTime created = LocalDateTime.ofInstant(instant, ZONE_ID);
        // The patient identifier is concatenated into the title, so by Java string concatenation a
        // null identifier would appear as the text null.
        String title = "Målinger/observationer for " + patientIdentifier;
        ClinicalDocument doc = common.createDocument(documentId, title, created, null, version);
        doc.setCode(common.createCode(CDADocumentParser.CDADocumentType.CMR.getCode(), "1.2.208.184.100.1", "Care Measurement Report"));
        // Document-level template identifiers; the last of these also appears in the template list
        // of every populated section built below.
        doc.getTemplateIds().addAll(common.II().createIIs("2.16.840.1.113883.10.20.9", "1.2.208.184.11.1"));
        // Three fixed documentationOf elements come first, the profile version, a start and end
        // time both taken from created, and the episode-of-care label under the given OID; the
        // measurement-specific ones are appended after them.
        doc.getDocumentationOves().add(common.documentationOf().createDocumentationOfProfileVersion("cmr-v1.0"));
        doc.getDocumentationOves().add(common.documentationOf().createDocumentationOfProfileStartAndEndTime(created));
        doc.getDocumentationOves().add(common.documentationOf().createDocumentationOfEpisodeOfCareLabel(episodeOfcareLabel, "1.2.208.176.2.4"));
        doc.getDocumentationOves().addAll(documentationOf.createDocumentationOfs(measurements));
        // The same performer serves as author and, a few lines below, as the source of the
        // patient's provider organization, so both are always derived from one object.
        doc.getAuthors().add(common.author().createAuthorWithRepresentedOrgFromPerfomer(created, author));
        doc.setCustodian(common.createCustodian());
        // The record target is built from the patient's identifier, name and address only, so the
        // provider organization has to be attached afterwards on its patient role.
        POCDMT000040RecordTarget recordTarget = common.createRecordTarget(patientIdentifier, patientName, patientAddress);
        recordTarget.getPatientRole().setProviderOrganization(common.organization().createProviderOrganization(author));
        doc.getRecordTargets().add(recordTarget);
        doc.setComponent(createBodyComponent(measurements, created));
        return doc;
    }

    /**
     * Sections are added in the order vital signs, results, medical equipment, and all three are
     * present even when measurements is empty; sections without data carry only placeholder text.
     */
    private POCDMT000040Component2 createBodyComponent(List<Measurement> measurements, LocalDateTime created) {
        List<POCDMT000040Component3> innerComponents = new ArrayList<>();
        innerComponents.add(createVitalSignsComponent(measurements, created));
        innerComponents.add(createResultsComponent(measurements, created));
        innerComponents.add(createMedicalEquipmenMentComponent(created));
        POCDMT000040StructuredBody structuredBody = common.createStructuredBody();
        innerComponents.forEach(innerComponent -> structuredBody.getComponents().add(innerComponent));
        // The structured body is wrapped in a Component2 because that is the type
        // ClinicalDocument.setComponent takes.
        POCDMT000040Component2 outerComponent = objectFactory.createPOCDMT000040Component2();
        outerComponent.setStructuredBody(structuredBody);
        return outerComponent;
    }

    /**
     * Returns a section holding only its code and placeholder text when no measurement has a vital
     * translation code; otherwise it adds title, templates and up to three entries. If isVital
     * accepts a code other than the three looked up below, such a measurement makes the section
     * non-empty without contributing an entry.
     */
    private POCDMT000040Component3 createVitalSignsComponent(List<Measurement> measurements, LocalDateTime created) {
        POCDMT000040Component3 vitalSignsComponent = objectFactory.createPOCDMT000040Component3();
        POCDMT000040Section section = common.createSection();
        section.setCode(common.code().createLoincCode(CDASectionCode.PHMRVitalSigns.getCode()));

        // The LOINC code is set before this check, so even the placeholder section carries its
        // section code.
        if (!containsVitalSigns(measurements)) {
            section.setText(common.createStrucDocText("No Vital Signs"));
            vitalSignsComponent.setSection(section);
            return vitalSignsComponent;
        }

        // Title and templates are added only when there is data, so the empty form differs from
        // the filled one in more than its text.
        section.setTitle(common.createText("Vital Signs"));
        section.getTemplateIds().addAll(common.createIIs(
                "2.16.840.1.113883.10.20.1.16",
                "2.16.840.1.113883.10.20.9.2",
                "1.2.208.184.11.1"

        ));
        // Entries are added to this list and never set back on the section, so the code relies on
        // getEntries returning the section's own list.
        List<POCDMT000040Entry> entries = section.getEntries();

        // findAny keeps one measurement per code; if the list holds two systolic readings only one
        // is emitted, and findAny does not promise which.
        Optional<Measurement> vitalSignSystolic = measurements.stream()
                .filter(m -> m.getTranslationCode() == CDATranslationCode.ClinicalVitalSignSystolicBloodPressure)
                .findAny();
        if(vitalSignSystolic.isPresent()) {
            // Blood pressure observations get two templates, neither of which is
            // 2.16.840.1.113883.10.20.9.7, so createPHMREntry gives them a SNOMED NI code with the
            // NPU translation.
            POCDMT000040Entry systolicEntry = createPHMREntry(created, vitalSignSystolic.get(), CDATranslationCode.ClinicalVitalSignSystolicBloodPressure, "Blodtryk systolisk;Arm",
                    "2.16.840.1.113883.10.20.1.31",
                    "2.16.840.1.113883.10.20.9.8"
            );
            entries.add(systolicEntry);
        }

        Optional<Measurement> vitalSignDiastolic = measurements.stream()
                .filter(m -> m.getTranslationCode() == CDATranslationCode.ClinicalVitalSignDiastolicBloodPressure)
                .findAny();
        if(vitalSignDiastolic.isPresent()) {
            POCDMT000040Entry diastolicEntry = createPHMREntry(created, vitalSignDiastolic.get(), CDATranslationCode.ClinicalVitalSignDiastolicBloodPressure, "Blodtryk diastolisk;Arm",
                    "2.16.840.1.113883.10.20.1.31",
                    "2.16.840.1.113883.10.20.9.8"
            );
            entries.add(diastolicEntry);
        }


        Optional<Measurement> vitalSignPulse = measurements.stream()
                .filter(m -> m.getTranslationCode() == CDATranslationCode.ClinicalVitalSignPulse)
                .findAny();
        if(vitalSignPulse.isPresent()) {
            // Pulse passes a single observation template, unlike the two blood pressure entries
            // above.
            POCDMT000040Entry pulseEntry = createPHMREntry(created, vitalSignPulse.get(), CDATranslationCode.ClinicalVitalSignPulse, "Puls;Hjerte",
                    "2.16.840.1.113883.10.20.1.31"
            );
            entries.add(pulseEntry);
        }


        vitalSignsComponent.setSection(section);
        return vitalSignsComponent;
    }

    /**
     * Null and empty lists both count as having no vital signs, which lets
     * createVitalSignsComponent accept a null list without reaching the lookups; otherwise each
     * measurement's code is checked with CDATranslationCode.isVital.
     */
    private boolean containsVitalSigns(List<Measurement> measurements) {
        if (measurements == null || measurements.isEmpty()) {
            return false;
        }
        return measurements.stream()
                .map(Measurement::getTranslationCode)
                .anyMatch(CDATranslationCode::isVital);
    }

    /**
     * Builds entry, then a cluster organizer, one component and one observation inside it. The
     * varargs template ids are used twice: they become the observation's templateIds and they
     * decide which code system the observation code uses.
     */
    private POCDMT000040Entry createPHMREntry(LocalDateTime created, Measurement measurement,
                                              CDATranslationCode cdaTranslationCode, String translationDisplayName, String... observationTemplateIds) {
        POCDMT000040Entry entry = objectFactory.createPOCDMT000040Entry();

        POCDMT000040Organizer organizer = createOrganizer(created);
        organizer.setClassCode(XActClassDocumentEntryOrganizer.CLUSTER);
        POCDMT000040Component4 innerComponent = objectFactory.createPOCDMT000040Component4();

        POCDMT000040Observation observation = createMeasurementObservation(observationTemplateIds);
        // The value branch is chosen by translation code, with text codes tested first, then coded
        // ones, and everything else treated as a quantity. For example GestationAge becomes text,
        // FetusPresentation a SNOMED code looked up from the value, and ClinicalResultMotherWeight
        // a PQ built from its unit and value.
        ANY cdaValue = null;
        String value = measurement.getValue();
        if (hasStringValue(measurement)) {
            cdaValue = common.createText(value);
        } else if (hasCodeValue(measurement)) {
            // For both coded cases the measurement's value string is the lookup key for the SNOMED
            // code and also the code's display text.
            switch (measurement.getTranslationCode()) {
                case FetusPresentation:
                    cdaValue = common.createSnomedCode(FetusPresentation.getSnowmedCode(value), value);
                    break;
                case UltraSoundResultFlow:

                    cdaValue = common.createSnomedCode(UltraSoundFlow.getSnowmedCode(value), value);
                    break;

                // for the common ClinicalResult return nothing yet
                default:
                    break;
            }
        } else {
            // Any translation code named in neither hasStringValue nor hasCodeValue lands here and
            // is written as a physical quantity from the measurement's unit and raw value string.
            cdaValue = common.PQ().createPQ(measurement.getUnit(), value);
        }
        observation.getValues().add(cdaValue);

        CD observationCodeCD;
        // observations with template 2.16.840.1.113883.10.20.9.7 get an MDC code, others a SNOMED CT "NI" code
        if (Arrays.stream(observationTemplateIds).anyMatch(id -> "2.16.840.1.113883.10.20.9.7".equals(id))) {
            // Example: a mother weight entry passes 2.16.840.1.113883.10.20.9.7 and gets the MDC
            // code, while a flow or cervix entry passes only two ids and gets the NI code; both
            // branches attach the same NPU translation built from the translation code and display
            // name.
            observationCodeCD = common.code().createMDCDynamicCode();
            observationCodeCD.getTranslations().add(common.code().createNpuCode(cdaTranslationCode.getCode(), translationDisplayName));
        } else {
            observationCodeCD = common.code().createSnomedCode("NI", "SNOMED CT");
            observationCodeCD.getTranslations().add(common.code().createNpuCode(cdaTranslationCode.getCode(), translationDisplayName));

        }
        observation.setCode(observationCodeCD);

        innerComponent.setObservation(observation);
        // Each organizer receives exactly one component, so one measurement always yields one
        // entry holding one observation.
        organizer.getComponents().add(innerComponent);
        entry.setOrganizer(organizer);
        return entry;
    }

    /**
     * Must stay in step with the switch in createPHMREntry, whose cases cover exactly these two
     * codes.
     */
    private boolean hasCodeValue(Measurement measurement) {
        return measurement.getTranslationCode().equals(CDATranslationCode.FetusPresentation) || measurement.getTranslationCode().equals(CDATranslationCode.UltraSoundResultFlow);
    }

    /**
     * Codes listed here are written as plain text with no unit. This test runs before
     * hasCodeValue, so a code placed in both lists would be treated as text.
     */
    private boolean hasStringValue(Measurement measurement) {
        return measurement.getTranslationCode().equals(CDATranslationCode.GestationAge)
                || measurement.getTranslationCode().equals(CDATranslationCode.ClinicalResultOdema)
                || measurement.getTranslationCode().equals(CDATranslationCode.ClinicalResultFetusActivityLife)
                || measurement.getTranslationCode().equals(CDATranslationCode.ClinicalResultUrinAlbumin)
                || measurement.getTranslationCode().equals(CDATranslationCode.ClinicalResultUrinLeukocytes)
                || measurement.getTranslationCode().equals(CDATranslationCode.ClinicalResultUrinNitrit)
                || measurement.getTranslationCode().equals(CDATranslationCode.ClinicalResultUrinGlucose)
                || measurement.getTranslationCode().equals(CDATranslationCode.ClinialResultFetusActivityPulse)
                ;
    }


    /**
     * Every observation gets class OBS, mood EVN, the caller's templates, one id and the method
     * codes PNT then THP in that order, whatever the measurement is; only the templates vary
     * between calls.
     */
    private POCDMT000040Observation createMeasurementObservation(String... templateIds) {
        POCDMT000040Observation observation = objectFactory.createPOCDMT000040Observation();
        observation.getClassCodes().add("OBS");
        observation.getTemplateIds().addAll(common.createIIs(templateIds));
        observation.setMoodCode(XActMoodDocumentObservation.EVN);
        observation.getIds().add(common.II().createId("1.2.208.184", "Some specific UUID", "MedCom"));
        observation.getMethodCodes().add(common.createCode(MethodCode.PNT().getCode(), "1.2.208.184.100.1", MethodCode.PNT().getDisplayName()));
        observation.getMethodCodes().add(common.createCode(MethodCode.THP().getCode(), "1.2.208.184.100.1", MethodCode.THP().getDisplayName()));
        return observation;
    }

    /**
     * The effective time comes from the document creation time, not from the measurement, so all
     * organizers in one document share the same time; the second bound is passed as null.
     */
    private POCDMT000040Organizer createOrganizer(LocalDateTime created) {
        POCDMT000040Organizer organizer = objectFactory.createPOCDMT000040Organizer();
        organizer.setStatusCode(common.createStatusCode("Completed"));
        organizer.getMoodCodes().add("EVN");
        organizer.getTemplateIds().addAll(common.createIIs("2.16.840.1.113883.10.20.1.35"));
        organizer.setEffectiveTime(common.IVLTS().createIVLTS(created, null));
        return organizer;
    }

    /**
     * Code, title and text are set before the presence check, so the early return only replaces
     * the text; templates are added only when at least one measurement has a result code.
     */
    private POCDMT000040Component3 createResultsComponent(List<Measurement> measurements, LocalDateTime created) {
        POCDMT000040Component3 component = objectFactory.createPOCDMT000040Component3();
        POCDMT000040Section section = common.createSection();
        section.setCode(common.code().createLoincCode(CDASectionCode.PHMRResults.getCode()));
        section.setTitle(common.createText("Results"));
        section.setText(common.createStrucDocText("Results"));

        if (!containsMeasurementForResultSection(measurements)) {
            section.setText(common.createStrucDocText("No Reults"));
            component.setSection(section);
            return component;
        }
        section.getTemplateIds().addAll(common.createIIs(
                "2.16.840.1.113883.10.20.1.14",
                "2.16.840.1.113883.10.20.9.14",
                "1.2.208.184.11.1"
        ));

        // The lookups below run in a fixed order, and that order becomes the order of entries in
        // the section; each translation code contributes at most one entry.
        List<POCDMT000040Entry> entries = section.getEntries();
        Optional<Measurement> motherWeight = measurements.stream()
                .filter(m -> m.getTranslationCode() == CDATranslationCode.ClinicalResultMotherWeight)
                .findAny();
        if (motherWeight.isPresent()) {
            // Entries from here through the fetal pulse pass three templates including
            // 2.16.840.1.113883.10.20.9.7, so their observation code is the MDC code rather than
            // SNOMED NI.
            POCDMT000040Entry weightEntry = createPHMREntry(created, motherWeight.get(), CDATranslationCode.ClinicalResultMotherWeight, "Legeme vægt;Pt",
                    "2.16.840.1.113883.10.20.1.31",
                    "2.16.840.1.113883.10.20.9.8",
                    "2.16.840.1.113883.10.20.9.7"
            );
            entries.add(weightEntry);
        }

        Optional<Measurement> gestationAge = measurements.stream()
                .filter(m -> m.getTranslationCode() == CDATranslationCode.GestationAge)
                .findAny();
        if (gestationAge.isPresent()) {
            POCDMT000040Entry weightEntry = createPHMREntry(created, gestationAge.get(), CDATranslationCode.GestationAge, "Gestationsperiode varighed;Pt",
                    "2.16.840.1.113883.10.20.1.31",
                    "2.16.840.1.113883.10.20.9.8",
                    "2.16.840.1.113883.10.20.9.7"
            );
            entries.add(weightEntry);
        }

        Optional<Measurement> urinAlbumin = measurements.stream()
                .filter(m -> m.getTranslationCode() == CDATranslationCode.ClinicalResultUrinAlbumin)
                .findAny();
        if (urinAlbumin.isPresent()) {
            POCDMT000040Entry weightEntry = createPHMREntry(created, urinAlbumin.get(), CDATranslationCode.ClinicalResultUrinAlbumin, "Albumin (semikvant);U",
                    "2.16.840.1.113883.10.20.1.31",
                    "2.16.840.1.113883.10.20.9.8",
                    "2.16.840.1.113883.10.20.9.7"
            );
            entries.add(weightEntry);
        }


        Optional<Measurement> urinGlucosis = measurements.stream()
                .filter(m -> m.getTranslationCode() == CDATranslationCode.ClinicalResultUrinGlucose)
                .findAny();
        if (urinGlucosis.isPresent()) {
            POCDMT000040Entry weightEntry = createPHMREntry(created, urinGlucosis.get(), CDATranslationCode.ClinicalResultUrinGlucose, "Glukose(semikvant);U",
                    "2.16.840.1.113883.10.20.1.31",
                    "2.16.840.1.113883.10.20.9.8",
                    "2.16.840.1.113883.10.20.9.7"
            );
            entries.add(weightEntry);
        }

        Optional<Measurement> urinNitrit = measurements.stream()
                .filter(m -> m.getTranslationCode() == CDATranslationCode.ClinicalResultUrinNitrit)
                .findAny();
        if (urinNitrit.isPresent()) {
            POCDMT000040Entry weightEntry = createPHMREntry(created, urinNitrit.get(), CDATranslationCode.ClinicalResultUrinNitrit, "Nitrit (semikvant);U",
                    "2.16.840.1.113883.10.20.1.31",
                    "2.16.840.1.113883.10.20.9.8",
                    "2.16.840.1.113883.10.20.9.7"
            );
            entries.add(weightEntry);
        }


        Optional<Measurement> urinLeuko = measurements.stream()
                .filter(m -> m.getTranslationCode() == CDATranslationCode.ClinicalResultUrinLeukocytes)
                .findAny();
        if (urinLeuko.isPresent()) {
            POCDMT000040Entry weightEntry = createPHMREntry(created, urinLeuko.get(), CDATranslationCode.ClinicalResultUrinLeukocytes, "Leukocytter(semikvant);U",
                    "2.16.840.1.113883.10.20.1.31",
                    "2.16.840.1.113883.10.20.9.8",
                    "2.16.840.1.113883.10.20.9.7"
            );
            entries.add(weightEntry);
        }


        Optional<Measurement> odema = measurements.stream()
                .filter(m -> m.getTranslationCode() == CDATranslationCode.ClinicalResultOdema)
                .findAny();
        if (odema.isPresent()) {
            // Some display names come from CodeDisplayName constants rather than literals; the
            // constant's value is what ends up as the NPU translation display name.
            POCDMT000040Entry odemaEntry = createPHMREntry(created, odema.get(), CDATranslationCode.ClinicalResultOdema, CodeDisplayName.DNK35316,
                    "2.16.840.1.113883.10.20.1.31",
                    "2.16.840.1.113883.10.20.9.8",
                    "2.16.840.1.113883.10.20.9.7"
            );
            entries.add(odemaEntry);
        }

        Optional<Measurement> fetusPresentation = measurements.stream()
                .filter(m -> m.getTranslationCode() == CDATranslationCode.FetusPresentation)
                .findAny();
        if (fetusPresentation.isPresent()) {
            // FetusPresentation is one of the two coded values, so its measurement value is mapped
            // through FetusPresentation.getSnowmedCode instead of being written as text or a
            // quantity.
            POCDMT000040Entry fetusPresentationEntry = createPHMREntry(created, fetusPresentation.get(), CDATranslationCode.FetusPresentation, "fosterpræsentation",
                    "2.16.840.1.113883.10.20.1.31",
                    "2.16.840.1.113883.10.20.9.8",
                    "2.16.840.1.113883.10.20.9.7"
            );
            entries.add(fetusPresentationEntry);
        }


        Optional<Measurement> fetusWeight = measurements.stream()
                .filter(m -> m.getTranslationCode() == CDATranslationCode.FetusWeight)
                .findAny();
        if (fetusWeight.isPresent()) {
            POCDMT000040Entry fetusWeightEntry = createPHMREntry(created, fetusWeight.get(), CDATranslationCode.FetusWeight, CodeDisplayName.DNK35318,
                    "2.16.840.1.113883.10.20.1.31",
                    "2.16.840.1.113883.10.20.9.8",
                    "2.16.840.1.113883.10.20.9.7"
            );
            entries.add(fetusWeightEntry);
        }


        Optional<Measurement> symhesisFundus = measurements.stream()
                .filter(m -> m.getTranslationCode() == CDATranslationCode.ClinicalResultSymphesisFundus)
                .findAny();
        if (symhesisFundus.isPresent()) {
            POCDMT000040Entry symhesisFundusEntry = createPHMREntry(created, symhesisFundus.get(), CDATranslationCode.ClinicalResultSymphesisFundus, CodeDisplayName.DNK35317,
                    "2.16.840.1.113883.10.20.1.31",
                    "2.16.840.1.113883.10.20.9.8",
                    "2.16.840.1.113883.10.20.9.7"
            );
            entries.add(symhesisFundusEntry);
        }


        Optional<Measurement> fetusActivity = measurements.stream()
                .filter(m -> m.getTranslationCode() == CDATranslationCode.ClinicalResultFetusActivityLife)
                .findAny();
        if (fetusActivity.isPresent()) {
            POCDMT000040Entry fetusActivityEntry = createPHMREntry(created, fetusActivity.get(), CDATranslationCode.ClinicalResultFetusActivityLife, CodeDisplayName.SNOMED106113004,
                    "2.16.840.1.113883.10.20.1.31",
                    "2.16.840.1.113883.10.20.9.8",
                    "2.16.840.1.113883.10.20.9.7"
            );
            entries.add(fetusActivityEntry);
        }


        Optional<Measurement> fetusPulse = measurements.stream()
                .filter(m -> m.getTranslationCode() == CDATranslationCode.ClinialResultFetusActivityPulse)
                .findAny();
        if (fetusPulse.isPresent()) {
            POCDMT000040Entry fetusPulseEntry = createPHMREntry(created, fetusPulse.get(), CDATranslationCode.ClinialResultFetusActivityPulse, CodeDisplayName.DNK35319,
                    "2.16.840.1.113883.10.20.1.31",
                    "2.16.840.1.113883.10.20.9.8",
                    "2.16.840.1.113883.10.20.9.7"
            );
            entries.add(fetusPulseEntry);
        }


        // The entries from here to the end pass only two templates, so createPHMREntry gives them
        // the SNOMED NI observation code instead of the MDC code.
        Optional<Measurement> weightDeviation = measurements.stream()
                .filter(m -> m.getTranslationCode() == CDATranslationCode.UltraSoundResultWeightDeviation)
                .findAny();
        if (weightDeviation.isPresent()) {
            POCDMT000040Entry weightDevEntry = createPHMREntry(created, weightDeviation.get(), CDATranslationCode.UltraSoundResultWeightDeviation, CodeDisplayName.DNK35320,
                    "2.16.840.1.113883.10.20.1.31",
                    "2.16.840.1.113883.10.20.9.8"
            );
            entries.add(weightDevEntry);
        }

        Optional<Measurement> afi = measurements.stream()
                .filter(m -> m.getTranslationCode() == CDATranslationCode.UltraSoundResultAmnioticFluidAFI)
                .findAny();
        if (afi.isPresent()) {
            POCDMT000040Entry afiEntry = createPHMREntry(created, afi.get(), CDATranslationCode.UltraSoundResultAmnioticFluidAFI, CodeDisplayName.DNK35321,
                    "2.16.840.1.113883.10.20.1.31",
                    "2.16.840.1.113883.10.20.9.8"
            );
            entries.add(afiEntry);
        }


        Optional<Measurement> flow = measurements.stream()
                .filter(m -> m.getTranslationCode() == CDATranslationCode.UltraSoundResultFlow)
                .findAny();
        if (flow.isPresent()) {
            // Flow is the other coded value; its measurement value is mapped through
            // UltraSoundFlow.getSnowmedCode and also used as the code's display text.
            POCDMT000040Entry flowEntry = createPHMREntry(created, flow.get(), CDATranslationCode.UltraSoundResultFlow, "obstetrisk Doppler-ultralydsscanning",
                    "2.16.840.1.113883.10.20.1.31",
                    "2.16.840.1.113883.10.20.9.8"
            );
            entries.add(flowEntry);
        }


        Optional<Measurement> cervix = measurements.stream()
                .filter(m -> m.getTranslationCode() == CDATranslationCode.UltraSoundResulCervix)
                .findAny();
        if (cervix.isPresent()) {
            POCDMT000040Entry cervixEntry = createPHMREntry(created, cervix.get(), CDATranslationCode.UltraSoundResulCervix, CodeDisplayName.DNK35322,
                    "2.16.840.1.113883.10.20.1.31",
                    "2.16.840.1.113883.10.20.9.8"
            );
            entries.add(cervixEntry);
        }


        Optional<Measurement> dvp = measurements.stream()
                .filter(m -> m.getTranslationCode() == CDATranslationCode.UltraSoundResultAmnioticFluidDVP)
                .findAny();
        if (dvp.isPresent()) {
            POCDMT000040Entry dvpEntry = createPHMREntry(created, dvp.get(), CDATranslationCode.UltraSoundResultAmnioticFluidDVP, CodeDisplayName.DNK35323,
                    "2.16.840.1.113883.10.20.1.31",
                    "2.16.840.1.113883.10.20.9.8"
            );
            entries.add(dvpEntry);
        }

        component.setSection(section);
        return component;
    }

    /**
     * Mirrors containsVitalSigns but tests CDATranslationCode.isResult; a null or empty list leads
     * to the placeholder results section.
     */
    private boolean containsMeasurementForResultSection(List<Measurement> measurements) {
        if (measurements == null || measurements.isEmpty()) {
            return false;
        }
        return measurements.stream()
                .map(Measurement::getTranslationCode)
                .anyMatch(CDATranslationCode::isResult);
    }

    /**
     * Emits the same section for every document: templates, LOINC code, title and placeholder
     * text, with no entries, whatever the measurements contain.
     */
    private POCDMT000040Component3 createMedicalEquipmenMentComponent(LocalDateTime created) {
        POCDMT000040Component3 component = objectFactory.createPOCDMT000040Component3();
        POCDMT000040Section section = common.createSection();
        section.getTemplateIds().addAll(common.createIIs(
                "2.16.840.1.113883.10.20.1.7",
                "2.16.840.1.113883.10.20.9.1",
                "1.2.208.184.11.1"
        ));

        section.setCode(common.code().createLoincCode(CDASectionCode.PHMRMedicalEquipment.getCode()));
        section.setTitle(common.createText("Medical Equipment"));
        section.setText(common.createStrucDocText("No Medical Equipment"));
        component.setSection(section);
        return component;
    }
}
