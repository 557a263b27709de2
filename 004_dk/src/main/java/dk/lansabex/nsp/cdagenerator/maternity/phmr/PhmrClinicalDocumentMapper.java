/*
 * Builds an HL7 CDA ClinicalDocument of the PHMR type from a record target, an author and a list
 * of maternity measurements. createMeasurementCda fills the header with the document code,
 * template ids, documentationOf elements, author, custodian and record target, then calls
 * createBodyComponent. That method adds three sections in a fixed order: vital signs, results and
 * medical equipment. The first two sections scan the measurement list for specific translation
 * codes and turn each match into an entry through createPHMREntry, which wraps one observation in
 * a cluster organizer. Every helper shares the static object factory and the
 * ClinicalDocumentGenerator, which is configured with this class's date formats and time zone.
 */
package dk.lansabex.nsp.cdagenerator.maternity.phmr;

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
import java.util.UUID;

import org.hl7.v3.ANY;
import org.hl7.v3.CD;
import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.II;
import org.hl7.v3.ObjectFactory;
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

/**
 * Apart from the static helpers below, the class holds no state, so one instance can build any
 * number of documents. Each call produces fresh observation ids.
 */
public class PhmrClinicalDocumentMapper {

  /**
   * Date-time pattern handed to the generator: fourteen digits of date and time followed by the
   * numeric zone offset from the Z letter, such as +0100.
   */
  private static final String DATE_TIME_FORMAT = "yyyyMMddHHmmssZ";

  /**
   * Date-only pattern of eight digits, also handed to the generator.
   */
  private static final String DATE_FORMAT = "yyyyMMdd";

  /**
   * Every local time in the document is Copenhagen wall-clock time. An instant at 12:00 UTC
   * becomes 13:00 under standard time and 14:00 under daylight saving time.
   */
  private static final ZoneId ZONE_ID = ZoneId.of("Europe/Copenhagen");

  /**
   * One factory is shared by every builder in the class, including the generator and the
   * DocumentationOf helper, so all elements come from the same factory.
   */
  private static final ObjectFactory objectFactory = new ObjectFactory();

  /**
   * The generator is configured once with the formats and zone above. Sections, codes and most
   * header elements here are built through it, so changing those constants changes every timestamp
   * in the output.
   */
  private static final ClinicalDocumentGenerator common =
      new ClinicalDocumentGenerator(objectFactory, DATE_TIME_FORMAT, DATE_FORMAT, ZONE_ID);

  /**
   * Separate builder for the documentationOf elements that depend on the measurements, built on
   * the same factory and generator.
   */
  private static final DocumentationOf documentationOf =
      new DocumentationOf(objectFactory, common);

  /**
   * Builds a complete document for one patient. The instant is converted once to local time, and
   * that single value is reused for the header, the profile times, the author and every
   * organizer's effective time, so all parts agree. The record target object is added to the
   * document as it is passed in.
   */
  public ClinicalDocument createMeasurementCda(
      String documentId,
      int version,
      Instant instant,
      String episodeOfCareLabel,
      Performer author,
      POCDMT000040RecordTarget recordTarget,
      List<Measurement> measurements) {
    LocalDateTime created = LocalDateTime.ofInstant(instant, ZONE_ID);
    POCDMT000040PatientRole patientRole = recordTarget.getPatientRole();
    // Picks the first patient id under root "1.2.208.176.1.2"; with no patient role or no such id,
    // the title ends in the text "null". Ids without a root are skipped.
    String patientIdentifier =
        patientRole != null
            ? patientRole.getIds().stream()
                .filter(ii -> "1.2.208.176.1.2".equals(ii.getRoot()))
                .map(II::getExtension)
                .findFirst()
                .orElse(null)
            : null;
    String title = "Målinger/observationer for " + patientIdentifier;
    // The generator receives the title built above, the local creation time and the caller's
    // version, and returns the bare document that the following steps fill in.
    ClinicalDocument doc = common.createDocument(documentId, title, created, null, version);
    // The document type code is taken from the parser's PHMR constant and placed in the LOINC code
    // system, identified by its OID.
    doc.setCode(
        common
            .code()
            .createCECode(
                CDADocumentParser.CDADocumentType.PHMR.getCode(),
                "2.16.840.1.113883.6.1",
                "Personal Health Monitoring Report",
                "LOINC"));

    // Both document-level template ids are added in one call and keep this order.
    doc.getTemplateIds()
        .addAll(common.II().createIIs("2.16.840.1.113883.10.20.9", "1.2.208.184.11.1"));

    // The documentationOf list ends up in this order: profile version, profile start and end time,
    // episode-of-care label, then the elements derived from the measurements.
    doc.getDocumentationOves()
        .add(common.documentationOf().createDocumentationOfProfileVersion("cmr-v1.0"));
    // Profile times use the document's creation time derived from the given instant.
    doc.getDocumentationOves()
        .add(common.documentationOf().createDocumentationOfProfileStartAndEndTime(created));
    // The episode-of-care label is tagged with its own OID root, separate from the document
    // template roots.
    doc.getDocumentationOves()
        .add(
            common
                .documentationOf()
                .createDocumentationOfEpisodeOfCareLabel(episodeOfCareLabel, "1.2.208.176.2.4"));

    // The measurement-derived elements are appended last, after the three fixed profile elements.
    doc.getDocumentationOves().addAll(documentationOf.createDocumentationOfs(measurements));

    // The author's time is the same creation time. The author and its represented organisation are
    // built from the given Performer.
    doc.getAuthors().add(common.author().createAuthorWithRepresentedOrgFromPerfomer(created, author));

    doc.setCustodian(common.createCustodian());

    doc.getRecordTargets().add(recordTarget);

    // The body is built last, from the same measurement list as the documentationOf elements.
    doc.setComponent(createBodyComponent(measurements, created));
    return doc;
  }

  /**
   * Always produces exactly three sections, even for an empty list. Sections with nothing to
   * report carry placeholder text instead of entries.
   */
  private POCDMT000040Component2 createBodyComponent(
      List<Measurement> measurements,
      LocalDateTime created) {

    List<POCDMT000040Component3> innerComponents = new ArrayList<>();
    innerComponents.add(createVitalSignsComponent(measurements, created));
    innerComponents.add(createResultsComponent(measurements, created));
    innerComponents.add(createMedicalEquipmentMentComponent(created));

    POCDMT000040StructuredBody structuredBody = common.createStructuredBody();
    innerComponents.forEach(innerComponent -> structuredBody.getComponents().add(innerComponent));

    // The outer component wraps the structured body, which becomes the document's single body.
    POCDMT000040Component2 outerComponent = objectFactory.createPOCDMT000040Component2();
    outerComponent.setStructuredBody(structuredBody);
    return outerComponent;
  }

  /**
   * When no measurement has a vital code, the section gets only its code and the placeholder text,
   * with no title or template ids. Otherwise it gets a title, a text, three template ids, and up
   * to one entry each for systolic pressure, diastolic pressure and pulse, in that order.
   */
  private POCDMT000040Component3 createVitalSignsComponent(
      List<Measurement> measurements,
      LocalDateTime created) {
    POCDMT000040Component3 vitalSignsComponent = objectFactory.createPOCDMT000040Component3();
    POCDMT000040Section section = common.createSection();
    section.setCode(common.code()
                        .createLoincCode(
                            CDASectionCode.PHMRVitalSigns
                                .getCode()));

    if (!containsVitalSigns(measurements)) {

      section.setText(common.createStrucDocText("No Vital Signs"));
      vitalSignsComponent.setSection(section);
      return vitalSignsComponent;
    }
    section.setTitle(common.createText("Vital Signs"));
    section.setText(common.createStrucDocText("Vital Signs"));
    section.getTemplateIds().addAll(common.createIIs("2.16.840.1.113883.10.20.1.16",
                                                     "2.16.840.1.113883.10.20.9.2"
            , "1.2.208.184.11.1"));

    List<POCDMT000040Entry> entries = section.getEntries();

    // findAny takes a single matching measurement. Further measurements with the same code produce
    // no extra entry.
    Optional<Measurement> vitalSignSystolic = measurements.stream()
        .filter(
            m -> m.getTranslationCode() == CDATranslationCode.ClinicalVitalSignSystolicBloodPressure)
        .findAny();

    if (vitalSignSystolic.isPresent()) {
      // Only the two template ids are passed here, so createPHMREntry gives this observation the
      // SNOMED "NI" code rather than an MDC code.
      POCDMT000040Entry systolicEntry = createPHMREntry(
          created,
          vitalSignSystolic.get(),
          CDATranslationCode.ClinicalVitalSignSystolicBloodPressure,
          "Blodtryk systolisk;Arm",
          "2.16.840.1.113883.10.20.1.31",
          "2.16.840.1.113883.10.20.9.8");
      entries.add(systolicEntry);
    }

    Optional<Measurement> vitalSignDiastolic = measurements.stream()
        .filter(
            m -> m.getTranslationCode() == CDATranslationCode.ClinicalVitalSignDiastolicBloodPressure)
        .findAny();

    if (vitalSignDiastolic.isPresent()) {
      POCDMT000040Entry diastolicEntry = createPHMREntry(
          created,
          vitalSignDiastolic.get(),
          CDATranslationCode.ClinicalVitalSignDiastolicBloodPressure,
          "Blodtryk diastolisk;Arm",
          "2.16.840.1.113883.10.20.1.31",
          "2.16.840.1.113883.10.20.9.8");
      entries.add(diastolicEntry);
    }

    Optional<Measurement> vitalSignPulse = measurements.stream()
        .filter(
            m -> m.getTranslationCode() == CDATranslationCode.ClinicalVitalSignPulse)
        .findAny();

    if (vitalSignPulse.isPresent()) {
      // Pulse passes the same template ids as the blood pressure entries, so it carries no MDC
      // code.
      POCDMT000040Entry pulseEntry = createPHMREntry(
          created,
          vitalSignPulse.get(),
          CDATranslationCode.ClinicalVitalSignPulse,
          "Puls;Hjerte",
          "2.16.840.1.113883.10.20.1.31",
          "2.16.840.1.113883.10.20.9.8");
      entries.add(pulseEntry);
    }

    vitalSignsComponent.setSection(section);
    return vitalSignsComponent;
  }

  /**
   * Returns false for a null or empty list, which makes the vital signs section fall back to its
   * placeholder. A list that holds only result codes also yields false.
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
   * @param measurement                 the measurement for the entry
   * @param cdaTranslationCode          the code used as translation in the code element for the entry
   * @param translationDisplayName      the displayname used as translation in the code element for
   *                                    the entry
   * @param observationTemplateIds      the template ids for the observation
   * @return the created entry containing a PHMR template
   */
  private POCDMT000040Entry createPHMREntry(
      LocalDateTime created,
      Measurement measurement,
      CDATranslationCode cdaTranslationCode,
      String translationDisplayName,
      String... observationTemplateIds) {

    // The structure built here goes from the entry to a cluster organizer, then to one component
    // that holds a single observation.
    POCDMT000040Entry entry = objectFactory.createPOCDMT000040Entry();

    // createOrganizer sets the status, mood, template id and time. The class code is set here
    // instead.
    POCDMT000040Organizer organizer = createOrganizer(created);
    organizer.setClassCode(XActClassDocumentEntryOrganizer.CLUSTER);

    POCDMT000040Component4 innerComponent = objectFactory.createPOCDMT000040Component4();

    POCDMT000040Observation observation =
        createMeasurementObservation(measurement, observationTemplateIds);

    // The value type depends on the translation code. Codes listed in hasStringValue get text, the
    // two codes in hasCodeValue get a SNOMED code, and every other code gets a quantity. For
    // example, ClinicalResultUrinGlucose yields text, UltraSoundResultFlow yields a SNOMED code
    // looked up from its value, and ClinicalResultMotherWeight falls through to createPQ with its
    // unit.
    ANY cdaValue = null;
    String value = measurement.getValue();

    if (hasStringValue(measurement)) {
      cdaValue = common.createText(value);
    } else if (hasCodeValue(measurement)) {
      // The switch only runs for the two codes that hasCodeValue accepts. Each case looks up the
      // SNOMED code for the raw value and passes the raw value as the second argument.
      switch (measurement.getTranslationCode()) {
        case FetusPresentation:
          cdaValue = common.createSnomedCode(FetusPresentation.getSnomedCode(value), value);
          break;
        case UltraSoundResultFlow:
          cdaValue = common.createSnomedCode(UltraSoundFlow.getSnowmedCode(value), value);
          break;
        default:
          break;
      }
    } else {
      // The value string is passed as it is, together with the measurement's unit.
      cdaValue = common.PQ().createPQ(measurement.getUnit(), value);
    }

    // Each observation carries exactly one value.
    observation.getValues().add(cdaValue);

    // Med template 2.16.840.1.113883.10.20.9.7 bruges en MDC-kode, ellers SNOMED CT "NI" (No information)
    CD observationCodeCD;
    // The check is done by content, so only callers that pass this id get the MDC code. In the
    // results section these are mother weight, gestation age, the four urine tests, edema, fetus
    // weight and symphysis-fundus.
    if (Arrays.asList(observationTemplateIds)
              .contains("2.16.840.1.113883.10.20.9.7")) {
      observationCodeCD = common.code().createMDCDynamicCode();
    } else {
      observationCodeCD = common.code().createSnomedCode("NI", "SNOMED CT");
    }
    // Translationslisten
    observationCodeCD.getTranslations().add(common.code()
                                                .createNpuCode(cdaTranslationCode.getCode(),
                                                               translationDisplayName));

    observation.setCode(observationCodeCD);

    // Assembly runs from the inside out: the observation goes into the component, the component
    // into the organizer, and the organizer into the entry.
    innerComponent.setObservation(observation);
    organizer.getComponents().add(innerComponent);
    entry.setOrganizer(organizer);

    return entry;
  }

  /**
   * These are the two codes whose values are turned into SNOMED codes by lookup. This list must
   * stay in step with the cases of the switch in createPHMREntry.
   */
  private boolean hasCodeValue(Measurement measurement) {
    return measurement.getTranslationCode().equals(CDATranslationCode.FetusPresentation)
        || measurement.getTranslationCode().equals(CDATranslationCode.UltraSoundResultFlow);
  }

  /**
   * These codes have their value written as plain text. A measurement without a translation code
   * makes this call throw a NullPointerException, because equals is called on the code.
   */
  private boolean hasStringValue(Measurement measurement) {
    return measurement.getTranslationCode().equals(CDATranslationCode.GestationAge)
        || measurement.getTranslationCode().equals(CDATranslationCode.ClinicalResultEdema)
        || measurement.getTranslationCode().equals(CDATranslationCode.ClinicalResultFetusActivityLife)
        || measurement.getTranslationCode().equals(CDATranslationCode.ClinicalResultUrinAlbumin)
        || measurement.getTranslationCode().equals(CDATranslationCode.ClinicalResultUrinLeukocytes)
        || measurement.getTranslationCode().equals(CDATranslationCode.ClinicalResultUrinNitrit)
        || measurement.getTranslationCode().equals(CDATranslationCode.ClinicalResultUrinGlucose)
            || measurement.getTranslationCode().equals(CDATranslationCode.ClinicalResultFetusActivityPulse);
  }

  /**
   * Every observation gets class OBS, mood EVN, the caller's template ids and a fresh random UUID
   * as its id. Two documents built from the same data therefore differ in these ids.
   */
  private POCDMT000040Observation createMeasurementObservation
      (Measurement measurement, String... templateIds) {
    POCDMT000040Observation observation = objectFactory.createPOCDMT000040Observation();
    observation.getClassCodes().add("OBS");
    observation.getTemplateIds().addAll(common.createIIs(templateIds));
    observation.setMoodCode(XActMoodDocumentObservation.EVN);
    observation.getIds().add(common.II().createId(
        "1.2.208.184",
        UUID.randomUUID().toString(),
        "MedCom"));

    // Two method codes are always added, both from the same code system OID. PNT comes first, then
    // AUT for ultrasound measurements or THP for all others.
    observation
        .getMethodCodes()
        .add(
            common.createCode(
                MethodCode.PNT().getCode(),
                "1.2.208.184.100.1",
                MethodCode.PNT().getDisplayName(),
                "MedCom Message Codes"));

    if (measurement.getUltrasound()) {
      observation
          .getMethodCodes()
          .add(
              common.createCode(
                  MethodCode.AUT().getCode(),
                  "1.2.208.184.100.1",
                  MethodCode.AUT().getDisplayName(),
                  "MedCom Message Codes"));
    } else {
      observation
          .getMethodCodes()
          .add(
              common.createCode(
                  MethodCode.THP().getCode(),
                  "1.2.208.184.100.1",
                  MethodCode.THP().getDisplayName(),
                  "MedCom Message Codes"));
    }

    return observation;
  }


  /**
   * Organizers never carry the measurement's own time. The effective time is built from the
   * document creation time, with null as the second argument.
   */
  private POCDMT000040Organizer createOrganizer(LocalDateTime created) {
    POCDMT000040Organizer organizer = objectFactory.createPOCDMT000040Organizer();
    organizer.setStatusCode(common.createStatusCode("Completed"));
    organizer.getMoodCodes().add("EVN");
    organizer
        .getTemplateIds()
        .addAll(
            common.createIIs(
                "2.16.840.1.113883.10.20.1.35"));

    organizer.setEffectiveTime(common.IVLTS().createIVLTS(created, null));
    return organizer;
  }

  /**
   * @param measurements a list of measurements with results
   * @param created      the timestamp of the document
   * @return a Component for the result section
   */
  private POCDMT000040Component3 createResultsComponent(
      List<Measurement> measurements,
      LocalDateTime created) {
    // Unlike the vital signs section, the title "Results" is set before the emptiness check, so an
    // empty results section still has a title.
    POCDMT000040Component3 component = objectFactory.createPOCDMT000040Component3();

    POCDMT000040Section section = common.createSection();
    section.setCode(common.code().createLoincCode(CDASectionCode.PHMRResults.getCode()));

    section.setTitle(common.createText("Results"));

    // Any measurement whose code is not vital makes this section non-empty. If none of those codes
    // matches a block below, the section keeps its "Results" text and template ids but has no
    // entries.
    if (!containsMeasurementForResultSection(measurements)) {
      section.setText(common.createStrucDocText("No Results"));
      component.setSection(section);
      return component;
    }

    section.setText(common.createStrucDocText("Results"));
    section.getTemplateIds().addAll(common.createIIs("2.16.840.1.113883.10.20.1.14",
                                                     "2.16.840.1.113883.10.20.9.14"
            , "1.2.208.184.11.1"));

    List<POCDMT000040Entry> entries = section.getEntries();

    // Entries follow this fixed order, not the order of the input list. Each code yields at most
    // one entry, because findAny returns a single match.
    Optional<Measurement> motherWeight = measurements.stream()
        .filter(
            m -> m.getTranslationCode() == CDATranslationCode.ClinicalResultMotherWeight)
        .findAny();

    if (motherWeight.isPresent()) {
      POCDMT000040Entry weightEntry = createPHMREntry(
          created,
          motherWeight.get(),
          CDATranslationCode.ClinicalResultMotherWeight,
          "Legeme vægt;Pt",
          "2.16.840.1.113883.10.20.1.31",
          "2.16.840.1.113883.10.20.9.8",
          "2.16.840.1.113883.10.20.9.7");
      entries.add(weightEntry);
    }

    // Gestation age also passes the MDC template id, but hasStringValue makes its value plain
    // text.
    Optional<Measurement> gestationAge = measurements.stream()
        .filter(
            m -> m.getTranslationCode() == CDATranslationCode.GestationAge)
        .findAny();

    if (gestationAge.isPresent()) {
      POCDMT000040Entry weightEntry = createPHMREntry(
          created,
          gestationAge.get(),
          CDATranslationCode.GestationAge,
          "Gestationsperiode varighed;Pt", // Duration of gestation period
          "2.16.840.1.113883.10.20.1.31",
          "2.16.840.1.113883.10.20.9.8",
          "2.16.840.1.113883.10.20.9.7");
      entries.add(weightEntry);
    }

    // The four urine tests all use the MDC template id, and their values are written as text.
    Optional<Measurement> urinAlbumin = measurements.stream()
        .filter(
            m -> m.getTranslationCode() == CDATranslationCode.ClinicalResultUrinAlbumin)
        .findAny();

    if (urinAlbumin.isPresent()) {
      POCDMT000040Entry weightEntry = createPHMREntry(
          created,
          urinAlbumin.get(),
          CDATranslationCode.ClinicalResultUrinAlbumin,
          "Albumin (semikvant);U",
          "2.16.840.1.113883.10.20.1.31",
          "2.16.840.1.113883.10.20.9.8",
          "2.16.840.1.113883.10.20.9.7");
      entries.add(weightEntry);
    }

    Optional<Measurement> urinGlucosis = measurements.stream()
        .filter(
            m -> m.getTranslationCode() == CDATranslationCode.ClinicalResultUrinGlucose)
        .findAny();

    if (urinGlucosis.isPresent()) {
      POCDMT000040Entry weightEntry = createPHMREntry(
          created,
          urinGlucosis.get(),
          CDATranslationCode.ClinicalResultUrinGlucose,
          "Glukose(semikvant);U",
          "2.16.840.1.113883.10.20.1.31",
          "2.16.840.1.113883.10.20.9.8",
          "2.16.840.1.113883.10.20.9.7");
      entries.add(weightEntry);
    }

    Optional<Measurement> urinNitrit = measurements.stream()
        .filter(
            m -> m.getTranslationCode() == CDATranslationCode.ClinicalResultUrinNitrit)
        .findAny();

    if (urinNitrit.isPresent()) {
      POCDMT000040Entry weightEntry = createPHMREntry(
          created,
          urinNitrit.get(),
          CDATranslationCode.ClinicalResultUrinNitrit,
          "Nitrit (semikvant);U",
          "2.16.840.1.113883.10.20.1.31",
          "2.16.840.1.113883.10.20.9.8",
          "2.16.840.1.113883.10.20.9.7");
      entries.add(weightEntry);
    }

    Optional<Measurement> urinLeuko = measurements.stream()
        .filter(
            m -> m.getTranslationCode() == CDATranslationCode.ClinicalResultUrinLeukocytes)
        .findAny();

    if (urinLeuko.isPresent()) {
      POCDMT000040Entry weightEntry = createPHMREntry(
          created,
          urinLeuko.get(),
          CDATranslationCode.ClinicalResultUrinLeukocytes,
          "Leukocytter(semikvant);U",
          "2.16.840.1.113883.10.20.1.31",
          "2.16.840.1.113883.10.20.9.8",
          "2.16.840.1.113883.10.20.9.7");
      entries.add(weightEntry);
    }

    Optional<Measurement> edema = measurements.stream()
        .filter(
            m -> m.getTranslationCode() == CDATranslationCode.ClinicalResultEdema)
        .findAny();

    if (edema.isPresent()) {
      POCDMT000040Entry edemaEntry = createPHMREntry(
          created,
          edema.get(),
          CDATranslationCode.ClinicalResultEdema,
          "Ødem;Pt",
          "2.16.840.1.113883.10.20.1.31",
          "2.16.840.1.113883.10.20.9.8",
          "2.16.840.1.113883.10.20.9.7");
      entries.add(edemaEntry);
    }

    // Fetus presentation gets a SNOMED coded value. With only two template ids, it also gets the
    // NI observation code.
    Optional<Measurement> fetusPresentation = measurements.stream()
        .filter(
            m -> m.getTranslationCode() == CDATranslationCode.FetusPresentation)
        .findAny();

    if (fetusPresentation.isPresent()) {
      POCDMT000040Entry fetusPresentationEntry = createPHMREntry(
          created,
          fetusPresentation.get(),
          CDATranslationCode.FetusPresentation,
          "Fosterpræsentation",
          "2.16.840.1.113883.10.20.1.31",
          "2.16.840.1.113883.10.20.9.8"
      );
      entries.add(fetusPresentationEntry);
    }

    // Fetus weight has no special value handling, so it becomes a quantity with its unit, under an
    // MDC observation code.
    Optional<Measurement> fetusWeight = measurements.stream()
        .filter(
            m -> m.getTranslationCode() == CDATranslationCode.FetusWeight)
        .findAny();

    if (fetusWeight.isPresent()) {
      POCDMT000040Entry fetusWeightEntry = createPHMREntry(
          created,
          fetusWeight.get(),
          CDATranslationCode.FetusWeight,
          "Legeme;Foster",
          "2.16.840.1.113883.10.20.1.31",
          "2.16.840.1.113883.10.20.9.8",
          "2.16.840.1.113883.10.20.9.7"
      );
      entries.add(fetusWeightEntry);
    }

    Optional<Measurement> symphesisFundus = measurements.stream()
        .filter(
            m -> m.getTranslationCode() == CDATranslationCode.ClinicalResultSymphesisFundus)
        .findAny();

    if (symphesisFundus.isPresent()) {
      POCDMT000040Entry symhesisFundusEntry = createPHMREntry(
          created,
          symphesisFundus.get(),
          CDATranslationCode.ClinicalResultSymphesisFundus,
          "Symfyse-fundus;Pt",
          "2.16.840.1.113883.10.20.1.31",
          "2.16.840.1.113883.10.20.9.8",
          "2.16.840.1.113883.10.20.9.7"
      );
      entries.add(symhesisFundusEntry);
    }

    // Fetal activity and fetal pulse both pass two template ids, and hasStringValue writes both
    // values as text.
    Optional<Measurement> fetusActivity = measurements.stream()
        .filter(
            m -> m.getTranslationCode() == CDATranslationCode.ClinicalResultFetusActivityLife)
        .findAny();

    if (fetusActivity.isPresent()) {
      POCDMT000040Entry fetusActivityEntry = createPHMREntry(
          created,
          fetusActivity.get(),
          CDATranslationCode.ClinicalResultFetusActivityLife,
          "(Fosteraktivitet) Liv",
          "2.16.840.1.113883.10.20.1.31",
          "2.16.840.1.113883.10.20.9.8");
      entries.add(fetusActivityEntry);
    }

    Optional<Measurement> fetusPulse = measurements.stream()
        .filter(
            m -> m.getTranslationCode() == CDATranslationCode.ClinicalResultFetusActivityPulse)
        .findAny();

    if (fetusPulse.isPresent()) {
      POCDMT000040Entry fetusPulseEntry = createPHMREntry(
          created,
          fetusPulse.get(),
          CDATranslationCode.ClinicalResultFetusActivityPulse,
          "Puls;Foster",
          "2.16.840.1.113883.10.20.1.31",
          "2.16.840.1.113883.10.20.9.8"
      );
      entries.add(fetusPulseEntry);
    }

    // The ultrasound results from here on pass two template ids, so they get the NI observation
    // code. All of them except flow are written as quantities.
    Optional<Measurement> weightDeviation = measurements.stream()
        .filter(
            m -> m.getTranslationCode() == CDATranslationCode.UltraSoundResultWeightDeviation)
        .findAny();

    if (weightDeviation.isPresent()) {
      POCDMT000040Entry weightDevEntry = createPHMREntry(
          created,
          weightDeviation.get(),
          CDATranslationCode.UltraSoundResultWeightDeviation,
          "Foster—Legeme(aktuel-norm)",
          "2.16.840.1.113883.10.20.1.31",
          "2.16.840.1.113883.10.20.9.8"
      );
      entries.add(weightDevEntry);
    }

    Optional<Measurement> afi = measurements.stream()
        .filter(
            m -> m.getTranslationCode() == CDATranslationCode.UltraSoundResultAmnioticFluidAFI)
        .findAny();

    if (afi.isPresent()) {
      POCDMT000040Entry afiEntry = createPHMREntry(
          created,
          afi.get(),
          CDATranslationCode.UltraSoundResultAmnioticFluidAFI,
          "Livmoder—Amnionvæske volumen",
          "2.16.840.1.113883.10.20.1.31",
          "2.16.840.1.113883.10.20.9.8"
      );
      entries.add(afiEntry);
    }

    // Flow is the second code that takes a SNOMED value, mapped through the UltraSoundFlow lookup.
    Optional<Measurement> flow = measurements.stream()
        .filter(
            m -> m.getTranslationCode() == CDATranslationCode.UltraSoundResultFlow)
        .findAny();

    if (flow.isPresent()) {
      POCDMT000040Entry flowEntry = createPHMREntry(
          created,
          flow.get(),
          CDATranslationCode.UltraSoundResultFlow,
          "obstetrisk Doppler-ultralydsscanning",
          "2.16.840.1.113883.10.20.1.31",
          "2.16.840.1.113883.10.20.9.8"
      );
      entries.add(flowEntry);
    }

    Optional<Measurement> cervix = measurements.stream()
        .filter(
            m -> m.getTranslationCode() == CDATranslationCode.UltraSoundResulCervix)
        .findAny();

    if (cervix.isPresent()) {
      POCDMT000040Entry cervixEntry = createPHMREntry(
          created,
          cervix.get(),
          CDATranslationCode.UltraSoundResulCervix,
          "Pt—Cervix uteri",
          "2.16.840.1.113883.10.20.1.31",
          "2.16.840.1.113883.10.20.9.8"
      );
      entries.add(cervixEntry);
    }

    Optional<Measurement> dvp = measurements.stream()
        .filter(
            m -> m.getTranslationCode() == CDATranslationCode.UltraSoundResultAmnioticFluidDVP)
        .findAny();

    if (dvp.isPresent()) {
      POCDMT000040Entry dvpEntry = createPHMREntry(
          created,
          dvp.get(),
          CDATranslationCode.UltraSoundResultAmnioticFluidDVP,
          "Livmoder—Amnionvæske lomme",
          "2.16.840.1.113883.10.20.1.31",
          "2.16.840.1.113883.10.20.9.8"
      );
      entries.add(dvpEntry);
    }

    component.setSection(section);
    return component;
  }

  /**
   * Returns true when at least one code is not vital, so a mixed list fills both sections. A null
   * or empty list leaves both sections with their placeholders.
   */
  private boolean containsMeasurementForResultSection(List<Measurement> measurements) {
    if (measurements == null || measurements.isEmpty()) {
      return false;
    }
    return measurements.stream()
        .map(Measurement::getTranslationCode)
        .anyMatch(cdaTranslationCode -> !cdaTranslationCode.isVital());
  }

  /**
   * Always builds a placeholder section: three template ids, the LOINC section code, a title and
   * the text "No Medical Equipment", with no entries.
   */
  private POCDMT000040Component3 createMedicalEquipmentMentComponent(LocalDateTime created) {
    POCDMT000040Component3 component = objectFactory.createPOCDMT000040Component3();

    POCDMT000040Section section = common.createSection();
    section
        .getTemplateIds()
        .addAll(
            common.createIIs(
                "2.16.840.1.113883.10.20.1.7",
                "2.16.840.1.113883.10.20.9.1"
              , "1.2.208.184.11.1"));

    section.setCode(common.code()
                        .createLoincCode(CDASectionCode.PHMRMedicalEquipment.getCode()));
    section.setTitle(common.createText("Medical Equipment"));
    section.setText(common.createStrucDocText("No Medical Equipment"));

    component.setSection(section);
    return component;
  }

}
