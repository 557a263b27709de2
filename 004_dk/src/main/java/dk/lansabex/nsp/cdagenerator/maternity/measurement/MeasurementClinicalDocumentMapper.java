/*
 * Builds an HL7 CDA care measurement report from a list of pregnancy measurements.
 * createMeasurementCda fills the header first: the title, document code, template ids,
 * documentationOf entries, author, custodian and record target. It then hands the body to
 * createBodyComponent, which adds a vital signs section, a results section and a medical equipment
 * section, in that order. Each measurement's translation code isVital flag puts it in exactly one
 * of the first two sections, where createPHMREntry wraps it in its own organizer. A single
 * creation timestamp is passed down and reused by the document, the author and every organizer.
 */
package dk.lansabex.nsp.cdagenerator.maternity.measurement;

import dk.lansabex.nsp.cdagenerator.maternity.Performer;
import dk.lansabex.nsp.cdagenerator.maternity.common.ClinicalDocumentGenerator;
import dk.lansabex.nsp.cdagenerator.maternity.phmr.DocumentationOf;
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
import java.util.List;
import java.util.UUID;

import org.hl7.v3.ANY;
import org.hl7.v3.CD;
import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.II;
import org.hl7.v3.ObjectFactory;
import org.hl7.v3.POCDMT000040Author;
import org.hl7.v3.POCDMT000040Component2;
import org.hl7.v3.POCDMT000040Component3;
import org.hl7.v3.POCDMT000040Component4;
import org.hl7.v3.POCDMT000040Entry;
import org.hl7.v3.POCDMT000040Observation;
import org.hl7.v3.POCDMT000040Organizer;
import org.hl7.v3.POCDMT000040PatientRole;
import org.hl7.v3.POCDMT000040RecordTarget;
import org.hl7.v3.POCDMT000040Section;
import org.hl7.v3.POCDMT000040StructuredBody;
import org.hl7.v3.XActClassDocumentEntryOrganizer;
import org.hl7.v3.XActMoodDocumentObservation;

public class MeasurementClinicalDocumentMapper {

    private static final String DATE_TIME_FORMAT = "yyyyMMddHHmmssZ";
    private static final String DATE_FORMAT = "yyyyMMdd";
    /**
     * Used both to turn the caller's service start instant into local wall-clock time and to read
     * the current time, so both dates share one zone.
     */
    private static final ZoneId ZONE_ID = ZoneId.of("Europe/Copenhagen");

    /**
     * Static, so one factory and the generators built on it are shared by every mapper instance
     * and every call.
     */
    private static final ObjectFactory objectFactory = new ObjectFactory();
    private static final ClinicalDocumentGenerator common =
            new ClinicalDocumentGenerator(objectFactory, DATE_TIME_FORMAT, DATE_FORMAT, ZONE_ID);
    private static final DocumentationOf documentationOf =
            new DocumentationOf(objectFactory, common);

    /**
     * recordTarget must not be null, because getPatientRole is called on it directly. The same
     * recordTarget object is attached to the document. measurements supplies both the
     * measurement-based documentationOf entries and the section entries.
     */
    public ClinicalDocument createMeasurementCda(String documentId, Instant serviceStartTime, String episodeOfCareLabel, Performer author, POCDMT000040RecordTarget recordTarget, List<Measurement> measurements) {
        // This converted start time feeds only the profile start/end documentationOf entry.
        // Everything else uses the creation time.
        LocalDateTime startTime = LocalDateTime.ofInstant(serviceStartTime, ZONE_ID);

        // The creation time is taken in ZONE_ID, like the service start time. The same value
        // is used for the document, the author and every organizer's effective time.
        LocalDateTime now = LocalDateTime.now(ZONE_ID);

        // Extracting patient identifier for document title.
        String patientIdentifier = null;
        // Only the first id with the matching root is used. If there is no patient role or no such
        // id, patientIdentifier stays null and string concatenation turns the title into
        // "Målinger/observationer for null".
        POCDMT000040PatientRole patientRole = recordTarget.getPatientRole();
        if (patientRole != null) {
            patientIdentifier =
                    patientRole.getIds().stream()
                            .filter(ii -> "1.2.208.176.1.2".equals(ii.getRoot()))
                            .map(II::getExtension)
                            .findFirst()
                            .orElse(null);
        }
        String title = "Målinger/observationer for " + patientIdentifier;

        ClinicalDocument doc = common.createDocument(documentId, title, now, null, null);
        doc.setCode(
                common.code()
                        .createCECode(
                                CDADocumentParser.CDADocumentType.CMR.getCode(),
                                "1.2.208.184.100.1",
                                "Care Measurement Report",
                                "Medcom"));

        // addAll appends these two template ids to any that createDocument already set.
        doc.getTemplateIds()
                .addAll(common.II().createIIs("1.2.208.184.11.1", "1.2.208.184.11.1.2"));

        // === documentationOf ================================================
        doc.getDocumentationOves()
                .add(common.documentationOf().createDocumentationOfProfileVersion("cmr-v1.0"));

        // The three fixed documentationOf entries go in a fixed order: profile version, profile
        // start/end time, then episode of care label. The measurement-based entries are appended
        // after them.
        doc.getDocumentationOves()
                .add(
                        common.documentationOf()
                                .createDocumentationOfProfileStartAndEndTime(startTime));

        doc.getDocumentationOves()
                .add(
                        common.documentationOf()
                                .createDocumentationOfEpisodeOfCareLabel(
                                        episodeOfCareLabel, "1.2.208.176.2.4"));

        doc.getDocumentationOves().addAll(documentationOf.createDocumentationOfs(measurements));

        // The author's time is the same creation value as the document's, so both carry identical
        // timestamps.
        POCDMT000040Author authorWithRepresentedOrgFromPerformer =
                common.author().createAuthorWithRepresentedOrgFromPerfomer(now, author);
        doc.getAuthors().add(authorWithRepresentedOrgFromPerformer);

        doc.setCustodian(common.createCustodian());

        doc.getRecordTargets().add(recordTarget);

        doc.setComponent(createBodyComponent(measurements, now));

        return doc;
    }

    /**
     * The same measurement list goes to both the vital signs and results builders. Their filters
     * are complementary, so each measurement appears in exactly one of the two sections. The
     * equipment section is always added, even when there are no measurements.
     */
    private POCDMT000040Component2 createBodyComponent(List<Measurement> measurements, LocalDateTime created) {
        List<POCDMT000040Component3> innerComponents = new ArrayList<>();

        innerComponents.add(createVitalSignsComponent(measurements, created));
        innerComponents.add(createResultsComponent(measurements, created));
        innerComponents.add(createMedicalEquipmentMentComponent(created));

        POCDMT000040StructuredBody structuredBody = common.createStructuredBody();
        innerComponents.forEach(innerComponent -> structuredBody.getComponents().add(innerComponent));

        POCDMT000040Component2 outerComponent = objectFactory.createPOCDMT000040Component2();
        outerComponent.setStructuredBody(structuredBody);

        return outerComponent;
    }

    /**
     * The section code is always set. The title, template ids and entries are added only when at
     * least one vital measurement exists; otherwise the section holds just the code and the text
     * "No Vital Signs".
     */
    private POCDMT000040Component3 createVitalSignsComponent(List<Measurement> measurements, LocalDateTime created) {
        POCDMT000040Component3 vitalSignsComponent = objectFactory.createPOCDMT000040Component3();
        POCDMT000040Section section = common.createSection();
        section.setCode(common.code().createLoincCode(CDASectionCode.PHMRVitalSigns.getCode()));

        if (!containsVitalSigns(measurements)) {
            section.setText(common.createStrucDocText("No Vital Signs"));
        } else {
            section.setTitle(common.createText("Vital Signs"));
            section.setText(common.createStrucDocText("Vital Signs"));
            section.getTemplateIds().addAll(common.createIIs("2.16.840.1.113883.10.20.1.16", "2.16.840.1.113883.10.20.9.2", "1.2.208.184.11.1"));

            List<POCDMT000040Entry> entries = section.getEntries();

            // Entries follow the order of the input list, and each measurement gets its own entry
            // and organizer.
            measurements.stream().filter(measurement -> measurement.getTranslationCode().isVital()).forEach(measurement -> {
                POCDMT000040Entry entry = createPHMREntry(created, measurement);
                entries.add(entry);
            });
        }

        vitalSignsComponent.setSection(section);
        return vitalSignsComponent;
    }

    /**
     * Returns false on null or empty input. Because of this, the callers' streams over
     * measurements never run on a null list.
     */
    private boolean containsVitalSigns(List<Measurement> measurements) {
        if (measurements == null || measurements.isEmpty()) {
            return false;
        }

        return measurements
                .stream()
                .map(Measurement::getTranslationCode)
                .anyMatch(CDATranslationCode::isVital);
    }

    /**
     * Builds one entry holding one cluster organizer with a single component and observation. The
     * observation value is typed from the translation code's value type, and its code comes from
     * the translation code's source system.
     */
    private POCDMT000040Entry createPHMREntry(LocalDateTime created, Measurement measurement) {
        POCDMT000040Entry entry = objectFactory.createPOCDMT000040Entry();

        POCDMT000040Organizer organizer = createOrganizer(created);
        organizer.setClassCode(XActClassDocumentEntryOrganizer.CLUSTER);

        POCDMT000040Component4 innerComponent = objectFactory.createPOCDMT000040Component4();
        POCDMT000040Observation observation = createMeasurementObservation(measurement);

        ANY cdaValue = null;
        String value = measurement.getValue();
        // STRING values become plain text. CODE values become a SNOMED code looked up from the raw
        // value, with that raw value as the display name. Any other value type becomes a physical
        // quantity built from the measurement's unit and the value string.
        if (measurement.getTranslationCode().getValueType() == CDATranslationCode.ValueType.STRING) {
            cdaValue = common.createText(value);
        }
        else if (measurement.getTranslationCode().getValueType() == CDATranslationCode.ValueType.CODE) {
            switch (measurement.getTranslationCode()) {
                case FetusPresentation -> {
                    cdaValue = common.createSnomedCode(FetusPresentation.getSnomedCode(value), value);
                }
                case UltraSoundResultFlow -> {
                    cdaValue = common.createSnomedCode(UltraSoundFlow.getSnowmedCode(value), value);
                }
                default -> {
                }
            }

        }
        else {
            cdaValue = common.PQ().createPQ(measurement.getUnit(), value);
        }

        observation.getValues().add(cdaValue);

        CD observationCodeCD;
        // A SNOMED-sourced translation code is used directly as the observation code. For any
        // other source, the observation code is a fixed "NI" SNOMED code, and the real code is
        // carried as an NPU translation beneath it.
        if (measurement.getTranslationCode().getSourceSystem() == CDATranslationCode.SourceSystem.SNOMED) {
            observationCodeCD = common.code().createSnomedCode(
                    measurement.getTranslationCode().getCode(),
                    measurement.getTranslationCode().getCodeDisplayName());
        } else {
            observationCodeCD = common.code().createSnomedCode("NI", "SNOMED CT");
            observationCodeCD.getTranslations()
                    .add(common.code()
                            .createNpuCode(measurement.getTranslationCode().getCode(), measurement.getTranslationCode().getCodeDisplayName()));
        }
        observation.setCode(observationCodeCD);

        // Added only when the interpretation code is non-empty. Its display name is the code
        // prefixed with "Foster ", so an interpretation code "X" shows as "Foster X".
        if (measurement.getInterpretationCode() != null && !measurement.getInterpretationCode().isEmpty()) {
            observation.getInterpretationCodes().add(common.createCode(measurement.getInterpretationCode(), "1.2.208.184.100.4", "Foster " + measurement.getInterpretationCode(), "Pregnancy Codes"));
        }

        innerComponent.setObservation(observation);

        organizer.getComponents().add(innerComponent);
        entry.setOrganizer(organizer);
        return entry;
    }

    /**
     * Each call draws a fresh random UUID for the observation id, so generating the same
     * measurements twice gives different ids. Template ids come from the measurement's translation
     * code.
     */
    private POCDMT000040Observation createMeasurementObservation(Measurement measurement) {
        POCDMT000040Observation observation = objectFactory.createPOCDMT000040Observation();
        observation.getClassCodes().add("OBS");

        observation.getTemplateIds().addAll(common.createIIs(measurement.getTranslationCode().getTemplateIds()));
        observation.setMoodCode(XActMoodDocumentObservation.EVN);
        observation.getIds().add(common.II().createId("1.2.208.184", UUID.randomUUID().toString(), "MedCom"));

        // Every observation gets the PNT method code first, then one more: AUT for ultrasound
        // measurements, THP otherwise. Each observation therefore ends up with exactly two method
        // codes.
        observation.getMethodCodes().add(common.createCode(MethodCode.PNT().getCode(), "1.2.208.184.100.1", MethodCode.PNT().getDisplayName(), "MedCom Message Codes"));

        if (measurement.getUltrasound()) {
            observation.getMethodCodes().add(common.createCode(MethodCode.AUT().getCode(), "1.2.208.184.100.1", MethodCode.AUT().getDisplayName(), "MedCom Message Codes"));
        }
        else {
            observation.getMethodCodes().add(common.createCode(MethodCode.THP().getCode(), "1.2.208.184.100.1", MethodCode.THP().getDisplayName(), "MedCom Message Codes"));
        }
        return observation;
    }


    /**
     * Sets status, mood, template id and an effective time that starts at the creation time, with
     * null as the second bound. The class code is left for createPHMREntry, which sets it to
     * CLUSTER.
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
     * Unlike the vital signs section, this title is set even when the section is empty. Template
     * ids and entries are added only when some non-vital measurement exists.
     */
    private POCDMT000040Component3 createResultsComponent(List<Measurement> measurements, LocalDateTime created) {
        POCDMT000040Component3 component = objectFactory.createPOCDMT000040Component3();
        POCDMT000040Section section = common.createSection();

        section.setCode(common.code().createLoincCode(CDASectionCode.PHMRResults.getCode()));
        section.setTitle(common.createText("Results"));

        if (!containsMeasurementForResultSection(measurements)) {
            section.setText(common.createStrucDocText("No Results"));
        } else {
            section.setText(common.createStrucDocText("Results"));
            section.getTemplateIds().addAll(common.createIIs("2.16.840.1.113883.10.20.1.14", "2.16.840.1.113883.10.20.9.14", "1.2.208.184.11.1"));

            List<POCDMT000040Entry> entries = section.getEntries();

            // Selects the complement of the vital signs filter, so a measurement whose code is not
            // vital lands here and nowhere else.
            measurements.stream().filter(measurement -> !measurement.getTranslationCode().isVital()).forEach(measurement -> {
                POCDMT000040Entry entry = createPHMREntry(created, measurement);
                entries.add(entry);
            });
        }

        component.setSection(section);
        return component;
    }

    /**
     * Mirrors containsVitalSigns with the predicate negated, including the false result on null or
     * empty input.
     */
    private boolean containsMeasurementForResultSection(List<Measurement> measurements) {
        if (measurements == null || measurements.isEmpty()) {
            return false;
        }

        return measurements
                .stream()
                .map(Measurement::getTranslationCode)
                .anyMatch(code -> !code.isVital());
    }

    /**
     * Always the same fixed content, whatever the measurements: template ids, code, title and the
     * text "No Medical Equipment", with no entries.
     */
    private POCDMT000040Component3 createMedicalEquipmentMentComponent(LocalDateTime created) {
        POCDMT000040Component3 component = objectFactory.createPOCDMT000040Component3();
        POCDMT000040Section section = common.createSection();

        section.getTemplateIds().addAll(common.createIIs("2.16.840.1.113883.10.20.1.7", "2.16.840.1.113883.10.20.9.1", "1.2.208.184.11.1"));
        section.setCode(common.code().createLoincCode(CDASectionCode.PHMRMedicalEquipment.getCode()));
        section.setTitle(common.createText("Medical Equipment"));
        section.setText(common.createStrucDocText("No Medical Equipment"));
        component.setSection(section);

        return component;
    }
}
