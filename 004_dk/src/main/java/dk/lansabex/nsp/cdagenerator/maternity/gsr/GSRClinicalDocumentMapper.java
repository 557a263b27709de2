/*
 * Builds an HL7 CDA ClinicalDocument for a pregnancy record as a tree of org.hl7.v3 objects, all
 * made through one static ObjectFactory. createDocumentWithMandatoryParts assembles the header
 * (patient, author, custodian, ids, version, service event) and an empty structured body. Each
 * public create...Component method returns a section wrapped in its own component object. Those
 * methods turn caller values into section entries or organizer components through the overloaded
 * addObservation and addProcedure helpers, and most of those helpers skip null or empty values.
 * The small create... builders at the end make the data types everything else is assembled from:
 * ids, codes, qualifiers, names, addresses, timestamps and intervals. No state is shared between
 * calls except the factory and the format constants, so the component methods can be called in any
 * order and any number of times.
 */
package dk.lansabex.nsp.cdagenerator.maternity.gsr;

import dk.lansabex.nsp.cdagenerator.maternity.Address;
import dk.lansabex.nsp.cdagenerator.maternity.Location;
import dk.lansabex.nsp.cdagenerator.maternity.Name;
import dk.lansabex.nsp.cdagenerator.maternity.Performer;
import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.cdagenerator.maternity.TelecomAddress;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAAbsenceType;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAAssessmentLevelValueSet;
import dk.lansabex.nsp.maternity.cdadefinitions.CDABirthPlacesValueSet;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAFertilityTreatmentValueSet;
import dk.lansabex.nsp.maternity.cdadefinitions.CDALowHighValueSet;
import dk.lansabex.nsp.maternity.cdadefinitions.CDARhesusAntibodyValueSet;
import dk.lansabex.nsp.maternity.cdadefinitions.CDARhesusDValueSet;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAYesNoValueSet;

import java.math.BigInteger;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedList;
import java.util.List;

import org.hl7.v3.AD;
import org.hl7.v3.ANY;
import org.hl7.v3.ActRelationshipHasComponent;
import org.hl7.v3.BN;
import org.hl7.v3.CD;
import org.hl7.v3.CE;
import org.hl7.v3.CR;
import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.ED;
import org.hl7.v3.II;
import org.hl7.v3.INT;
import org.hl7.v3.IVLTS;
import org.hl7.v3.IVXBTS;
import org.hl7.v3.ON;
import org.hl7.v3.ObjectFactory;
import org.hl7.v3.PN;
import org.hl7.v3.POCDMT000040Author;
import org.hl7.v3.POCDMT000040Component2;
import org.hl7.v3.POCDMT000040Component3;
import org.hl7.v3.POCDMT000040Component5;
import org.hl7.v3.POCDMT000040Custodian;
import org.hl7.v3.POCDMT000040DocumentationOf;
import org.hl7.v3.POCDMT000040EntryRelationship;
import org.hl7.v3.POCDMT000040InfrastructureRootTypeId;
import org.hl7.v3.POCDMT000040Observation;
import org.hl7.v3.POCDMT000040Organization;
import org.hl7.v3.POCDMT000040Organizer;
import org.hl7.v3.POCDMT000040Performer2;
import org.hl7.v3.POCDMT000040Procedure;
import org.hl7.v3.POCDMT000040RecordTarget;
import org.hl7.v3.POCDMT000040Section;
import org.hl7.v3.POCDMT000040StructuredBody;
import org.hl7.v3.PQ;
import org.hl7.v3.ST;
import org.hl7.v3.StatusCode;
import org.hl7.v3.TEL;
import org.hl7.v3.TS;
import org.hl7.v3.XActClassDocumentEntryOrganizer;
import org.hl7.v3.XActMoodDocumentObservation;
import org.hl7.v3.XActRelationshipEntryRelationship;
import org.hl7.v3.XDocumentProcedureMood;

/**
 * Holds no per-instance state. Every method reads only its arguments, the static factory and the
 * constants, and it writes only to objects it creates or to sections, organizers, lists and codes
 * passed in by the caller.
 */
public class GSRClinicalDocumentMapper {

  /**
   * Pattern for full timestamps: the four-digit year through the seconds, followed by the numeric
   * zone offset that the letter Z prints, such as +0100.
   */
  private static final String DATE_TIME_FORMAT = "yyyyMMddHHmmssZ";
  /**
   * Pattern for date-only values: eight digits, year then month then day, with no time part and no
   * offset.
   */
  private static final String DATE_FORMAT = "yyyyMMdd";

  /**
   * Every Instant is rendered in this zone, so both the printed offset and the calendar date
   * follow Danish local time, daylight saving included.
   */
  private static final ZoneId ZONE_ID = ZoneId.of("Europe/Copenhagen");

  /**
   * One factory is shared by all instances.
   */
  private static ObjectFactory objectFactory = new ObjectFactory();


  /**
   * Builds the document header in a fixed sequence and ends with an empty structured body. The
   * same created instant becomes the document effective time, the author time and the start of the
   * service event. identifier must be non-null, because it is upper-cased both here and in
   * createDocument for the id and the set id.
   */
  public ClinicalDocument createDocumentWithMandatoryParts(String identifier,
                                                           Instant created,
                                                           int version,
                                                           String pregnancyCourseID,
                                                           ServiceActor author,
                                                           String personIdentifier,
                                                           Name name,
                                                           Address address) {
    // createDocument fills the fixed header fields and the id and time; the parts that depend on
    // the other arguments are appended below.
    var clinicalDocument = createDocument(identifier, created);

    clinicalDocument.getRecordTargets().add(createRecordTarget(personIdentifier, name, address));

    clinicalDocument.getAuthors().add(createAuthor(created, author));

    clinicalDocument.setCustodian(createCustodian());
    // The set id repeats the root and the upper-cased identifier of the document id, so the id and
    // the set id always carry the same extension text.
    clinicalDocument.setSetId(createId("1.2.208.184", identifier.toUpperCase(), "MedCom"));
    // The int is widened to a BigInteger, so zero and negative versions pass through unchanged.
    clinicalDocument.setVersionNumber(createVersionNumber(version));

    // pregnancyCourseID may be null, in which case the service event carries only its time
    // interval and no id.
    clinicalDocument.getDocumentationOves().add(createDocumentatonOf(created, pregnancyCourseID));

    // The body starts with no sections; the component methods below return their sections
    // separately and do not add them here.
    clinicalDocument.setComponent(createBodyComponent());

    return clinicalDocument;
  }

  /**
   * Builds the patient participant. The identifier always produces an id element, while the name
   * and the address are each optional and skipped when null.
   */
  public POCDMT000040RecordTarget createRecordTarget(String personIdentifier, Name name, Address address) {

    var recordTarget = objectFactory.createPOCDMT000040RecordTarget();

    recordTarget.getTypeCodes().add("RCT");
    recordTarget.setContextControlCode("OP");
    recordTarget.getTemplateIds().addAll(createIIs("2.16.840.1.113883.10.12.101", "1.2.208.184.17.10.2"));

    var patientRole = objectFactory.createPOCDMT000040PatientRole();
    patientRole.getClassCodes().add("PAT");
    // A null personIdentifier still produces an id with a root and an authority name, because
    // createId simply leaves out the missing extension.
    patientRole.getIds().add(createId("1.2.208.176.1.2", personIdentifier, "CPR"));

    // Without a name no patient element is made, so the gender code is left out as well, even for
    // an identifier that would give one.
    if (name != null) {
      var patient = objectFactory.createPOCDMT000040Patient();
      patient.getClassCodes().add("PSN");
      patient.setDeterminerCode("INSTANCE");
      patient.getNames().add(createPersonName(name.getGivenName(), name.getMiddleName(), name.getFamilyName()));
      // the last digit of the CPR number gives the gender, even digits are female, odd digits male
      if (personIdentifier != null && personIdentifier.length() == 10) {
        // substring(9) is the tenth and last character. An identifier ending in 3 gives M and one
        // ending in 4 gives F. A non-digit last character is not found among the odd digits and so
        // also gives F.
        var male = "13579".contains(personIdentifier.substring(9));
        // The two-argument createCode passes a null display name, so the gender code goes out with
        // code and code system only.
        patient.setAdministrativeGenderCode(createCode(male ? "M" : "F", "2.16.840.1.113883.5.1"));
      }
      patientRole.setPatient(patient);
    }

    if (address != null) {
      // The address parts are passed through unchanged; createAddress drops the null ones and
      // emits the rest in street, postal code, city, country order.
      patientRole.getAddrs().add(createAddress(address.getStreetAddressLine1(), address.getStreetAddressLine2(),
        address.getPostalCode(), address.getCity(), address.getCountry()));
    }

    recordTarget.setPatientRole(patientRole);

    return recordTarget;
  }

  /**
   * Builds the language section with up to three observations: translator need with the language
   * nested under it, nationality, and free-text extra information. Each is left out when its value
   * is null, and the two text observations also when their text is empty.
   */
  public POCDMT000040Component3 createLanguageComponent(
    Instant updated, ServiceActor serviceActor,
    Boolean needsTranslator, String language, String nationality, String additionalInfo) {

    var component = objectFactory.createPOCDMT000040Component3();

    var section = createSection("1.2.208.184.17.10.17", "Sprog");
    section.getAuthors().add(createAuthor(updated, serviceActor));

    // The Boolean overload returns null for a null needsTranslator, and that null result is what
    // gates the nested language observation below.
    var needsTranslatorObservation = addObservation(section, "1.2.208.184.17.10.15",
      createSnomedCode("445075008", "Behov for tolkebistand"), needsTranslator);

    // The language is nested inside the translator observation, so it is written only when
    // needsTranslator is non-null.
    if (needsTranslatorObservation != null && language != null && !language.isEmpty()) {
      var entryRelationship = objectFactory.createPOCDMT000040EntryRelationship();
      // COMP marks the language as a part of the translator observation rather than as a separate
      // entry of the section.
      entryRelationship.setTypeCode(XActRelationshipEntryRelationship.COMP);

      var languageObservation = createObservation("1.2.208.184.17.10.14", createSnomedCode("61909002", "Sprog"));
      // The language goes in as ED text, the same text type the section-level String overloads
      // produce.
      languageObservation.getValues().add(createED(language));

      entryRelationship.setObservation(languageObservation);
      needsTranslatorObservation.getEntryRelationships().add(entryRelationship);
    }

    addObservation(section, "1.2.208.184.17.10.16",
      createSnomedCode("365456003", "Nationalitet oprindelse"), nationality);

    addObservation(section, "1.2.208.184.17.10.177",
      createSnomedCode("49634009", "Diverse"), additionalInfo);

    component.setSection(section);

    return component;
  }

  /**
   * Maps the marital and housing enums to coded observations. A null enum leaves its observation
   * out, so the section can end up with an author and no entries.
   */
  public POCDMT000040Component3 createSocialConditionsComponent(Instant updated, ServiceActor serviceActor,
                                                                MaritalStatusType maritalStatus, HousingStatusType housingStatus) {
    var component = objectFactory.createPOCDMT000040Component3();

    var section = createSection("1.2.208.184.17.10.176", "Sociale forhold");
    section.getAuthors().add(createAuthor(updated, serviceActor));

    if (maritalStatus != null) {
      CD value;
      switch (maritalStatus) {
        case MARRIED:
          value = createSnomedCode("87915002", "Gift");
          break;
        case SEPARATED:
          value = createSnomedCode("13184001", "Separeret");
          break;
        case DIVORCED:
          value = createSnomedCode("20295000", "Skilt");
          break;
        case WIDOW:
          value = createSnomedCode("33553000", "Enke");
          break;
        // Any constant not matched above falls to the single code, which is the same code the
        // housing branch uses for not living together.
        default:
          value = createSnomedCode("125681006", "Enlig");
          break;
      }
      // The section CD overload always adds an observation, and value is never null here because
      // every switch path assigns one.
      addObservation(section, "1.2.208.184.17.10.173", createSnomedCode("125680007", "Ægteskabelig status"), value);
    }

    if (housingStatus != null) {
      // Only COHABITAT counts as living together; every other non-null housing value shares the
      // single code.
      CD value = housingStatus == HousingStatusType.COHABITAT
        ? createSnomedCode("430618002", "Samlevende")
        : createSnomedCode("125681006", "Enlig");
      addObservation(section, "1.2.208.184.17.10.175", createSnomedCode("4683004", "Boligforhold"), value);
    }

    component.setSection(section);

    return component;
  }

  /**
   * Writes one organizer per previous birth as a section entry. Each organizer holds the birth
   * observations and one nested organizer per child, and null lists of births or of children are
   * treated as empty.
   */
  public POCDMT000040Component3 createPreviousBirthsComponent(Instant updated, ServiceActor serviceActor,
                                                              List<PreviousBirth> previousBirths) {
    var component = objectFactory.createPOCDMT000040Component3();

    var section = createSection("1.2.208.184.17.10.33", "Tidligere fødsler");
    section.getAuthors().add(createAuthor(updated, serviceActor));

    // A null list is swapped for an empty one, so the loop runs zero times and the section keeps
    // only its author and title.
    for (var birth : previousBirths != null ? previousBirths : List.<PreviousBirth>of()) {
      var organizer = createOrganizer("1.2.208.184.17.10.32");

      if (birth.getYear() != null) {
        // The birth year is set as the organizer's own time rather than as an observation, so it
        // is written even when every observation below is skipped.
        organizer.setEffectiveTime(createYear(birth.getYear()));
      }

      // Gestational age becomes a PQ with unit d, so 280 gives value "280" with unit d; a null age
      // adds nothing.
      addObservation(organizer, "1.2.208.184.17.10.25",
        createSnomedCode("366323009", "Gestationsalder"), "d", birth.getGestationAge());
      // These two observations pass no code, so createObservation gives each a code with null
      // flavor NI; the text becomes ST, and null or empty text adds nothing.
      addObservation(organizer, "1.2.208.184.17.10.27", null, birth.getCourseOfPregnancy());
      addObservation(organizer, "1.2.208.184.17.10.28", null, birth.getCourseOfBirth());

      // The check keeps the switch from running on null, which would throw before any observation
      // is built.
      if (birth.getPerceivedQualityOfBirth() != null) {
        CD value;
        switch (birth.getPerceivedQualityOfBirth()) {
          case GOOD:
            value = createSnomedCode("20572008", "Good");
            break;
          case BAD:
            value = createSnomedCode("556001", "Bad");
            break;
          // Every constant other than GOOD and BAD is coded as normal.
          default:
            value = createSnomedCode("17621005", "Normal");
        }
        // The trailing null selects the ANY/status overload, which adds the CD value with no
        // status and an NI code.
        addObservation(organizer, "1.2.208.184.17.10.29", null, value, null);
      }

      addObservation(organizer, "1.2.208.184.17.10.30",
        createSnomedCode("2858002", "Puerperal infektion (barselsfeber)"), birth.getPuerperalInfection());

      var loc = birth.getPlaceOfBirth();
      if (loc != null) {
        // The fixed birth-place value is never null, so obs is always a real observation here and
        // addLocation can append the address, name and SOR id to its values.
        var obs = addObservation(organizer, "1.2.208.184.17.10.34",
          createSnomedCode("366344009", "Fund vedr. forhold omkring fødsel"),
          createSnomedCode("169815003", "Fødested"));
        addLocation(obs, loc);
      }

      // Each child becomes its own organizer, nested inside the birth organizer through a
      // Component4 rather than added as a section entry.
      for (var child : birth.getChildren() != null ? birth.getChildren() : List.<PreviousBornChild>of()) {
        var childOrganizer = createOrganizer("1.2.208.184.17.10.187");
        // true codes the child as stillborn and false as live-born; a null flag leaves the outcome
        // observation out.
        if (child.getStillborn() != null) {
          addObservation(childOrganizer, "1.2.208.184.17.10.23",
            createSnomedCode("302080006", "Fødselsudfald"),
            child.getStillborn() ? createSnomedCode("237364002", "Dødfødt") : createSnomedCode("281050002", "Levendefødt"),
            null);
        }
        // Only GIRL gives the girl code; any other non-null gender is coded as boy.
        if (child.getGender() != null) {
          addObservation(childOrganizer, "1.2.208.184.17.10.24",
            createSnomedCode("302081005", "Køn"),
            child.getGender() == GenderType.GIRL ? createSnomedCode("169839008", "Pige") : createSnomedCode("169838000", "Dreng"),
            null);
        }
        // Birth weight is a PQ in grams, so 3500 gives value "3500" with unit g; a null weight
        // adds nothing.
        addObservation(childOrganizer, "1.2.208.184.17.10.26",
          createSnomedCode("364589006", "Fødselsvægt"), "g", child.getWeight());
        addObservation(childOrganizer, "1.2.208.184.17.10.31",
          createSnomedCode("406221003", "Barnets nuværende tilstand"), child.getCurrentCondition());

        var childComponent = objectFactory.createPOCDMT000040Component4();
        childComponent.setOrganizer(childOrganizer);
        organizer.getComponents().add(childComponent);
      }

      // The birth organizer is wrapped in an entry and added to the section only after all its
      // children are attached to it.
      var entry = objectFactory.createPOCDMT000040Entry();
      entry.setOrganizer(organizer);
      section.getEntries().add(entry);
    }

    component.setSection(section);

    return component;
  }

  /**
   * Builds the term calculation section, with one organizer holding the last period date, the
   * cycle length range, the term date with an optional certainty mark, and a comment.
   */
  public POCDMT000040Component3 createTermCalculationComponent(
    Instant updated, ServiceActor serviceActor,
    LocalDate lastMensDate, Integer cycleMin, Integer cycleMax, LocalDate termDate,
    String termComment, Boolean calcCertain) {
    var component = objectFactory.createPOCDMT000040Component3();

    var section = createSection("1.2.208.184.17.10.44", "Terminsberegning");
    section.getAuthors().add(createAuthor(updated, serviceActor));

    // The organizer is built only if at least one of these fields is set. calcCertain alone does
    // not trigger it, and it is used only when a term date observation exists.
    if (lastMensDate != null || cycleMin != null || cycleMax != null || termDate != null || termComment != null) {
      var entry = objectFactory.createPOCDMT000040Entry();

      var organizer = createOrganizer("1.2.208.184.17.10.43");
      addObservation(organizer, "1.2.208.184.17.10.40",
        createSnomedCode("161713000", "Sidste menstruations 1. dag"), lastMensDate);
      // cycleMin and cycleMax become an interval whose bounds are plain numbers, so 28 and 30 give
      // low "28" and high "30"; a missing bound is flagged NA, and the observation is skipped only
      // when both are missing.
      addObservation(organizer, "1.2.208.184.17.10.41",
        createSnomedCode("289891001", "Menstruationscyklus"), cycleMin, cycleMax);
      var termDateObservation = addObservation(organizer, "1.2.208.184.17.10.42",
        createSnomedCode("289206005", "Termin"), termDate);
      // Certainty is written as an interpretation code, so the term date remains the observation's
      // only value.
      if (termDateObservation != null && calcCertain != null) {
        termDateObservation.getInterpretationCodes().add(calcCertain
          ? createCode("255545003", "2.16.840.1.113883.6.96", "Sikker")
          : createCode("64957009", "2.16.840.1.113883.6.96", "Usikker"));
      }
      // No code is passed, so the comment is ST text under an NI code, and a null or empty comment
      // adds nothing.
      addObservation(organizer, "1.2.208.184.17.10.46", null, termComment);

      entry.setOrganizer(organizer);
      section.getEntries().add(entry);
    }

    component.setSection(section);

    return component;
  }

  /**
   * A null ultrasound date gives a section with its title and author but no entry, because the
   * LocalDate overload skips null values.
   */
  public POCDMT000040Component3 createUltrasoundComponent(Instant updated, ServiceActor serviceActor,
                                                          LocalDate ultraSoundTermDate) {
    var component = objectFactory.createPOCDMT000040Component3();

    var section = createSection("1.2.208.184.17.10.179", "Ultralydsfastsat termin");
    section.getAuthors().add(createAuthor(updated, serviceActor));

    addObservation(section, "1.2.208.184.17.10.45",
      createSnomedCode("738070007", "Ultralydfastsat termin"), ultraSoundTermDate);

    component.setSection(section);

    return component;
  }

  /**
   * Writes one fertility observation that holds the treatment code, the comment text, or both in
   * that order; with neither, the section has no entry.
   */
  public POCDMT000040Component3 createFertilityTreatmentComponent(Instant updated, ServiceActor serviceActor,
                                                                  FertilityTreatmentType treatment, String comment) {
    var component = objectFactory.createPOCDMT000040Component3();

    var section = createSection("1.2.208.184.17.10.48", "Fertilitetsbehandling");
    section.getAuthors().add(createAuthor(updated, serviceActor));

    if (treatment != null || (comment != null && !comment.isEmpty())) {
      var observation = addObservation(section, "1.2.208.184.17.10.47",
        createSnomedCode("63487001", "Fertilitetsbehandling"));
      if (treatment != null) {
        // The value set is looked up by position, so FertilityTreatmentType and
        // CDAFertilityTreatmentValueSet must list corresponding constants in the same order, and
        // an ordinal past the end of the value set throws. The constant's name is used as the
        // display name.
        var valueSet = CDAFertilityTreatmentValueSet.values()[treatment.ordinal()];
        observation.getValues().add(createSnomedCode(valueSet.getCode(), valueSet.name()));
      }
      if (comment != null && !comment.isEmpty()) {
        // The comment is added as ST beside the coded value, so this observation can carry two
        // values.
        observation.getValues().add(createText(comment));
      }
    }

    component.setSection(section);

    return component;
  }

  /**
   * Builds the first prenatal risk subsection, which has no title and is wrapped as a Component5
   * so it can be nested in the enclosing risk section.
   */
  public POCDMT000040Component5 createPrenatalRiskAssessment1(Instant updated, ServiceActor serviceActor,
                                                              String familyHistory, Boolean consanguinity,
                                                              Boolean trimester1Scanning, Boolean trimester2Scanning,
                                                              Boolean riskAssessment) {
    var s = createSection("1.2.208.184.17.10.54", null);
    s.getAuthors().add(createAuthor(updated, serviceActor));

    addObservation(s, "1.2.208.184.17.10.49",
      createSnomedCode("57177007", "Familiehistorie"), familyHistory);

    if (consanguinity != null) {
      // A non-null consanguinity always adds the observation, but only true gives it a value, so
      // false is written as an observation without a value.
      var consanguinityObservation = addObservation(s, "1.2.208.184.17.10.50",
        createSnomedCode("160475008", "Familieanamnese: konsangvinitet"));
      if (consanguinity) {
        consanguinityObservation.getValues().add(createSnomedCode("842009", "Konsangvinitet"));
      }
    }

    // Scan requests are procedures, and only an explicit true adds one; false and null are treated
    // alike and add nothing.
    if (Boolean.TRUE.equals(trimester1Scanning)) {
      // Each call builds a fresh code, so the qualifier that addProcedure appends to it does not
      // reach the other scan request.
      addProcedure(s, "1.2.208.184.17.10.51", createSnomedCode("241491007", "Scanning ønskes"),
        createQualifier("255246003", "1. trimester"));
    }

    if (Boolean.TRUE.equals(trimester2Scanning)) {
      addProcedure(s, "1.2.208.184.17.10.52", createSnomedCode("241491007", "Scanning ønskes"),
        createQualifier("255247007", "2. trimester"));
    }

    if (Boolean.TRUE.equals(riskAssessment)) {
      addProcedure(s, "1.2.208.184.17.10.53", createSnomedCode("713076009", "Risikovurdering ønskes"));
    }

    return subComponent(s);
  }

  /**
   * Unlike the other risk subsections, serviceActor is the last parameter here, so callers must
   * pass the arguments in this order.
   */
  public POCDMT000040Component5 createPrenatalRiskAssessment2(Instant updated, Boolean severalRiskFactors,
                                                              String comment, ServiceActor serviceActor) {
    var s = createSection("1.2.208.184.17.10.61", null);
    s.getAuthors().add(createAuthor(updated, serviceActor));

    // Both observations are skipped when their value is null, and the comment also when it is
    // empty.
    addObservation(s, "1.2.208.184.17.10.188",
      createSnomedCode("80943009", "Flere risikofaktorer"), severalRiskFactors);
    addObservation(s, "1.2.208.184.17.10.189",
      createSnomedCode("281296001", "Kommentar"), comment);

    return subComponent(s);
  }

  /**
   * Each of the three inputs adds its own entry only when non-null, so the subsection may hold
   * nothing but its author.
   */
  public POCDMT000040Component5 createPrenatalRiskAssessment3(Instant updated, ServiceActor serviceActor,
                                                              LocalDate doubleTest, LocalDate trimester1ScanDate,
                                                              LowHighType downsProbability) {
    var s = createSection("1.2.208.184.17.10.180", null);
    s.getAuthors().add(createAuthor(updated, serviceActor));

    if (doubleTest != null) {
      // The double test date becomes the procedure's effective time; no qualifier or status is
      // set.
      addProcedure(s, "1.2.208.184.17.10.55", createSnomedCode("275834009", "Doubletest"), doubleTest);
    }

    if (trimester1ScanDate != null) {
      // The scan is recorded as a completed procedure carrying the first-trimester qualifier and
      // the scan date as effective time.
      addProcedure(s, "1.2.208.184.17.10.56", createSnomedCode("241491007", "Ultralydsscanning"),
        createQualifier("255246003", "1. trimester"), trimester1ScanDate, createCode("completed"));
    }

    if (downsProbability != null) {
      // Only LOW maps to the low code; any other non-null value maps to the high code.
      var value = downsProbability == LowHighType.LOW
        ? createSnomedCode(CDALowHighValueSet.Low.getCode(), "Lav")
        : createSnomedCode(CDALowHighValueSet.High.getCode(), "Høj");
      addObservation(s, "1.2.208.184.17.10.58",
        createSnomedCode("243832003", "Downs Syndrom sandsynlighedsvurdering"), value, createCode("completed"));
    }

    return subComponent(s);
  }

  /**
   * Mirrors the first-trimester scan of the third subsection, with the second-trimester qualifier
   * and a separate template id.
   */
  public POCDMT000040Component5 createPrenatalRiskAssessment4(Instant updated, ServiceActor serviceActor,
                                                              LocalDate trimester2ScanDate) {
    var s = createSection("1.2.208.184.17.10.181", null);
    s.getAuthors().add(createAuthor(updated, serviceActor));

    if (trimester2ScanDate != null) {
      addProcedure(s, "1.2.208.184.17.10.57", createSnomedCode("241491007", "Ultralydsscanning"),
        createQualifier("255247007", "2. trimester"), trimester2ScanDate, createCode("completed"));
    }

    return subComponent(s);
  }

  /**
   * addSample writes the placenta sample only when a description or a date is present, so a call
   * with both null leaves just the author.
   */
  public POCDMT000040Component5 createPrenatalRiskAssessment5(Instant updated, ServiceActor serviceActor,
                                                              String placentaSampleDescription, LocalDate placentaSampleDate) {
    var s = createSection("1.2.208.184.17.10.182", null);
    s.getAuthors().add(createAuthor(updated, serviceActor));

    addSample(s, "1.2.208.184.17.10.59", createSnomedCode("302381002", "Moderkageprøve"),
      placentaSampleDescription, placentaSampleDate);

    return subComponent(s);
  }

  /**
   * Same shape as the fifth subsection, for the amniotic fluid sample with its own template and
   * code.
   */
  public POCDMT000040Component5 createPrenatalRiskAssessment6(Instant updated, ServiceActor serviceActor,
                                                              String amnioticFluidSampleDescription, LocalDate amnioticFluidSampleDate) {
    var s = createSection("1.2.208.184.17.10.183", null);
    s.getAuthors().add(createAuthor(updated, serviceActor));

    addSample(s, "1.2.208.184.17.10.60", createSnomedCode("169646002", "Fostervandsprøve"),
      amnioticFluidSampleDescription, amnioticFluidSampleDate);

    return subComponent(s);
  }

  /**
   * The enclosing prenatal risk assessment section, with the assessments whose flag is set.
   */
  public POCDMT000040Component3 createPrenatalRiskAssessment(boolean assessment1, boolean assessment2,
                                                             boolean assessment3, boolean assessment4,
                                                             boolean assessment5, boolean assessment6,
                                                             Instant updated1, ServiceActor serviceActor1,
                                                             String familyHistory1, Boolean consanguinity1,
                                                             Boolean trimester1Scanning1, Boolean trimester2Scanning1,
                                                             Boolean riskAssessment1,
                                                             Instant updated2, Boolean severalRiskFactors2,
                                                             String comment2, ServiceActor serviceActor2,
                                                             Instant updated3, ServiceActor serviceActor3,
                                                             LocalDate doubleTest3, LocalDate trimester1ScanDate3,
                                                             LowHighType downsProbability3,
                                                             Instant updated4, ServiceActor serviceActor4,
                                                             LocalDate trimester2ScanDate4,
                                                             Instant updated5, ServiceActor serviceActor5,
                                                             String placentaSampleDescription5, LocalDate placentaSampleDate5,
                                                             Instant updated6, ServiceActor serviceActor6,
                                                             String amnioticFluidSampleDescription6, LocalDate amnioticFluidSampleDate6) {
    var component = objectFactory.createPOCDMT000040Component3();

    // The enclosing section has a title but no author; each nested subsection carries its own
    // author instead.
    var section = createSection("1.2.208.184.17.10.62", "Prænatal risikovurdering");

    // The flags decide which subsections are built, and the arguments of a subsection whose flag
    // is false are ignored. Nested subsections always appear in order 1 to 6.
    if (assessment1) {
      section.getComponents().add(createPrenatalRiskAssessment1(updated1, serviceActor1, familyHistory1,
        consanguinity1, trimester1Scanning1, trimester2Scanning1, riskAssessment1));
    }
    if (assessment2) {
      section.getComponents().add(createPrenatalRiskAssessment2(updated2, severalRiskFactors2, comment2, serviceActor2));
    }
    if (assessment3) {
      section.getComponents().add(createPrenatalRiskAssessment3(updated3, serviceActor3, doubleTest3,
        trimester1ScanDate3, downsProbability3));
    }
    if (assessment4) {
      section.getComponents().add(createPrenatalRiskAssessment4(updated4, serviceActor4, trimester2ScanDate4));
    }
    if (assessment5) {
      section.getComponents().add(createPrenatalRiskAssessment5(updated5, serviceActor5,
        placentaSampleDescription5, placentaSampleDate5));
    }
    if (assessment6) {
      section.getComponents().add(createPrenatalRiskAssessment6(updated6, serviceActor6,
        amnioticFluidSampleDescription6, amnioticFluidSampleDate6));
    }

    component.setSection(section);

    return component;
  }

  /**
   * Builds the work environment section: the two occupations, weekly hours, one observation per
   * impact type, an optional referral procedure, and an absence observation that is always
   * present.
   */
  public POCDMT000040Component3 createWorkEnvironmentImpactComponent(Instant updated, ServiceActor serviceActor,
                                                                     String occupation, Integer weeklyHours, String fatherOccupation,
                                                                     List<WorkingEnvironmentImpactType> workingEnvironmentImpact, LocalDate impactStartDate,
                                                                     LocalDate impactEndDate, String impactDescription,
                                                                     Boolean referredToOccupationalMedicineClinic,
                                                                     AbsenceType absence) {
    var component = objectFactory.createPOCDMT000040Component3();

    var section = createSection("1.2.208.184.17.10.73", "Arbejdsmiljøpåvirkning");
    section.getAuthors().add(createAuthor(updated, serviceActor));

    addObservation(section, "1.2.208.184.17.10.63", createSnomedCode("224361009", "Den gravides arbejde"),
      occupation);
    // Weekly hours become a PQ with unit h, so 37 gives value "37"; a null count adds nothing.
    addObservation(section, "1.2.208.184.17.10.64", createSnomedCode("439812008", "Timer pr. uge"),
      "h", weeklyHours);
    addObservation(section, "1.2.208.184.17.10.66", createSnomedCode("224361009", "Barnefars arbejde"),
      fatherOccupation);

    if (workingEnvironmentImpact != null) {
      // Every impact in the list gets the same start date, end date and description, since these
      // are single arguments. A null element in the list would make the switch throw.
      for (var impact : workingEnvironmentImpact) {
        POCDMT000040Observation observation;
        switch (impact) {
          case ERGONOMIC:
            observation = createObservation("1.2.208.184.17.10.68", createSnomedCode("737348000", "Ergonomisk"));
            break;
          case CHEMICAL:
            observation = createObservation("1.2.208.184.17.10.67", createSnomedCode("129231000119103", "Kemisk"));
            break;
          case BIOLOGICAL:
            observation = createObservation("1.2.208.184.17.10.69", createSnomedCode("418307001", "Biologisk"));
            break;
          // Any constant other than the three listed gets the template and code for other impacts.
          default:
            observation = createObservation("1.2.208.184.17.10.70", createSnomedCode("418715001", "Andet"));
            break;
        }

        // With one date missing, that bound is flagged NA; with both missing no effective time is
        // set at all.
        if (impactStartDate != null || impactEndDate != null) {
          observation.setEffectiveTime(createIVLTS(impactStartDate, impactEndDate));
        }
        if (impactDescription != null && !impactDescription.isEmpty()) {
          observation.getValues().add(createED(impactDescription));
        }

        var entry = objectFactory.createPOCDMT000040Entry();
        entry.setObservation(observation);
        section.getEntries().add(entry);
      }
    }

    if (Boolean.TRUE.equals(referredToOccupationalMedicineClinic)) {
      // Only an explicit true adds the referral procedure.
      addProcedure(section, "1.2.208.184.17.10.71",
        createSnomedCode("306152009", "Henvist til arbejdsmedicinsk klinik"));
    }

    // This observation is always written; its boolean value tells whether there is an absence.
    var code = createSnomedCode("224453000", "Fraværsmelding");
    // Partial sick leave and sick leave each add one qualifier to the code; any other non-null
    // absence adds none but still counts as true below.
    if (absence == AbsenceType.PARTIAL_SICK_LEAVE) {
      code.getQualifiers().add(createQualifier(CDAAbsenceType.PartialSickLeave.getCode(), "Partiel"));
    } else if (absence == AbsenceType.SICK_LEAVE) {
      code.getQualifiers().add(createQualifier(CDAAbsenceType.SickLeave.getCode(), "Sygemelding"));
    }
    // The section overload without a value always returns an observation, so obs is never null on
    // the next line.
    var obs = addObservation(section, "1.2.208.184.17.10.72", code);
    // absence != null is evaluated before createBoolean is called, so a null absence is written as
    // false rather than left out.
    obs.getValues().add(createBoolean(absence != null));

    component.setSection(section);

    return component;
  }

  /**
   * The screenings section: the fetal rhesus type as its own subsection (when childBloodtype),
   * the infection screenings as entries, and the other screenings as subsections.
   */
  public POCDMT000040Component3 createScreeningsComponent(boolean childBloodtype, List<Screening> screeningList,
                                                          Instant childBloodtypeUpdated, ServiceActor childBloodtypeServiceActor,
                                                          PositiveNegativeType childRhesusType,
                                                          PositiveNegativeType childAntibodies) {
    var component = objectFactory.createPOCDMT000040Component3();

    // The screenings section has no author of its own; every entry and subsection below gets the
    // author of its own screening.
    var section = createSection("1.2.208.184.17.10.95", "Screenings");

    // The child blood type subsection is built only on the flag, and each of its two observations
    // is skipped when its input is null.
    if (childBloodtype) {
      var s = createSection("1.2.208.184.17.10.88", "Barns blodtype");
      s.getAuthors().add(createAuthor(childBloodtypeUpdated, childBloodtypeServiceActor));
      if (childRhesusType != null) {
        // The enum constant's name is matched against POSITIVE and NEGATIVE; any other name makes
        // rhesusD return null, and the CD overload then writes the observation without a value.
        addObservation(s, "1.2.208.184.17.10.202", createSnomedCode("169673001", "Barns Rhesustype"),
          rhesusD(childRhesusType.name()));
      }
      if (childAntibodies != null) {
        addObservation(s, "1.2.208.184.17.10.87", createSnomedCode("365863003", "Antistof hos rh.neg."),
          rhesusAntibody(childAntibodies.name()));
      }
      section.getComponents().add(subComponent(s));
    }

    for (var screening : screeningList != null ? screeningList : List.<Screening>of()) {
      // Screenings without a key are skipped entirely, before the switch could throw on null.
      if (screening.getKey() == null) {
        continue;
      }
      // The raw value string is read once for the coded cases, where rhesusAntibody, yesNo and
      // rhesusD turn it into a code or null.
      String value = screening.getValue();
      // Infection screenings, hepatitis B through haemoglobinopathy, become entries of this
      // section; the two diabetes tests, glucosuria and vitamin D become subsections with a
      // measured PQ; the remaining cases become subsections with a coded value.
      switch (screening.getKey()) {
        case HEPATITIS_B:
          addScreeningEntry(section, screening, "1.2.208.184.17.10.78", createSnomedCode("712853001", "Hepatitis B"));
          break;
        case HIV:
          addScreeningEntry(section, screening, "1.2.208.184.17.10.77", createSnomedCode("390786002", "HIV"));
          break;
        case SYPHILIS:
          addScreeningEntry(section, screening, "1.2.208.184.17.10.79", createSnomedCode("169698000", "Syfilis"));
          break;
        case CHLAMYDIA:
          addScreeningEntry(section, screening, "1.2.208.184.17.10.80", createSnomedCode("442487003", "Klamydia"));
          break;
        case GONORRHEA:
          addScreeningEntry(section, screening, "1.2.208.184.17.10.81", createSnomedCode("399143002", "Gonoré"));
          break;
        case B_STREPTOCOCCI:
          addScreeningEntry(section, screening, "1.2.208.184.17.10.82", createSnomedCode("122101000", "Gruppe B-streptokokker"));
          break;
        case HAEMOGLOBINOPATHY:
          addScreeningEntry(section, screening, "1.2.208.184.17.10.83", createSnomedCode("395059005", "Hæmoglobinopati"));
          break;
        case DIABETES_18_20:
          // diabetesCode builds a fresh diabetes screening code with a qualifier, so the week
          // 18-20 test is qualified as second trimester and the week 28-30 test as third.
          addValueScreening(section, screening, "1.2.208.184.17.10.90", "Diabetes screening - OGTT uge 18-20",
            "1.2.208.184.17.10.89", diabetesCode("255247007", "2. trimester"));
          break;
        case DIABETES_28_30:
          addValueScreening(section, screening, "1.2.208.184.17.10.92", "Diabetes screening - OGTT uge 28-30",
            "1.2.208.184.17.10.91", diabetesCode("255248002", "3. trimester"));
          break;
        case GLUCOSURIA:
          addValueScreening(section, screening, "1.2.208.184.17.10.94", "Glucosuri",
            "1.2.208.184.17.10.93", diabetesCode("45154002", "Glucosuri"));
          break;
        case D_VITAMIN:
          addValueScreening(section, screening, "1.2.208.184.17.10.164", "D-vitamin",
            "1.2.208.184.17.10.84", createSnomedCode("83729008", "D-vitamin"));
          break;
        case ANTIBODIES_6_10:
          addCodedScreening(section, screening, "1.2.208.184.17.10.86", "Irregulære antistoffer",
            "1.2.208.184.17.10.85", createSnomedCode("312457003", "Irregulære antistoffer"), rhesusAntibody(value));
          break;
        case MOTHER_BLOODTYPE:
          addCodedScreening(section, screening, "1.2.208.184.17.10.195", "Moders blodtype",
            "1.2.208.184.17.10.197", createSnomedCode("169673001", "Moders blodtype taget"), yesNo(value));
          break;
        case MOTHER_RHESUSTYPE:
          addCodedScreening(section, screening, "1.2.208.184.17.10.196", "Moders rhesustype",
            "1.2.208.184.17.10.198", createSnomedCode("169673001", "Moders rhesustype"), rhesusD(value));
          break;
        case MRSA_INOCULATION:
          addCodedScreening(section, screening, "1.2.208.184.17.10.193", "MRSA-podning",
            "1.2.208.184.17.10.194", createSnomedCode("266096002", "MRSA"), yesNo(value));
          break;
        // Keys without a case here add nothing to the section.
        default:
          break;
      }
    }

    component.setSection(section);

    return component;
  }

  /**
   * Builds one organizer for tobacco use, chosen by tobaccoUser. With tobaccoUser null nothing is
   * written, and the passive smoking, referral and stop date inputs are then ignored as well.
   */
  public POCDMT000040Component3 createSmokingComponent(Instant updated, ServiceActor serviceActor,
                                                       SmokingType tobaccoUser, Boolean smokeDuringPregnancy,
                                                       Boolean smokeStopReferral, Boolean subjectedToPassiveSmoking,
                                                       LocalDate stopDate) {
    var component = objectFactory.createPOCDMT000040Component3();

    var section = createSection("1.2.208.184.17.10.125", "Tobak");
    section.getAuthors().add(createAuthor(updated, serviceActor));

    if (tobaccoUser != null) {
      POCDMT000040Organizer organizer;
      switch (tobaccoUser) {
        case YES:
          organizer = createOrganizer("1.2.208.184.17.10.122");
          // smokeDuringPregnancy only refines the YES case: true gives the during-pregnancy code,
          // while false or null give the plain smoker code.
          addObservation(organizer, "1.2.208.184.17.10.117", createSnomedCode("365980008", "Forbrug af tobak"),
            Boolean.TRUE.equals(smokeDuringPregnancy)
              ? createSnomedCode("100801000119107", "Under graviditet")
              : createSnomedCode("77176002", "Ryger"),
            createCode("completed"));
          // The referral is a procedure inside the organizer, not a separate section entry, and
          // only an explicit true adds it.
          if (Boolean.TRUE.equals(smokeStopReferral)) {
            addProcedure(organizer, "1.2.208.184.17.10.121",
              createSnomedCode("225323000", "Henvist til rygestoptilbud"));
          }
          break;
        case NO:
          organizer = createOrganizer("1.2.208.184.17.10.124");
          addObservation(organizer, "1.2.208.184.17.10.116", createSnomedCode("365980008", "Forbrug af tobak"),
            createSnomedCode("702979003", "Aldrig røget"), createCode("completed"));
          break;
        // Every value other than YES and NO counts as a former smoker, and only
        // STOPPED_BECAUSE_OF_PREGNANCY adds the reason qualifier.
        default:
          organizer = createOrganizer("1.2.208.184.17.10.123");
          var code = createSnomedCode("702975009", "Tidligere bruger af tobak");
          if (tobaccoUser == SmokingType.STOPPED_BECAUSE_OF_PREGNANCY) {
            code.getQualifiers().add(createQualifier("449369001", "Stoppet pga. graviditet"));
          }
          addObservation(organizer, "1.2.208.184.17.10.118", createSnomedCode("365980008", "Forbrug af tobak"),
            code, createCode("completed"));
          break;
      }

      // Passive smoking and the stop date are added to whichever organizer the switch chose,
      // including the never-smoked one.
      if (subjectedToPassiveSmoking != null) {
        var value = subjectedToPassiveSmoking ? createSnomedCode("43381005", "Udsat for passiv rygning") :
          createSnomedCode("711563001", "Ikke udsat for passiv rygning");
        addObservation(organizer, "1.2.208.184.17.10.119", createSnomedCode("365980008", "Forbrug af tobak"),
          value, createCode("completed"));
      }
      if (stopDate != null) {
        addObservation(organizer, "1.2.208.184.17.10.120", createSnomedCode("160625004", "Dato for rygeophør"),
          stopDate);
      }

      var entry = objectFactory.createPOCDMT000040Entry();
      entry.setOrganizer(organizer);
      section.getEntries().add(entry);
    }

    component.setSection(section);

    return component;
  }

  /**
   * With home birth true and a location both given, the observation lists the home birth code
   * first and then the location parts.
   */
  public POCDMT000040Component3 createWantedBirthPlaceComponent(Instant updated, ServiceActor serviceActor,
                                                                Location wantedBirthplace, Boolean homeBirth) {
    var component = objectFactory.createPOCDMT000040Component3();

    var section = createSection("1.2.208.184.17.10.184", "Ønsket fødested");
    section.getAuthors().add(createAuthor(updated, serviceActor));

    // homeBirth false or null on its own adds nothing, so an absent location and no home birth
    // leave the section with just its author.
    if (wantedBirthplace != null || Boolean.TRUE.equals(homeBirth)) {
      var code = createSnomedCode("169812000", "Fødested");
      code.getQualifiers().add(createQualifier("410526009", "Ønsket"));
      var obs = addObservation(section, "1.2.208.184.17.10.140", code);
      if (Boolean.TRUE.equals(homeBirth)) {
        obs.getValues().add(createSnomedCode(CDABirthPlacesValueSet.HomeBirth.getCode(), "Hjemmefødsel"));
      }
      if (wantedBirthplace != null) {
        addLocation(obs, wantedBirthplace);
      }
    }

    component.setSection(section);

    return component;
  }

  /**
   * The planned and changed birthplace sections share one builder and differ only in section
   * template, title, observation template and the innermost qualifier.
   */
  public POCDMT000040Component3 createPlannedBirthPlaceComponent(Instant updated, ServiceActor serviceActor,
                                                                 Performer plannedBirthplace) {
    return createBirthPlacePerformerComponent(updated, serviceActor, plannedBirthplace,
      "1.2.208.184.17.10.185", "Primært planlagt fødested", "1.2.208.184.17.10.141", "63161005", "Primær");
  }

  /**
   * Uses the changed-plan qualifier inside the planned qualifier, with its own section and
   * observation templates.
   */
  public POCDMT000040Component3 createChangedBirthPlaceComponent(Instant updated, ServiceActor serviceActor,
                                                                 Performer changedBirthplace) {
    return createBirthPlacePerformerComponent(updated, serviceActor, changedBirthplace,
      "1.2.208.184.17.10.143", "Revideret planlagt fødested", "1.2.208.184.17.10.142", "18307000", "Ændret");
  }

  /**
   * Writes one birthplace observation whose code carries the qualifier chain birthplace, planned,
   * then the caller's qualifier, with the birthplace as performer. A null birthplace leaves the
   * section with only its author.
   */
  private POCDMT000040Component3 createBirthPlacePerformerComponent(Instant updated, ServiceActor serviceActor,
                                                                    Performer birthplace, String sectionOid, String title,
                                                                    String observationOid, String qualifierCode,
                                                                    String qualifierName) {
    var component = objectFactory.createPOCDMT000040Component3();

    var section = createSection(sectionOid, title);
    section.getAuthors().add(createAuthor(updated, serviceActor));

    if (birthplace != null) {
      var code = createSnomedCode("169812000", "Fødested");
      var qualifier = createQualifier("397943006", "Planlagt");
      // The caller's qualifier hangs under the planned qualifier through that qualifier's CD
      // value, not directly on the code.
      qualifier.getValue().getQualifiers().add(createQualifier(qualifierCode, qualifierName));
      code.getQualifiers().add(qualifier);
      var obs = addObservation(section, observationOid, code);
      obs.getPerformers().add(createPerformer(birthplace));
    }

    component.setSection(section);

    return component;
  }

  /**
   * Three independent optional observations: the center as a performer, the wish for birth
   * preparation classes, and group or individual consultation.
   */
  public POCDMT000040Component3 createMidwifeCenterComponent(Instant updated, ServiceActor serviceActor,
                                                             Performer midwifeCenter, Boolean birthPreparationTeaching,
                                                             ConsultationFormType consultationForm) {
    var component = objectFactory.createPOCDMT000040Component3();

    var section = createSection("1.2.208.184.17.10.149", "Jordemodercenter");
    section.getAuthors().add(createAuthor(updated, serviceActor));

    if (midwifeCenter != null) {
      // This observation has no value; the midwife center is carried only by its performer.
      var obs = addObservation(section, "1.2.208.184.17.10.147", createSnomedCode("714088003", "Jordemoderydelser"));
      obs.getPerformers().add(createPerformer(midwifeCenter));
    }

    if (birthPreparationTeaching != null) {
      var value = birthPreparationTeaching ? createSnomedCode("410526009", "Ønsket") :
        createSnomedCode("410528005", "Ikke ønsket");
      addObservation(section, "1.2.208.184.17.10.148", createSnomedCode("386235000", "Fødselsforberedelse"), value);
    }

    if (consultationForm != null) {
      // Only GROUP gives the group code; any other non-null form counts as individual.
      var value = consultationForm == ConsultationFormType.GROUP ?
        createSnomedCode("389109008", "Gruppe") :
        createSnomedCode("385435006", "Individuel");
      addObservation(section, "1.2.208.184.17.10.169", createSnomedCode("11429006", "Konsultation"), value);
    }

    component.setSection(section);

    return component;
  }

  /**
   * Writes one wish observation when any of weekday, location or midwife name is given. Its values
   * come out in the order name, location parts, weekday.
   */
  public POCDMT000040Component3 createMidwifeConsultationComponent(Instant updated, ServiceActor serviceActor,
                                                                   Integer wantedWeekday, Location wantedLocation,
                                                                   String wantedMidwifeName) {
    var component = objectFactory.createPOCDMT000040Component3();

    var section = createSection("1.2.208.184.17.10.186", "Jordemoderkonsultation");
    section.getAuthors().add(createAuthor(updated, serviceActor));

    // An out-of-range weekday or an empty name still opens the observation, which can then end up
    // with no values at all.
    if (wantedWeekday != null || wantedLocation != null || wantedMidwifeName != null) {
      var code = createSnomedCode("714088003", "Jordemoder konsultation");
      code.getQualifiers().add(createQualifier("410526009", "Ønsket"));
      var obs = addObservation(section, "1.2.208.184.17.10.144", code);

      if (wantedMidwifeName != null && !wantedMidwifeName.isEmpty()) {
        // The midwife name is a PN holding plain text content, not split into given and family
        // parts.
        var name = objectFactory.createPN();
        name.getContent().add(wantedMidwifeName);
        obs.getValues().add(name);
      }

      if (wantedLocation != null) {
        addLocation(obs, wantedLocation);
      }

      // Day 0 is Monday and day 6 is Sunday; other values are left out.
      if (wantedWeekday != null && wantedWeekday >= 0 && wantedWeekday < 7) {
        var weekdays = new String[] {"307145004", "Mandag", "307147007", "Tirsdag", "307148002", "Onsdag",
          "307149005", "Torsdag", "307150005", "Fredag", "307151009", "Lørdag", "307146003", "Søndag"};
        var day = createSnomedCode("307144000", "Ugedage");
        // The array holds code and name pairs, so index 2*d is the code and 2*d+1 its name;
        // weekday 2 reads indices 4 and 5, the Onsdag pair.
        day.getQualifiers().add(createQualifier(weekdays[2 * wantedWeekday], weekdays[2 * wantedWeekday + 1]));
        obs.getValues().add(day);
      }
    }

    component.setSection(section);

    return component;
  }

  public POCDMT000040Component3 createMultiplePregnancyComponent(Instant updated, ServiceActor serviceActor,
                                                                 Integer noOfFoetuses) {
    var component = objectFactory.createPOCDMT000040Component3();

    var section = createSection("1.2.208.184.17.10.191", "Flerfoldsgraviditet");
    section.getAuthors().add(createAuthor(updated, serviceActor));

    if (noOfFoetuses != null) {
      // The count is written as ED text rather than a number, so 2 becomes "2"; 0 is also written,
      // because its text is not empty.
      addObservation(section, "1.2.208.184.17.10.160", createSnomedCode("246435002", "Antal fostre"),
        noOfFoetuses.toString());
    }

    component.setSection(section);

    return component;
  }

  /**
   * Builds the overall assessment section: a free-text assessment, a coded level with an
   * examination date, and two optional referrals that may each carry a reason.
   */
  public POCDMT000040Component3 createOverallAssessmentComponent(
    Instant updated, ServiceActor serviceActor,
    String assessment, AssessmentLevelType assessmentLevel, LocalDate examinationDate,
    Boolean needForReferralToObstetricAssessment, String reasonForObstetricAssessment,
    Boolean needForReferralToSocialAndHealthAdministration, String reasonForSocialAndHealthAdministration) {
    var component = objectFactory.createPOCDMT000040Component3();

    var section = createSection("1.2.208.184.17.10.159", "Samlet vurdering");
    section.getAuthors().add(createAuthor(updated, serviceActor));

    addObservation(section, "1.2.208.184.17.10.157",
      createSnomedCode("366345005", "Fund vedr. prænatale data"), assessment);

    // The level observation is opened when either the level or the date is given, so it can exist
    // with only one of them.
    if (assessmentLevel != null || examinationDate != null) {
      var obs = addObservation(section, "1.2.208.184.17.10.158", createSnomedCode("409010002", "Vurdering af svangreomsorg"));
      if (assessmentLevel != null) {
        // Uses the same position-based lookup as the fertility treatment, so AssessmentLevelType
        // and CDAAssessmentLevelValueSet must keep corresponding constants in the same order.
        var level = CDAAssessmentLevelValueSet.values()[assessmentLevel.ordinal()];
        obs.getValues().add(createSnomedCode(level.getCode(), level.name()));
      }
      if (examinationDate != null) {
        // The examination date is the observation's effective time, not one of its values.
        obs.setEffectiveTime(createIVLTS(examinationDate));
      }
    }

    // The obstetric referral is an observation while the social referral below is a procedure;
    // only an explicit true adds either, and each gets its reason through addReason.
    if (Boolean.TRUE.equals(needForReferralToObstetricAssessment)) {
      var code = createSnomedCode("225886003", "Lægelig vurdering");
      code.getQualifiers().add(createQualifier("408470005", "Obstetrik"));

      var obs = addObservation(section, "1.2.208.184.17.10.162", code);
      addReason(obs.getEntryRelationships(), reasonForObstetricAssessment);
    }

    if (Boolean.TRUE.equals(needForReferralToSocialAndHealthAdministration)) {
      var code = createSnomedCode("409007009", "Vurdering af perinatal behandling");
      code.getQualifiers().add(createQualifier("310134006", "Social- og sundhedsforvaltning"));

      var proc = addProcedure(section, "1.2.208.184.17.10.163", code);
      addReason(proc.getEntryRelationships(), reasonForSocialAndHealthAdministration);
    }

    component.setSection(section);

    return component;
  }

  /**
   * Attaches a reason observation to the given relationship list with type RSON. A null or empty
   * reason adds nothing, so callers pass the reason unchecked.
   */
  private void addReason(List<POCDMT000040EntryRelationship> relationships, String reason) {
    if (reason != null && !reason.isEmpty()) {
      var reasonObs = createObservation("1.2.208.184.17.10.161",
        createSnomedCode("432678004", "Indikation for procedure"));
      reasonObs.getValues().add(createText(reason));

      var relationship = objectFactory.createPOCDMT000040EntryRelationship();
      relationship.setTypeCode(XActRelationshipEntryRelationship.RSON);
      relationship.setObservation(reasonObs);
      relationships.add(relationship);
    }
  }

  /**
   * Component5 is the wrapper this code uses wherever one section is nested in another section's
   * component list.
   */
  private POCDMT000040Component5 subComponent(POCDMT000040Section section) {
    var c = objectFactory.createPOCDMT000040Component5();
    c.setSection(section);
    return c;
  }

  /**
   * Both parts are optional, but at least one must be present for anything to be written. The
   * description becomes an ED value, the date the effective time, and the observation is always
   * marked completed.
   */
  private void addSample(POCDMT000040Section section, String oid, CD code, String description, LocalDate date) {
    if (description == null && date == null) {
      return;
    }
    // The conditional has static type ED, so the ANY/status overload is chosen, and a null
    // description simply adds no value.
    var observation = addObservation(section, oid, code, description != null ? createED(description) : null,
      createCode("completed"));
    if (date != null) {
      observation.setEffectiveTime(createIVLTS(date));
    }
  }

  /**
   * Adds the location to the observation's values in a fixed order: address, organisation name as
   * ST, then the SOR identifier. Each part is skipped when absent, so a location with nothing set
   * adds nothing; loc itself must be non-null.
   */
  private void addLocation(POCDMT000040Observation obs, Location loc) {
    if (loc.getAddress() != null) {
      obs.getValues().add(createAddress(loc.getAddress().getStreetAddressLine1(),
        loc.getAddress().getStreetAddressLine2(),
        loc.getAddress().getPostalCode(),
        loc.getAddress().getCity(),
        loc.getAddress().getCountry()));
    }
    if (loc.getOrgName() != null && !loc.getOrgName().isEmpty()) {
      obs.getValues().add(createText(loc.getOrgName()));
    }
    if (loc.getIdentifier() != null && !loc.getIdentifier().isEmpty()) {
      obs.getValues().add(createId("1.2.208.176.1.1", loc.getIdentifier(), "SOR"));
    }
  }

  /**
   * Returns a new code on every call, so a qualifier added to it never reaches another screening.
   */
  private CD diabetesCode(String qualifierCode, String qualifierName) {
    var code = createSnomedCode("171183004", "Diabetes screening");
    code.getQualifiers().add(createQualifier(qualifierCode, qualifierName));
    return code;
  }

  /**
   * Matching is exact and case-sensitive, so lower case, other text or null return null; callers
   * then write an observation without a value.
   */
  private CD rhesusD(String value) {
    if ("POSITIVE".equals(value)) return createSnomedCode(CDARhesusDValueSet.RhD_positive.getCode(), "Positiv");
    if ("NEGATIVE".equals(value)) return createSnomedCode(CDARhesusDValueSet.RhD_negative.getCode(), "Negativ");
    return null;
  }

  /**
   * Same exact matching as rhesusD, mapped to the antibody present and antibody absent codes.
   */
  private CD rhesusAntibody(String value) {
    if ("POSITIVE".equals(value)) return createSnomedCode(CDARhesusAntibodyValueSet.RhesusAntibodyPresent.getCode(), "Påvist");
    if ("NEGATIVE".equals(value)) return createSnomedCode(CDARhesusAntibodyValueSet.RhesusAntibodyAbsent.getCode(), "Ikke påvist");
    return null;
  }

  /**
   * Accepts only YES or NO exactly; anything else, null included, returns null.
   */
  private CD yesNo(String value) {
    if ("YES".equals(value)) return createSnomedCode(CDAYesNoValueSet.Yes.getCode(), "Ja");
    if ("NO".equals(value)) return createSnomedCode(CDAYesNoValueSet.No.getCode(), "Nej");
    return null;
  }

  /**
   * An infection screening: an entry of the screenings section, with its own author, the date as
   * effective time and the result as interpretation (positive, negative) or value (declined).
   */
  private void addScreeningEntry(POCDMT000040Section section, Screening screening, String oid, CD code) {
    var observation = createObservation(oid, code);
    // The author goes on the observation itself, because the screenings section carries no author.
    observation.getAuthors().add(createAuthor(screening.getUpdated(), screening.getServiceActor()));
    if (screening.getDate() != null) {
      observation.setEffectiveTime(createIVLTS(screening.getDate()));
    }
    // Matching is exact and case-sensitive, so any other string adds no interpretation and no value.
    if ("POSITIVE".equals(screening.getValue())) {
      observation.getInterpretationCodes().add(createCode("10828004", "2.16.840.1.113883.6.96", "Positiv"));
    } else if ("NEGATIVE".equals(screening.getValue())) {
      observation.getInterpretationCodes().add(createCode("260385009", "2.16.840.1.113883.6.96", "Negativ"));
    } else if ("DECLINED".equals(screening.getValue())) {
      observation.getValues().add(createSnomedCode("31021000119100", "Fravalgt"));
    }
    var entry = objectFactory.createPOCDMT000040Entry();
    entry.setObservation(observation);
    section.getEntries().add(entry);
  }

  /**
   * A measured screening: its own subsection with author, the value as PQ and the date.
   */
  private void addValueScreening(POCDMT000040Section section, Screening screening, String sectionOid, String title,
                                 String oid, CD code) {
    // The value string goes into the PQ unchanged, next to the screening's unit, which may be
    // null; a null or empty value gives an observation with no value.
    var value = screening.getValue() != null && !screening.getValue().isEmpty()
      ? createPQ(screening.getUnit(), screening.getValue()) : null;
    addScreeningSubsection(section, screening, sectionOid, title, oid, code, value);
  }

  /**
   * The coded value has already been resolved by the caller and may be null, in which case the
   * observation is written without a value.
   */
  private void addCodedScreening(POCDMT000040Section section, Screening screening, String sectionOid, String title,
                                 String oid, CD code, CD value) {
    addScreeningSubsection(section, screening, sectionOid, title, oid, code, value);
  }

  /**
   * Shared tail of the measured and coded screenings: one titled subsection with the screening's
   * author, one observation with the date as effective time, nested into the screenings section as
   * a Component5.
   */
  private void addScreeningSubsection(POCDMT000040Section section, Screening screening, String sectionOid,
                                      String title, String oid, CD code, ANY value) {
    var s = createSection(sectionOid, title);
    s.getAuthors().add(createAuthor(screening.getUpdated(), screening.getServiceActor()));
    // The ANY/status overload always creates and returns the observation, so the date can be set
    // even when value is null.
    var observation = addObservation(s, oid, code, value, null);
    if (screening.getDate() != null) {
      observation.setEffectiveTime(createIVLTS(screening.getDate()));
    }
    section.getComponents().add(subComponent(s));
  }

  /**
   * Creates the document with its fixed header fields; apart from the id and the effective time,
   * every field set here is the same for every document.
   */
  public ClinicalDocument createDocument(String identifier, Instant created) {
    var doc = objectFactory.createClinicalDocument();

    // The realm code reuses the StatusCode type, whose code field carries DK.
    var realmCode = objectFactory.createStatusCode();
    realmCode.setCode("DK");
    doc.getRealmCodes().add(realmCode);

    doc.setTypeId(createTypeId("2.16.840.1.113883.1.3", "POCD_HD000040"));
    doc.getTemplateIds().addAll(createIIs("2.16.840.1.113883.10.12.1", "1.2.208.184.17.10.1"));
    // The document id extension is always stored in upper case, whatever case the caller used.
    doc.setId(createId("1.2.208.184", identifier.toUpperCase(), "MedCom"));
    doc.setCode(createCode("90767-5", "2.16.840.1.113883.6.1"));
    doc.setTitle(createText("Graviditetskort"));
    // createTimestamp renders the creation instant in Copenhagen time with its offset.
    doc.setEffectiveTime(createTimestamp(created));
    doc.setConfidentialityCode(createCode("N", "2.16.840.1.113883.5.25"));
    doc.setLanguageCode(createCode("DK"));

    return doc;
  }


  /**
   * Builds an author with a fixed organisation name and an NA id. Here the template ids are set on
   * the assigned author, while the two-argument overload sets them on the author itself.
   */
  public POCDMT000040Author createAuthor(Instant timestamp) {
    var author = objectFactory.createPOCDMT000040Author();

    var assignedAuthor = objectFactory.createPOCDMT000040AssignedAuthor();
    assignedAuthor.getTemplateIds().addAll(createIIs("1.2.208.184.17.10.3", "1.2.208.184.2.10.21"));

    // Without a timestamp the author has no time element.
    if (timestamp != null) {
      author.setTime(createTimestamp(timestamp));
    }

    var authorOrganization = objectFactory.createPOCDMT000040Organization();
    // The id carries only null flavor NA, so no actual identifier value is written.
    var id = objectFactory.createII();
    id.getNullFlavors().add("NA");
    assignedAuthor.getIds().add(id);
    authorOrganization.getNames().add(createOrganisationName("Jalrovel"));

    assignedAuthor.setRepresentedOrganization(authorOrganization);

    author.setAssignedAuthor(assignedAuthor);

    return author;
  }

  /**
   * Builds the author attached to the sections. The time is optional, the assigned author always
   * has an NA id, and the represented organisation takes its id and name from serviceActor when
   * present.
   */
  public POCDMT000040Author createAuthor(Instant timestamp, ServiceActor serviceActor) {
    var author = objectFactory.createPOCDMT000040Author();

    author.getTemplateIds().addAll(createIIs("1.2.208.184.17.10.3", "1.2.208.184.2.10.21"));

    if (timestamp != null) {
      author.setTime(createTimestamp(timestamp));
    }

    var assignedAuthor = objectFactory.createPOCDMT000040AssignedAuthor();
    var id = objectFactory.createII();
    id.getNullFlavors().add("NA");
    assignedAuthor.getIds().add(id);

    var organization = objectFactory.createPOCDMT000040Organization();
    organization.getTemplateIds().addAll(createIIs("1.2.208.184.17.10.4", "1.2.208.184.2.10.22"));
    // A null serviceActor leaves the organisation with only its template ids.
    if (serviceActor != null) {
      // Empty ids and names are treated like null and left out.
      if (serviceActor.getOrganizationId() != null && !serviceActor.getOrganizationId().isEmpty()) {
        // organizationIdSource becomes the assigning authority name; when it is null, createId
        // leaves that attribute out.
        organization.getIds().add(createId("1.2.208.176.1.1", serviceActor.getOrganizationId(),
          serviceActor.getOrganizationIdSource()));
      }
      if (serviceActor.getOrganizationName() != null && !serviceActor.getOrganizationName().isEmpty()) {
        organization.getNames().add(createOrganisationName(serviceActor.getOrganizationName()));
      }
    }

    assignedAuthor.setRepresentedOrganization(organization);

    author.setAssignedAuthor(assignedAuthor);

    return author;
  }

  /**
   * The custodian takes no input and is identical in every document.
   */
  public POCDMT000040Custodian createCustodian() {
    var custodian = objectFactory.createPOCDMT000040Custodian();

    custodian.getTemplateIds().addAll(createIIs("1.2.208.184.17.10.5", "1.2.208.184.2.10.25"));

    var assignedCustodian = objectFactory.createPOCDMT000040AssignedCustodian();
    var custodianOrganisation = objectFactory.createPOCDMT000040CustodianOrganization();

    // The id sets root and extension directly rather than through createId.
    var id = objectFactory.createII();
    id.setRoot("1.2.208.176");
    id.setExtension("NI");
    custodianOrganisation.getIds().add(id);
    custodianOrganisation.setName(createOrganisationName("Jalrovel"));
    custodianOrganisation.setAddr(createAddress("Eksempelvej 1", null,
      "0000", "Eksempelby", "Danmark"));

    custodianOrganisation.setTelecom(createPhoneNumber("00000000", "WP"));

    assignedCustodian.setRepresentedCustodianOrganization(custodianOrganisation);

    custodian.setAssignedCustodian(assignedCustodian);

    return custodian;
  }

  /**
   * Returns the COMP body wrapper with context conduction switched on and an empty structured
   * body.
   */
  public POCDMT000040Component2 createBodyComponent() {
    var component = objectFactory.createPOCDMT000040Component2();

    component.setTypeCode(ActRelationshipHasComponent.COMP);
    component.setContextConductionInd(true);

    var structuredBody = new POCDMT000040StructuredBody();
    structuredBody.getClassCodes().add("DOCBODY");
    structuredBody .getMoodCodes().add("EVN");

    component.setStructuredBody(structuredBody);

    return component;
  }








  /**
   * Writes the status code text as an ED observation in a section without an author; a null or
   * empty code leaves the section with no entry.
   */
  public POCDMT000040Component3 createActStatusComponent(String code) {
    var component = objectFactory.createPOCDMT000040Component3();

    var section = createSection("1.2.208.184.17.10.168",
      "Status");

    addObservation(section,
      "1.2.208.184.17.10.167",
      createSnomedCode("385641008",
      "Action status"),
      code);

    component.setSection(section);

    return component;
  }








  /**
   * Puts BMI, pre-pregnancy weight and height into one organizer. The organizer entry is added
   * even when all three are null, so the section then holds an empty organizer.
   */
  public POCDMT000040Component3 createPhysicalDataComponent(Instant updated, ServiceActor serviceActor,
                                                            Double bmi, Integer weightBeforePregnancy, Integer height) {
    var component = objectFactory.createPOCDMT000040Component3();

    var section = createSection("1.2.208.184.17.10.20",
      "Fysiske data");
    section.getAuthors().add(createAuthor(updated, serviceActor));

    var organizer = createOrganizer("1.2.208.184.17.10.19");
    // BMI is a Double written through String.valueOf, so 22.5 becomes value "22.5" with unit
    // kg/m2.
    addObservation(organizer,
      "1.2.208.184.17.10.22",
      createSnomedCode("60621009",
        "BMI"),
      "kg/m2", bmi);
    // The weight is an Integer PQ in kg and the height below an Integer PQ in cm; each is skipped
    // when null.
    addObservation(organizer,
      "1.2.208.184.17.10.18",
      createSnomedCode("786458005",
        "Før graviditetsvægt"),
      "kg", weightBeforePregnancy);
    addObservation(organizer,
      "1.2.208.184.17.10.21",
      createSnomedCode("248333004",
        "Højde"),
      "cm", height);

    var entry = objectFactory.createPOCDMT000040Entry();
    entry.setOrganizer(organizer);
    section.getEntries().add(entry);

    component.setSection(section);

    return component;
  }



  /**
   * Records the partner as an informant of the section, not as an entry. The assigned entity and
   * person are always created, so a call with both inputs null still writes an empty informant.
   */
  public POCDMT000040Component3 createFatherComponent(Instant updated, ServiceActor serviceActor,
                                                      String personIdentifier, Name name) {
    var component = objectFactory.createPOCDMT000040Component3();

    var section = createSection("1.2.208.184.17.10.9",
      "Barnefar/Medmor/Partner");
    section.getAuthors().add(createAuthor(updated, serviceActor));

    var informant = objectFactory.createPOCDMT000040Informant12();
    var entity = objectFactory.createPOCDMT000040AssignedEntity();
    var person = objectFactory.createPOCDMT000040Person();
    if (personIdentifier != null) {
      // Unlike the patient id, this id carries no assigning authority name.
      entity.getIds().add(createId("1.2.208.176.1.2", personIdentifier));
    }
    if (name != null) {
      person.getNames().add(createPersonName(name.getGivenName(), name.getMiddleName(), name.getFamilyName()));
    }
    entity.setAssignedPerson(person);

    informant.setAssignedEntity(entity);

    section.getInformants().add(informant);

    component.setSection(section);

    return component;
  }





  /**
   * Writes one organizer per previous abortion, each with its own author, while the section itself
   * gets none. The list must be non-null, because it is iterated without the fallback used for
   * previous births.
   */
  public POCDMT000040Component3 createPreviousAbortionsComponent(Instant updated, ServiceActor serviceActor,
                                                                 List<PreviousAbortion> previousAbortions) {
    var component = objectFactory.createPOCDMT000040Component3();

    var section = createSection("1.2.208.184.17.10.39", "Tidligere aborter");

    for (var abortion : previousAbortions) {
      var organizer = createOrganizer("1.2.208.184.17.10.38");
      organizer.getAuthors().add(createAuthor(updated, serviceActor));

      var entry = objectFactory.createPOCDMT000040Entry();

      if (abortion.getYear() != null) {
        organizer.setEffectiveTime(createYear(abortion.getYear()));
      }
      // Provoked days take precedence: if both counts are given, the provoked code and the
      // provoked days are written. With provoked null and spontaneous 70, the spontaneous code and
      // 70 d are written.
      if (abortion.getProvokedAbortionDays() != null || abortion.getSpontaneousAbortionDays() != null) {
        addObservation(organizer, "1.2.208.184.17.10.36",
          createSnomedCode("363681007",
            "Spontan/Provokeret"),
          abortion.getProvokedAbortionDays() != null ?
            createSnomedCode("57797005",
              "Provokeret abort") :
            createSnomedCode("17369002",
              "Spontan abort"), null);

        // The gestational age reuses the template and code of the previous-births section, with
        // unit d.
        addObservation(organizer, "1.2.208.184.17.10.25",
          createSnomedCode("366323009",
            "Gestationsalder"), "d",
          abortion.getProvokedAbortionDays() != null ? abortion.getProvokedAbortionDays() : abortion.getSpontaneousAbortionDays());
      }

      // The indication is ST text under an NI code and is skipped when null or empty.
      addObservation(organizer, "1.2.208.184.17.10.37",
        null,
        abortion.getIndication());

      entry.setOrganizer(organizer);
      section.getEntries().add(entry);
    }

    component.setSection(section);

    return component;
  }





  public POCDMT000040Component3 createAllergiesComponent(Instant updated, ServiceActor serviceActor,
                                                         String allergies, DispositionType childAllergyDisposition) {
    var component = objectFactory.createPOCDMT000040Component3();

    var section = createSection("1.2.208.184.17.10.76",
      "Allergi");
    section.getAuthors().add(createAuthor(updated, serviceActor));

    // The allergy text is written as ED and skipped when null or empty.
    addObservation(section, "1.2.208.184.17.10.74",
      createSnomedCode("781474001",
        "Den gravide er allergisk overfor"),
      allergies);
    if (childAllergyDisposition != null) {
      var value = createSnomedCode("609328004",
        "Disponering");
      // A constant not listed leaves the disposition code without a qualifier, and the observation
      // is still written.
      switch (childAllergyDisposition) {
        case NONE:
          value.getQualifiers().add(createQualifier("260413007", "Ingen"));
          break;
        case SINGLE:
          value.getQualifiers().add(createQualifier("50607009", "Enkelt"));
          break;
        case DOUBLE:
          value.getQualifiers().add(createQualifier("1305003", "Dobbelt"));
          break;
      }

      addObservation(section, "1.2.208.184.17.10.75",
        createSnomedCode("160469004",
          "Barn disponeret for allergisk sygdom"),
        value);
    }

    component.setSection(section);

    return component;
  }

  /**
   * Returns a Component5, so this section is built for nesting inside another section. Only an
   * explicit true writes the observation, and the rhesus type and antibody finding are then added
   * to it as extra values.
   */
  public POCDMT000040Component5 createMotherBloodtypeComponent(Instant updated, ServiceActor serviceActor,
                                                               Boolean motherBloodtypeTaken, PositiveNegativeType motherRhesusType,
                                                               PositiveNegativeType irregularAntibodies) {
    var component = objectFactory.createPOCDMT000040Component5();

    var section = createSection("1.2.208.184.17.10.86",
      "Moders blodtype");
    section.getAuthors().add(createAuthor(updated, serviceActor));

    if (Boolean.TRUE.equals(motherBloodtypeTaken)) {
      var entry = objectFactory.createPOCDMT000040Entry();
      var observation = createObservation("1.2.208.184.17.10.85",
        createSnomedCode("169673001",
          "Moders blodtype taget"));

      observation.setStatusCode(createCode( "completed"));

      if (motherRhesusType != null) {
        // Constants other than NEGATIVE and POSITIVE add no rhesus value.
        switch(motherRhesusType) {
          case NEGATIVE:
            observation.getValues().add(createSnomedCode("165746003", "Negativ"));
            break;
          case POSITIVE:
            observation.getValues().add(createSnomedCode("165747007", "Positiv"));
            break;
        }
      }
      // Only a positive finding adds a value; a negative finding adds nothing.
      if (irregularAntibodies != null && irregularAntibodies == PositiveNegativeType.POSITIVE ) {
        observation.getValues().add(createSnomedCode("312457003", "Irregulære antistoffer"));
      }

      entry.setObservation(observation);
      section.getEntries().add(entry);
    }

    component.setSection(section);

    return component;
  }



  public POCDMT000040Component3 createAntiDComponent(Instant updated, ServiceActor serviceActor,
                                                     Boolean antiDGiven, LocalDate antiDDate) {
    var component = objectFactory.createPOCDMT000040Component3();

    var section = createSection("1.2.208.184.17.10.172",
      "Anti-D");
    section.getAuthors().add(createAuthor(updated, serviceActor));

    // A null antiDGiven is treated the same as false and coded as "No".
    var code = Boolean.TRUE.equals(antiDGiven) ? createSnomedCode("373066001",
      "Yes") : createSnomedCode("373067005", "No");
    // code is never null, so the yes/no observation is always written.
    addObservation(section, "1.2.208.184.17.10.171", createSnomedCode("6466004",
      "Indgift af RhD-immunglobulin"), code);
    // Both observations share one code; this one carries the date as its value and is skipped when
    // the date is null.
    addObservation(section, "1.2.208.184.17.10.178", createSnomedCode("6466004",
      "Indgift af RhD-immunglobulin"), antiDDate);

    component.setSection(section);

    return component;
  }

  /**
   * Writes one boolean observation per condition, skipping null inputs, plus an optional free-text
   * entry. A false input becomes a BN false value, so a known no is written explicitly instead of
   * being left out.
   */
  public POCDMT000040Component3 createChronicDiseasesComponent(
    Instant updated, ServiceActor serviceActor,
    Boolean circulatory, Boolean repiratory, Boolean thyroidea,
    Boolean diabetes, Boolean epilepsy, Boolean psychiatricDisease,
    Boolean herpesGenitalis, Boolean recurrentUVI, Boolean cervicalIncision,
    Boolean mrsa, Boolean gbs,
    String other) {
    var component = objectFactory.createPOCDMT000040Component3();

    var section = createSection("1.2.208.184.17.10.98",
      "Kroniske sygdomme");
    section.getAuthors().add(createAuthor(updated, serviceActor));

    // These qualifier instances are shared by several codes in the section.
    var chronic = createQualifier("90734009", "Kronisk");
    var disease = createQualifier("312850006", "Sygehistorie: sygdom");

    // The plain conditions get a fresh code with no qualifier; the thyroid, epilepsy and
    // psychiatric ones below add the shared chronic qualifier, and MRSA and GBS the shared disease
    // qualifier.
    addObservation(section, "1.2.208.184.17.10.96",
      createSnomedCode("128292002",
      "Kredsløb"), circulatory);
    addObservation(section, "1.2.208.184.17.10.97",
      createSnomedCode("17097001",
        "Luftveje"), repiratory);

    var code = createSnomedCode("14304000", "Thyroidea");
    code.getQualifiers().add(chronic);
    addObservation(section, "1.2.208.184.17.10.99", code, thyroidea);

    addObservation(section, "1.2.208.184.17.10.100",
      createSnomedCode("73211009",
      "Diabetes"), diabetes);

    code = createSnomedCode("84757009", "Epilepsi");
    code.getQualifiers().add(chronic);
    addObservation(section, "1.2.208.184.17.10.101", code, epilepsy);

    code = createSnomedCode("74732009", "Psykisk sygdom");
    code.getQualifiers().add(chronic);
    addObservation(section, "1.2.208.184.17.10.102", code, psychiatricDisease);

    addObservation(section, "1.2.208.184.17.10.103",
      createSnomedCode("427578006",
        "Herpes genitalis"), herpesGenitalis);
    addObservation(section, "1.2.208.184.17.10.104",
      createSnomedCode("197853008",
        "Recidiverende UVI"), recurrentUVI);
    addObservation(section, "1.2.208.184.17.10.105",
      createSnomedCode("108941000119102",
        "Keglesnit"), cervicalIncision);

    code = createSnomedCode("266096002", "MRSA");
    code.getQualifiers().add(disease);
    addObservation(section, "1.2.208.184.17.10.106", code, mrsa);

    code = createSnomedCode("426933007", "GBS");
    code.getQualifiers().add(disease);
    addObservation(section, "1.2.208.184.17.10.107", code, gbs);

    // The other-diseases text is written as ED and skipped when null or empty.
    addObservation(section, "1.2.208.184.17.10.108",
      createSnomedCode("27624003",
        "Andet"), other);

    component.setSection(section);

    return component;
  }


  /**
   * Both text observations are marked completed and skipped when their text is null or empty.
   */
  public POCDMT000040Component3 createMedicineComponent(Instant updated, ServiceActor serviceActor,
                                                        String medicine, String herbalRemediesAndHealthFood) {
    var component = objectFactory.createPOCDMT000040Component3();

    var section = createSection("1.2.208.184.17.10.111", "Medicin");
    section.getAuthors().add(createAuthor(updated, serviceActor));

    addObservation(section,
      "1.2.208.184.17.10.109",
      createSnomedCode("410684002", "Information om medicin"),
      medicine, createCode( "completed"));

    var code = createSnomedCode("439809005", "Naturmedicin/helsekost");
    code.getQualifiers().add(createQualifier("263490005", "Status"));

    addObservation(section,
    "1.2.208.184.17.10.110",
    code,
      herbalRemediesAndHealthFood, createCode( "completed"));

    component.setSection(section);

    return component;
  }

  public POCDMT000040Component3 createVaccinesComponent(Instant updated, ServiceActor serviceActor,
                                                        MFRVaccineStatusType mfrVaccineStatus) {
    var component = objectFactory.createPOCDMT000040Component3();

    var section = createSection("1.2.208.184.17.10.113", "Vaccinationer");
    section.getAuthors().add(createAuthor(updated, serviceActor));

    // A null status writes nothing; the section then has only its author.
    if (mfrVaccineStatus != null) {
      CD value = null;
      switch (mfrVaccineStatus) {
        case VACCINATED:
          value = createSnomedCode("373066001", "Vaccineret");
          break;
        case NOT_VACCINATED:
          value = createSnomedCode("373067005", "Ikke vaccineret");
          break;
      }
      if (value != null) {
        value.getQualifiers().add(createQualifier("263490005", "Status"));
      }

      // Any status other than the two listed leaves value null, and the section CD overload still
      // writes the observation, only without a value.
      addObservation(section,
        "1.2.208.184.17.10.112",
        createSnomedCode("38598009",
          "MFR Vaccinationsstatus"),
        value);
    }

    component.setSection(section);

    return component;
  }

  /**
   * Writes one text observation whose code carries an inverted qualifier with a nested qualifier;
   * nothing is written when the text is null or empty.
   */
  public POCDMT000040Component3 createPreviousTreatmentsComponent(
    Instant updated, ServiceActor serviceActor,
    String previousTreatments) {
    var component = objectFactory.createPOCDMT000040Component3();

    var section = createSection("1.2.208.184.17.10.115", "Tidligere indlæggelser/behandlinger");
    section.getAuthors().add(createAuthor(updated, serviceActor));

    var code = createSnomedCode("416940007", "Tidligere anamnese med indgreb");

    var qualifier = createQualifier("42752001", "Forårsaget af");
    qualifier.setInverted(true);
    // getValue is the CD built by createQualifier, so the nested qualifier hangs under "Forårsaget
    // af".
    qualifier.getValue().getQualifiers().add(createQualifier("199312002",
      "Risikofaktorer ved graviditet"));
    code.getQualifiers().add(qualifier);

    // The String and status overload skips null or empty text, so the qualifiers built above are
    // only used when there is text.
    addObservation(section, "1.2.208.184.17.10.114", code, previousTreatments, createCode( "completed"));

    component.setSection(section);

    return component;
  }


  /**
   * Writes up to three parts: drinks per week before pregnancy, an organizer for use during
   * pregnancy, and a TWEAK score.
   */
  public POCDMT000040Component3 createAlcoholComponent(Instant updated, ServiceActor serviceActor,
                                                       Boolean useBeforePregnancy, Integer drinksPerWeekBefore,
                                                       Boolean useDuringPregnancy, Integer drinksPerWeekDuring,
                                                       Integer noOfInstancesOver5Drinks,
                                                       String pregnancyWeeks,
                                                       Integer tweakPoints) {
    var component = objectFactory.createPOCDMT000040Component3();

    var section = createSection("1.2.208.184.17.10.132",
      "Alkoholforbrug");
    section.getAuthors().add(createAuthor(updated, serviceActor));

    // Both the flag and the count are needed. The flag's own value is not used, only whether it is
    // present.
    if (useBeforePregnancy != null && drinksPerWeekBefore != null) {
      var code = createSnomedCode("228958009", "Alkoholgenstande/uge");
      code.getQualifiers().add(createQualifier("288556008", "Før"));
      code.getQualifiers().add(createQualifier("289908002", "Graviditet"));

      // The weekly count becomes a PQ with unit /wk, so 3 gives value "3"; the observation is
      // marked completed.
      addObservation(section, "1.2.208.184.17.10.126",
        code, createPQ("/wk", drinksPerWeekBefore), createCode( "completed"));
    }

    // The organizer is created and added whenever the flag is non-null, even when all three
    // during-pregnancy values are null.
    if (useDuringPregnancy != null) {
      var organizer = createOrganizer("1.2.208.184.17.10.131");

      if (drinksPerWeekDuring != null) {
        var code = createSnomedCode("228958009", "Alkoholgenstande/uge");
        code.getQualifiers().add(createQualifier("371881003", "Under"));
        code.getQualifiers().add(createQualifier("289908002", "Graviditet"));

        addObservation(organizer, "1.2.208.184.17.10.127",
          code, createPQ("/wk", drinksPerWeekDuring), createCode( "completed"));
      }

      // The same code instance serves two observations below.
      var code = createSnomedCode("228322009", "Drukperiode");
      code.getQualifiers().add(createQualifier("371881003", "Under"));
      code.getQualifiers().add(createQualifier("289908002", "Graviditet"));
      // An Integer without a unit goes through the organizer Integer overload and is stored as ST
      // text, so 2 becomes "2".
      addObservation(organizer, "1.2.208.184.17.10.128",
        code,
        noOfInstancesOver5Drinks);
      addObservation(organizer, "1.2.208.184.17.10.129",
        code,
        pregnancyWeeks);

      var entry = objectFactory.createPOCDMT000040Entry();
      entry.setOrganizer(organizer);
      section.getEntries().add(entry);
    }

    if (tweakPoints != null) {
      var code = createSnomedCode("365980008", "TWEAK Points");
      // This qualifier uses the three-argument createQualifier with its own code system instead of
      // the one createSnomedCode sets.
      code.getQualifiers().add(createQualifier("71937-7", "2.16.840.1.113883.6.1", "TWEAK"));

      // The score is passed as text through String.valueOf; that text is never empty, so the
      // observation is always added once tweakPoints is non-null.
      addObservation(section, "1.2.208.184.17.10.130",
        code,
        String.valueOf(tweakPoints), createCode( "completed"));
    }

    component.setSection(section);

    return component;
  }

  /**
   * Builds a before-pregnancy and a during-pregnancy observation, each with a using or not-using
   * qualifier, a nested timing qualifier and the description as ED text.
   */
  public POCDMT000040Component3 createOtherDrugsComponent(
    Instant updated, ServiceActor serviceActor,
    Boolean usedBeforePregnancy, String beforePregnancyDescription,
    Boolean usedDuringPregnancy, String duringPregnancyDescription) {
    var component = objectFactory.createPOCDMT000040Component3();

    var section = createSection("1.2.208.184.17.10.152",
      "Andre rusmidler");
    section.getAuthors().add(createAuthor(updated, serviceActor));

    // && binds before ||, so this block runs when the flag is present or the description is
    // non-empty.
    if (usedBeforePregnancy != null || beforePregnancyDescription != null && !beforePregnancyDescription.isEmpty()) {
      var code = createSnomedCode("228366006",
      "Fund vedr. adfærd i relation til stofmisbrug");
      // A false or null flag gives the "not using" qualifier.
      code.getQualifiers().add(Boolean.TRUE.equals(usedBeforePregnancy) ?
        createQualifier("361055000", "Misbruger stoffer") :
        createQualifier("712542001", "Misbruger ikke stoffer"));

      var before = createQualifier("288556008", "Før");
      code.getQualifiers().add(before);
      // The nested qualifier is added after the outer one is attached. This works because the list
      // holds the same instance.
      before.getValue().getQualifiers().add(createQualifier("289908002", "Graviditet"));
      // The String overload skips null or empty text, so only a non-empty description actually
      // writes this observation; a flag given without description writes nothing.
      addObservation(section, "1.2.208.184.17.10.150",
        code,
        beforePregnancyDescription);
    }
    if (usedDuringPregnancy != null || duringPregnancyDescription != null && !duringPregnancyDescription.isEmpty()) {
      var code = createSnomedCode("228366006",
        "Fund vedr. adfærd i relation til stofmisbrug");
      code.getQualifiers().add(Boolean.TRUE.equals(usedDuringPregnancy) ?
        createQualifier("361055000", "Misbruger stoffer") :
        createQualifier("712542001", "Misbruger ikke stoffer"));

      var during = createQualifier("371881003", "Under");
      code.getQualifiers().add(during);
      during.getValue().getQualifiers().add(createQualifier("289908002", "Graviditet"));
      addObservation(section, "1.2.208.184.17.10.151",
        code,
        duringPregnancyDescription);
    }

    component.setSection(section);

    return component;
  }

  /**
   * Writes the remarks as one text observation whose code carries one qualifier with two nested
   * qualifiers; nothing is written when the remarks are null or empty.
   */
  public POCDMT000040Component3 createDietAndExerciseComponent(Instant updated, ServiceActor serviceActor, String remarks) {
    var component = objectFactory.createPOCDMT000040Component3();

    var section = createSection("1.2.208.184.17.10.134",
      "Kost og motion");
    section.getAuthors().add(createAuthor(updated, serviceActor));

    var code = createSnomedCode("250171008",
      "Fund ved anamnese og observation");
    var qualifier = createQualifier("363714003", "Fortolker");
    code.getQualifiers().add(qualifier);
    qualifier.getValue().getQualifiers().add(createQualifier("364395008", "Kostindtag"));
    qualifier.getValue().getQualifiers().add(createQualifier("256235009", "Motion"));
    // The qualifiers are added to the shared qualifier instance already attached to code, so they
    // still end up in the code.
    addObservation(section, "1.2.208.184.17.10.133",
      code, remarks);

    component.setSection(section);

    return component;
  }

  public POCDMT000040Component3 createOwnDoctorComponent(Instant updated, ServiceActor serviceActor,
                                                         Performer performerOwnDoctor) {
    var component = objectFactory.createPOCDMT000040Component3();

    var section = createSection("1.2.208.184.17.10.139",
      "Praksislæge");
    section.getAuthors().add(createAuthor(updated, serviceActor));

    // The general practice observation is always written, even without a performer.
    var obs = addObservation(section, "1.2.208.184.17.10.138",
      createSnomedCode("408443003",
        "Almen medicin"));

    if (performerOwnDoctor != null) {
      var performer = createPerformer(performerOwnDoctor);
      obs.getPerformers().add(performer);
    }

    // The precondition holds a fixed criterion code and value, identical in every document, and is
    // attached to the observation unconditionally.
    var precondition = objectFactory.createPOCDMT000040Precondition();
    precondition.getTemplateIds().addAll(
      createIIs("1.2.208.184.17.10.137", "2.16.840.1.113883.10.12.303"));
    var criterion = objectFactory.createPOCDMT000040Criterion();
    criterion.setCode(createSnomedCode("419808006",
      "Fund vedr. sygeforsikringsproblemer"));

    var value = createSnomedCode("258366009",
      "Gruppe 1");
    value.getQualifiers().add(createQualifier("255513008", "Invers"));
    criterion.setValue(value);
    precondition.setCriterion(criterion);

    obs.getPreconditions().add(precondition);

    component.setSection(section);

    return component;
  }

  /**
   * Combines the wanted, planned and changed birthplace in one section, each part optional. It
   * writes the same observations as the wanted-birthplace method without home birth and the shared
   * performer builder, with the location parts written inline in the order address, name, SOR id.
   */
  public POCDMT000040Component3 createBirthPlaceComponent(Instant updated, ServiceActor serviceActor,
                                                          Location wantedBirthplace,
                                                          Performer plannedBirthplace,
                                                          Performer changedBirthplace) {
    var component = objectFactory.createPOCDMT000040Component3();

    var section = createSection("1.2.208.184.17.10.143",
      "Fødested");
    section.getAuthors().add(createAuthor(updated, serviceActor));

    // The location's address, name and identifier are each skipped when absent, exactly as
    // addLocation does.
    var loc = wantedBirthplace;
    if (loc != null) {
      var code = createSnomedCode("169812000", "Fødested");
      code.getQualifiers().add(createQualifier("410526009", "Ønsket"));
      var obs = addObservation(section, "1.2.208.184.17.10.140", code);
      if (loc.getAddress() != null) {
        obs.getValues().add(createAddress(loc.getAddress().getStreetAddressLine1(),
          loc.getAddress().getStreetAddressLine2(),
          loc.getAddress().getPostalCode(),
          loc.getAddress().getCity(),
          loc.getAddress().getCountry()));
      }
      if (loc.getOrgName() != null && !loc.getOrgName().isEmpty()) {
        obs.getValues().add(createText(loc.getOrgName()));
      }
      if (loc.getIdentifier() != null && !loc.getIdentifier().isEmpty()) {
        obs.getValues().add(createId("1.2.208.176.1.1", loc.getIdentifier(), "SOR"));
      }
    }

    if (plannedBirthplace != null) {
      var code = createSnomedCode("169812000", "Fødested");
      var qualifier = createQualifier("397943006", "Planlagt");
      qualifier.getValue().getQualifiers().add(createQualifier("63161005", "Primær"));
      code.getQualifiers().add(qualifier);
      var obs = addObservation(section, "1.2.208.184.17.10.141", code);
      obs.getPerformers().add(createPerformer(plannedBirthplace));
    }

    if (changedBirthplace != null) {
      var code = createSnomedCode("169812000", "Fødested");
      var qualifier = createQualifier("397943006", "Planlagt");
      qualifier.getValue().getQualifiers().add(createQualifier("18307000",
        "Ændret"));
      code.getQualifiers().add(qualifier);

      var obs = addObservation(section, "1.2.208.184.17.10.142", code);
      obs.getPerformers().add(createPerformer(changedBirthplace));
    }

    component.setSection(section);

    return component;
  }


  /**
   * Writes the health nurse observation only when a ward is given; the nurse's name and phone are
   * attached to the ward's performer and are ignored when there is no ward.
   */
  public POCDMT000040Component3 createHealthCareComponent(Instant updated, ServiceActor serviceActor,
                                                          Performer ward,
                                                          Name healthNurseName,
                                                          TelecomAddress healthNursePhone) {
    var component = objectFactory.createPOCDMT000040Component3();

    var section = createSection("1.2.208.184.17.10.156", "Sundhedsplejen");
    section.getAuthors().add(createAuthor(updated, serviceActor));

    if (ward != null) {
      var obs = addObservation(section, "1.2.208.184.17.10.155", createSnomedCode("413299005", "Sundhedsplejerske"));

      var performer = createPerformer(ward);
      if (healthNurseName != null) {
        var person = objectFactory.createPOCDMT000040Person();
        person.getNames().add(createPersonName(healthNurseName.getGivenName(),
          healthNurseName.getMiddleName(), healthNurseName.getFamilyName()));
        // createPerformer always sets an assigned entity, so getAssignedEntity here is non-null.
        performer.getAssignedEntity().setAssignedPerson(person);
      }
      if (healthNursePhone != null) {
        // The phone value gets the tel: prefix from createPhoneNumber, and the use code is taken
        // from the TelecomAddress use.
        performer.getAssignedEntity().getTelecoms().add(createPhoneNumber(healthNursePhone.getValue(), healthNursePhone.getUse().getCode()));
      }
      obs.getPerformers().add(performer);
    }

    component.setSection(section);

    return component;
  }


  /**
   * Adds an observation without a value and always returns it, so callers can attach values,
   * performers or qualifiers afterwards.
   */
  public POCDMT000040Observation addObservation(POCDMT000040Section section, String oid, CD code) {
    // The cast to ANY picks the general overload. A bare null would be ambiguous between the CD,
    // Boolean, String and LocalDate overloads.
    return addObservation(section, oid, code, (ANY) null, null);
  }

  /**
   * Unlike the organizer variant, this one always creates the observation, even when value is
   * null. Callers rely on a non-null return to add performers and values later.
   */
  public POCDMT000040Observation addObservation(POCDMT000040Section section, String oid, CD code, CD value) {
    // value may be null, in which case the observation is still written without a value.
    return addObservation(section, oid, code, value, null);
  }

  /**
   * Returns null without adding anything when value is null; false is written as a BN false value.
   */
  public POCDMT000040Observation addObservation(POCDMT000040Section section, String oid, CD code, Boolean value) {
    if (value != null) {
      return addObservation(section, oid, code, createBoolean(value), null);
    }
    return null;
  }

  /**
   * Null or empty text adds nothing and returns null; any other text becomes an ED value.
   */
  public POCDMT000040Observation addObservation(POCDMT000040Section section, String oid, CD code, String value) {
    if (value != null && !value.isEmpty()) {
      return addObservation(section, oid, code, createED(value), null);
    }
    return null;
  }

  /**
   * Same as the plain text overload, with a status that is set only when non-null.
   */
  public POCDMT000040Observation addObservation(POCDMT000040Section section, String oid, CD code, String value, StatusCode status) {
    if (value != null && !value.isEmpty()) {
      return addObservation(section, oid, code, createED(value), status);
    }
    return null;
  }

  /**
   * The date is written as an interval holding a single yyyyMMdd value, with no low or high bound.
   */
  public POCDMT000040Observation addObservation(POCDMT000040Section section, String oid, CD code, LocalDate value) {
    if (value != null) {
      return addObservation(section, oid, code, createIVLTS(value), null);
    }
    return null;
  }

  /**
   * Returns null for a null value; otherwise the value becomes a PQ with the given unit.
   */
  public POCDMT000040Observation addObservation(POCDMT000040Section section, String oid, CD code, String unit, Integer value) {
    if (value != null) {
      return addObservation(section, oid, code, createPQ(unit, value), null);
    }
    return null;
  }

  /**
   * The core section overload that every other section variant ends in: one new entry per call,
   * holding one new observation. A null value or status is simply left unset, and the observation
   * is always returned.
   */
  public POCDMT000040Observation addObservation(POCDMT000040Section section, String oid, CD code, ANY value, StatusCode status) {
    var entry = objectFactory.createPOCDMT000040Entry();
    var observation = createObservation(oid, code);
    if (value != null) {
      observation.getValues().add(value);
    }
    if (status != null) {
      observation.setStatusCode(status);
    }
    entry.setObservation(observation);
    section.getEntries().add(entry);

    return observation;
  }

  /**
   * Returns null for a null value; false is written as a BN false value.
   */
  public POCDMT000040Observation addObservation(POCDMT000040Organizer organizer, String oid, CD code, Boolean value) {
    if (value != null) {
      return addObservation(organizer, oid, code, createBoolean(value), null);
    }
    return null;
  }

  /**
   * A null value here means no observation is added and null is returned. The section variant with
   * a CD value always adds one.
   */
  private POCDMT000040Observation addObservation(POCDMT000040Organizer organizer, String oid, CD code, CD value) {
    if (value != null) {
      return addObservation(organizer, oid, code, value, null);
    }
    return null;
  }

  /**
   * Double values become PQ text through String.valueOf, so 22.5 gives "22.5".
   */
  public POCDMT000040Observation addObservation(POCDMT000040Organizer organizer, String oid, CD code, String unit, Double value) {
    if (value != null) {
      return addObservation(organizer, oid, code, createPQ(unit, value), null);
    }
    return null;
  }

  /**
   * Returns null for a null value; otherwise a PQ with the given unit is added in a Component4.
   */
  public POCDMT000040Observation addObservation(POCDMT000040Organizer organizer, String oid, CD code, String unit, Integer value) {
    if (value != null) {
      return addObservation(organizer, oid, code, createPQ(unit, value), null);
    }
    return null;
  }

  /**
   * Organizer text values become ST, while section text values (createED) become ED. The two paths
   * are not interchangeable.
   */
  public POCDMT000040Observation addObservation(POCDMT000040Organizer organizer, String oid, CD code, String value) {
    if (value != null && !value.isEmpty()) {
      return addObservation(organizer, oid, code, createText(value), null);
    }
    return null;
  }

  /**
   * The date is written as a single yyyyMMdd value, and a null date adds nothing.
   */
  public POCDMT000040Observation addObservation(POCDMT000040Organizer organizer, String oid, CD code, LocalDate value) {
    if (value != null) {
      return addObservation(organizer, oid, code, createIVLTS(value), null);
    }
    return null;
  }

  /**
   * Integers without a unit go into an organizer as plain text, not as a PQ.
   */
  public POCDMT000040Observation addObservation(POCDMT000040Organizer organizer, String oid, CD code, Integer value) {
    if (value != null) {
      return addObservation(organizer, oid, code, String.valueOf(value));
    }
    return null;
  }

  /**
   * The observation is skipped only when both bounds are missing. A single bound still produces an
   * interval whose other side is flagged NA.
   */
  public POCDMT000040Observation addObservation(POCDMT000040Organizer organizer, String oid, CD code, Integer min, Integer max) {
    if (min == null && max == null) {
      return null;
    }
    return addObservation(organizer, oid, code, createIVLTS(min, max), null);
  }

  /**
   * The value is added as given. Callers of this overload pass a non-null value or go through a
   * null-checking wrapper first.
   */
  public POCDMT000040Observation addObservation(POCDMT000040Organizer organizer, String oid, CD code, ANY value, StatusCode status) {
    // Organizer children go into Component4 wrappers, where section children go into entries.
    var component = objectFactory.createPOCDMT000040Component4();
    var observation = createObservation(oid, code);
    observation.getValues().add(value);

    if (status != null) {
      observation.setStatusCode(status);
    }
    component.setObservation(observation);
    organizer.getComponents().add(component);

    return observation;
  }

  /**
   * Adds a procedure without qualifier, date or status and returns it, so callers can attach
   * reasons afterwards.
   */
  public POCDMT000040Procedure addProcedure(POCDMT000040Section section, String oid, CD code) {
    return addProcedure(section, oid, code, null, null, null);
  }

  /**
   * Adds a procedure with the date as its effective time and no qualifier or status.
   */
  public POCDMT000040Procedure addProcedure(POCDMT000040Section section, String oid, CD code, LocalDate date) {
    return addProcedure(section, oid, code, null, date, null);
  }

  /**
   * Adds a procedure whose code gets the qualifier appended, with no date or status.
   */
  public POCDMT000040Procedure addProcedure(POCDMT000040Section section, String oid, CD code, CR qualifier) {
    return addProcedure(section, oid, code, qualifier, null, null);
  }

  /**
   * Each optional part is applied only when non-null, and the procedure always goes into a new
   * section entry.
   */
  public POCDMT000040Procedure addProcedure(POCDMT000040Section section, String oid, CD code, CR qualifier, LocalDate date, StatusCode status) {
    var entry = objectFactory.createPOCDMT000040Entry();
    // The qualifier is appended to the caller's CD, so the code object passed in is changed as
    // well.
    if (code != null && qualifier != null) {
      code.getQualifiers().add(qualifier);
    }
    var procedure = createProcedure(oid, code);
    if (date != null) {
      procedure.setEffectiveTime(createIVLTS(date));
    }
    if (status != null) {
      procedure.setStatusCode(status);
    }
    entry.setProcedure(procedure);
    section.getEntries().add(entry);

    return procedure;
  }

  public POCDMT000040Procedure addProcedure(POCDMT000040Organizer organizer, String oid, CD code) {
    return addProcedure(organizer, oid, code, null);
  }

  /**
   * The organizer variant takes no qualifier or date and adds the procedure in a Component4, like
   * the organizer observations.
   */
  public POCDMT000040Procedure addProcedure(POCDMT000040Organizer organizer, String oid, CD code, StatusCode status) {
    var component = objectFactory.createPOCDMT000040Component4();
    var procedure = createProcedure(oid, code);
    procedure.setCode(code);
    if (status != null) {
      procedure.setStatusCode(status);
    }
    component.setProcedure(procedure);
    organizer.getComponents().add(component);

    return procedure;
  }


  /**
   * Builds the section with the constructor rather than the factory; the title is optional and
   * becomes ST.
   */
  public POCDMT000040Section createSection(String oid, String title) {
    var section = new POCDMT000040Section();
    // Order matters: the section-specific template id comes first, followed by the shared section
    // templates.
    section.getTemplateIds().addAll(createIIs(oid, "1.2.208.184.17.10.6",
      "2.16.840.1.113883.10.12.201"));

    if (title != null) {
      section.setTitle(createText(title));
    }

    return section;
  }

  /**
   * Every organizer is a completed EVN cluster, and its own template id comes before the shared
   * one.
   */
  public POCDMT000040Organizer createOrganizer(String oid) {
    var organizer = objectFactory.createPOCDMT000040Organizer();
    organizer.setClassCode(XActClassDocumentEntryOrganizer.CLUSTER);
    organizer.getMoodCodes().add("EVN");
    organizer.setStatusCode(createCode( "completed"));
    organizer.getTemplateIds().addAll(createIIs(oid, "2.16.840.1.113883.10.12.305"));

    return organizer;
  }

  /**
   * Every observation is an OBS event in EVN mood carrying its own template id followed by the
   * shared observation template.
   */
  public POCDMT000040Observation createObservation(String oid, CD code) {
    var observation = objectFactory.createPOCDMT000040Observation();
    observation.getClassCodes().add("OBS");
    observation.setMoodCode(XActMoodDocumentObservation.EVN);
    observation.getTemplateIds().addAll(createIIs(oid, "2.16.840.1.113883.10.12.303"));
    // CDA requires a code; an observation without one gets null flavor NI.
    observation.setCode(code != null ? code : createNullFlavorCode());

    return observation;
  }

  /**
   * Unlike createObservation, a null code is set as given, with no null-flavor fallback.
   */
  public POCDMT000040Procedure createProcedure(String oid, CD code) {
    var procedure = objectFactory.createPOCDMT000040Procedure();
    procedure.getClassCodes().add("PROC");
    procedure.setMoodCode(XDocumentProcedureMood.EVN);
    procedure.getTemplateIds().addAll(createIIs(oid, "2.16.840.1.113883.10.12.306"));
    procedure.setCode(code);

    return procedure;
  }

  /**
   * p must be non-null, while its address is optional. The organisation ids written here use a
   * different root from the SOR ids that addLocation writes.
   */
  public POCDMT000040Performer2 createPerformer(Performer p) {
    var performer = objectFactory.createPOCDMT000040Performer2();

    var assignedEntity = objectFactory.createPOCDMT000040AssignedEntity();

    var id = objectFactory.createII();
    id.getNullFlavors().add("NA");
    assignedEntity.getIds().add(id);

    // the address is optional, so each address part falls back to null
    var adr = p.getAddress();

    // createOrganization always adds an address element, so a performer without address still
    // carries one with only the use code.
    var organization = createOrganization(p.getIdentifier(),
      p.getIdentifierType(),
      p.getOrgName(),
      adr != null ? adr.getStreetAddressLine1() : null,
      adr != null ? adr.getStreetAddressLine2() : null,
      adr != null ? adr.getPostalCode() : null,
      adr != null ? adr.getCity() : null,
      adr != null ? adr.getCountry() : null);

    assignedEntity.setRepresentedOrganization(organization);

    performer.setAssignedEntity(assignedEntity);

    return performer;
  }


  /**
   * Wraps a MPROT service event that starts at the given instant and optionally carries the
   * pregnancy course id.
   */
  public POCDMT000040DocumentationOf createDocumentatonOf(Instant instant, String pregnancyCourseID) {
    var documentationOf = objectFactory.createPOCDMT000040DocumentationOf();
    documentationOf.getTypeCodes().add("DOC");
    var serviceEvent = objectFactory.createPOCDMT000040ServiceEvent();
    serviceEvent.getTemplateIds().addAll(createIIs("1.2.208.184.10.1.12"));
    serviceEvent.getClassCodes().add("MPROT");
    serviceEvent.getMoodCodes().add("EVN");
    // The service event has only a start date, and its end is flagged NA.
    serviceEvent.setEffectiveTime(createIVLTS(instant, null));

    if (pregnancyCourseID != null) {
      serviceEvent.getIds().add(createId("1.2.208.176.7.1.10.83", pregnancyCourseID,
        "Sundhedsvæsenets Klassifikations System"));
    }

    documentationOf.setServiceEvent(serviceEvent);

    return documentationOf;
  }

  /**
   * Wraps the version in an INT through BigInteger.valueOf.
   */
  public INT createVersionNumber(int version) {
    var versionNumber = objectFactory.createINT();
    versionNumber.setValue(BigInteger.valueOf(version));
    return versionNumber;
  }

  /**
   * Builds the type id with the constructor and sets the root and extension as given.
   */
  public POCDMT000040InfrastructureRootTypeId createTypeId(String root, String extension) {
    var typeId = new POCDMT000040InfrastructureRootTypeId();
    typeId.setRoot(root);

    typeId.setExtension(extension);
    return typeId;
  }

  /**
   * id and name are each skipped when null or empty, and idSource becomes the assigning authority
   * name of the id.
   */
  public POCDMT000040Organization createOrganization(String id, String idSource, String name, String addressLine1,
                                                     String addressLine2, String postalCode, String city, String country) {
    var organization = objectFactory.createPOCDMT000040Organization();
    organization.getTemplateIds().addAll(createIIs("1.2.208.184.2.10.17", "1.2.208.184.2.10.20"));

    if (id != null && !id.isEmpty()) {
      organization.getIds().add(createId("1.2.208.184.15.8", id, idSource));
    }
    if (name != null && !name.isEmpty()) {
      organization.getNames().add(createOrganisationName(name));
    }
    // An address element is always added, even when every part is null. In that case it holds only
    // the use code.
    organization.getAddrs().add(createAddress(addressLine1, addressLine2, postalCode, city, country));

    return organization;
  }

  /**
   * value is appended to the prefix as is, and use is added as the single use code.
   */
  public TEL createPhoneNumber(String value, String use) {
    var phone = objectFactory.createTEL();
    // The number gets a "tel:" prefix, so "12345678" becomes "tel:12345678".
    phone.setValue("tel:" + value);
    phone.getUses().add(use);
    return phone;
  }

  /**
   * Builds a PN with a given-name part and, when familyName is non-null, a family part after it.
   */
  public PN createPersonName(String givenName, String middleName, String familyName) {
    var name = objectFactory.createPN();

    var given = objectFactory.createEnGiven();
    // The middle name is joined into the given-name part with one space. For example, "Anne" and
    // "Marie" give "Anne Marie", and an empty middle name leaves just "Anne".
    given.getContent().add(givenName + (middleName != null && !middleName.isEmpty() ? " " + middleName : ""));
    name.getContent().add(objectFactory.createENGiven(given));

    if (familyName != null) {
      var family = objectFactory.createEnFamily();
      family.getContent().add(familyName);
      name.getContent().add(objectFactory.createENFamily(family));
    }

    return name;
  }

  /**
   * Only null parts are dropped; empty strings are kept and written as empty elements.
   */
  public AD createAddress(String addressLine1, String addressLine2, String postalCode, String city, String country) {
    var address = objectFactory.createAD();
    // This marks the address parts as ordered, so the order of the checks below is the order they
    // are emitted in.
    address.setIsNotOrdered(false);

    if (addressLine1 != null) {
      var adxpStreetAddressLine = objectFactory.createAdxpStreetAddressLine();
      adxpStreetAddressLine.getContent().add(addressLine1);
      address.getContent().add(objectFactory.createADStreetAddressLine(adxpStreetAddressLine));
    }
    if (addressLine2 != null) {
      var adxpStreetAddressLine = objectFactory.createAdxpStreetAddressLine();
      adxpStreetAddressLine.getContent().add(addressLine2);
      address.getContent().add(objectFactory.createADStreetAddressLine(adxpStreetAddressLine));
    }
    if (postalCode != null) {
      var adxpPostalCode = objectFactory.createAdxpPostalCode();
      adxpPostalCode.getContent().add(postalCode);
      address.getContent().add(objectFactory.createADPostalCode(adxpPostalCode));
    }
    if (city != null) {
      var adxpCity = objectFactory.createAdxpCity();
      adxpCity.getContent().add(city);
      address.getContent().add(objectFactory.createADCity(adxpCity));
    }
    if (country != null) {
      var adxpCountry = objectFactory.createAdxpCountry();
      adxpCountry.getContent().add(country);
      address.getContent().add(objectFactory.createADCountry(adxpCountry));
    }

    // Every address is marked with use "H", including organization and custodian addresses.
    address.getUses().add("H");

    return address;
  }

  /**
   * Wraps the text as the only content of an ON.
   */
  public ON createOrganisationName(String text) {
    var name = objectFactory.createON();
    name.getContent().add(text);
    return name;
  }

  /**
   * Gives an id with only a root.
   */
  public II createId(String root) {
    return createId(root, null, null);
  }

  /**
   * Gives an id with root and extension and no authority name.
   */
  public II createId(String root, String extension) {
    return createId(root, extension, null);
  }

  /**
   * Each null part is simply not set, so any combination of root, extension and authority name can
   * be built.
   */
  public II createId(String root, String extension, String assigningAuth) {
    var id = objectFactory.createII();

    if (root != null) {
      id.setRoot(root);
    }
    if (extension != null) {
      id.setExtension(extension);
    }
    if (assigningAuth != null) {
      id.setAssigningAuthorityName(assigningAuth);
    }

    return id;
  }

  /**
   * Builds the formatter on every call; the output always has fourteen digits followed by the
   * offset.
   */
  public TS createTimestamp(Instant instant) {
    var ts = objectFactory.createTS();
    // The pattern ends in Z, so the text carries the Copenhagen offset of that instant. That is
    // +0100 in winter and +0200 in summer, for example "20240115103000+0100".
    ts.setValue(DateTimeFormatter.ofPattern(DATE_TIME_FORMAT).withZone(ZONE_ID).format(instant));
    return ts;
  }

  /**
   * ST and ED both hold plain text content; which one a caller uses decides the value type written
   * to the document.
   */
  public ST createText(String text) {
    var st = objectFactory.createST();
    st.getContent().add(text);
    return st;
  }

  /**
   * Same content as createText, but typed ED, which the section text overloads use.
   */
  public ED createED(String text) {
    var st = objectFactory.createED();
    st.getContent().add(text);
    return st;
  }

  /**
   * This overload returns a StatusCode; it serves both the completed status used throughout and
   * the document language code.
   */
  public StatusCode createCode(String code) {
    var c = objectFactory.createStatusCode();
    c.setCode(code);
    return c;
  }

  /**
   * Gives a CE with a null display name.
   */
  public CE createCode(String code, String codeSystem) {
    return createCode(code, codeSystem, null);
  }

  /**
   * displayName may be null and is then set as null.
   */
  public CE createCode(String code, String codeSystem, String displayName) {
    var c = objectFactory.createCE();
    c.setCode(code);
    c.setCodeSystem(codeSystem);
    c.setDisplayName(displayName);
    return c;
  }

  /**
   * Used by createObservation when no code is given, so every observation still has a code
   * element.
   */
  private CD createNullFlavorCode() {
    var c = objectFactory.createCD();
    c.getNullFlavors().add("NI");
    return c;
  }

  /**
   * Every code built here shares the same fixed code system; only the code and display name vary.
   */
  public CD createSnomedCode(String code, String displayName) {
    var c = objectFactory.createCD();
    c.setCode(code);
    c.setCodeSystem("2.16.840.1.113883.6.96");
    c.setDisplayName(displayName);
    return c;
  }

  /**
   * The qualifier's value is itself a CD with its own qualifier list, which is how the nested
   * qualifier chains above are built.
   */
  public CR createQualifier(String code, String displayName) {
    var qualifier = objectFactory.createCR();
    qualifier.setValue(createSnomedCode(code, displayName));
    return qualifier;
  }

  /**
   * The value is a CE with the caller's code system instead of the fixed one.
   */
  public CR createQualifier(String code, String codeSystem, String displayName) {
    var qualifier = objectFactory.createCR();
    qualifier.setValue(createCode(code, codeSystem, displayName));
    return qualifier;
  }

  /**
   * The value string is stored unchanged, with no parsing or rounding.
   */
  public PQ createPQ(String unit, String value) {
    var pq = objectFactory.createPQ();
    pq.setUnit(unit);
    pq.setValue(value);
    return pq;
  }

  /**
   * The Integer is turned into its decimal text, so 37 gives "37".
   */
  public PQ createPQ(String unit, Integer value) {
    return createPQ(unit, String.valueOf(value));
  }

  /**
   * The Double is turned into text by String.valueOf, so 22.5 gives "22.5".
   */
  public PQ createPQ(String unit, Double value) {
    return createPQ(unit, String.valueOf(value));
  }

  /**
   * Wraps the primitive in a BN, so callers holding a Boolean must check null before calling.
   */
  public BN createBoolean(boolean value) {
    var b = objectFactory.createBN();
    b.setValue(value);
    return b;
  }

  /**
   * Either bound may be null and is then flagged NA, so a call with both null gives an interval
   * with two NA bounds.
   */
  public IVLTS createIVLTS(Instant lowInstant, Instant highInstant) {
    var time = objectFactory.createIVLTS();

    IVXBTS low = objectFactory.createIVXBTS();
    if (lowInstant != null) {
      // The instant is cut down to a date in Copenhagen time, not UTC. So 23:30 UTC on 31 March
      // becomes "20xx0401", because Copenhagen is already on the next day.
      low.setValue(DateTimeFormatter.ofPattern(DATE_FORMAT).withZone(ZONE_ID).format(lowInstant));
    } else {
      low.getNullFlavors().add("NA");
    }
    time.setLow(low);

    IVXBTS high = objectFactory.createIVXBTS();
    if (highInstant != null) {
      high.setValue(DateTimeFormatter.ofPattern(DATE_FORMAT).withZone(ZONE_ID).format(highInstant));
    } else {
      high.getNullFlavors().add("NA");
    }
    time.setHigh(high);

    return time;
  }

  /**
   * The numbers are written as plain decimal text without any date format; cycleMin 28 with
   * cycleMax null gives low "28" and high NA.
   */
  public IVLTS createIVLTS(Integer min, Integer max) {
    IVLTS time = objectFactory.createIVLTS();

    IVXBTS low = objectFactory.createIVXBTS();
    if (min != null) {
      low.setValue(String.valueOf(min));
    } else {
      low.getNullFlavors().add("NA");
    }
    time.setLow(low);

    IVXBTS high = objectFactory.createIVXBTS();
    if (max != null) {
      high.setValue(String.valueOf(max));
    } else {
      high.getNullFlavors().add("NA");
    }
    time.setHigh(high);

    return time;
  }

  /**
   * localDate must be non-null, and callers check this first; the fifth of March gives the
   * four-digit year followed by 0305.
   */
  public IVLTS createIVLTS(LocalDate localDate) {
    var time = objectFactory.createIVLTS();
    // A LocalDate carries no zone, so it is formatted as given, with no shift to Copenhagen.
    time.setValue(localDate.format(DateTimeFormatter.ofPattern(DATE_FORMAT)));
    return time;
  }

  /**
   * Same layout as the Instant interval, but with LocalDates, so no zone shift applies to either
   * bound.
   */
  public IVLTS createIVLTS(LocalDate lowDate, LocalDate highDate) {
    var time = objectFactory.createIVLTS();

    IVXBTS low = objectFactory.createIVXBTS();
    if (lowDate != null) {
      low.setValue(lowDate.format(DateTimeFormatter.ofPattern(DATE_FORMAT)));
    } else {
      low.getNullFlavors().add("NA");
    }
    time.setLow(low);

    IVXBTS high = objectFactory.createIVXBTS();
    if (highDate != null) {
      high.setValue(highDate.format(DateTimeFormatter.ofPattern(DATE_FORMAT)));
    } else {
      high.getNullFlavors().add("NA");
    }
    time.setHigh(high);

    return time;
  }

  /**
   * Only the year is stored, for example "2019".
   */
  public IVLTS createYear(int year) {
    var time = objectFactory.createIVLTS();
    time.setValue(String.valueOf(year));
    return time;
  }

  /**
   * The ids keep the order of the arguments, and every II gets only a root.
   */
  public List<II> createIIs(String... iis) {
    // The LinkedList keeps the arguments in order, and callers copy it into their template id
    // lists with addAll in that order.
    List<II> list = new LinkedList<>();

    for (var s : iis) {
      var ii = new II();
      ii.setRoot(s);
      list.add(ii);
    }

    return list;
  }

}
