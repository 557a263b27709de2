/*
 * Checks that four document kinds survive a full round trip: build, marshal, validate, parse back,
 * and compare the parsed fields with what went in. Three kinds are built with their mappers. The
 * FSK document is assembled by hand from generator parts. roundTrip marshals the document into a
 * DOM tree, validates that tree against a schema file, and passes its root element to
 * CDADocumentParser. Each test then reads the result with that kind's parser. The shared constants
 * supply the zone, a fixed instant, an author actor, a patient name and a home address, and
 * several assertions compare against them.
 */
package dk.lansabex.nsp.maternity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dk.lansabex.nsp.cdagenerator.maternity.Address;
import dk.lansabex.nsp.cdagenerator.maternity.Location;
import dk.lansabex.nsp.cdagenerator.maternity.Name;
import dk.lansabex.nsp.cdagenerator.maternity.Performer;
import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.cdagenerator.maternity.TelecomAddress;
import dk.lansabex.nsp.cdagenerator.maternity.common.ClinicalDocumentGenerator;
import dk.lansabex.nsp.cdagenerator.maternity.common.RequestStatus;
import dk.lansabex.nsp.cdagenerator.maternity.common.Use;
import dk.lansabex.nsp.cdagenerator.maternity.gcp.CarePlanActivity;
import dk.lansabex.nsp.cdagenerator.maternity.gcp.CarePlanActivityKind;
import dk.lansabex.nsp.cdagenerator.maternity.gcp.Code;
import dk.lansabex.nsp.cdagenerator.maternity.gcp.GCPClinicalDocumentMapper;
import dk.lansabex.nsp.cdagenerator.maternity.gcp.Goal;
import dk.lansabex.nsp.cdagenerator.maternity.measurement.MeasurementClinicalDocumentMapper;
import dk.lansabex.nsp.cdagenerator.maternity.resume.ResumeClinicalDocumentMapper;
import dk.lansabex.nsp.maternity.CDADocumentParser.CDADocumentType;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAObservationTemplateID;
import dk.lansabex.nsp.maternity.cdadefinitions.CDATranslationCode;
import dk.lansabex.nsp.maternity.measurement.FetusPresentation;
import dk.lansabex.nsp.maternity.measurement.Measurement;
import dk.lansabex.nsp.maternity.measurement.MeasurementData;
import dk.lansabex.nsp.maternity.measurement.MeasurementParser;

import java.io.File;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.SchemaFactory;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.ObjectFactory;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Each document kind: build, marshal, validate against CDA_SDTC.xsd, unmarshal and parse.
 */
class CdaRoundTripTest {
    /**
     * Passed to every generator and to day(), so dates written and dates expected use the same
     * zone rules.
     */
    private static final ZoneId CPH = ZoneId.of("Europe/Copenhagen");
    /**
     * Used as creation or service time and compared back as an Instant, so only the moment must
     * survive, not the offset it is written with.
     */
    private static final Instant T = Instant.parse("2024-03-01T09:30:00Z");
    /**
     * The first argument comes back from getAuthorSor and the second from getAuthorName in
     * carePlanGcp.
     */
    private static final ServiceActor ACTOR = new ServiceActor("123456789012345", "Jordemodercenter Nord");
    private static final Name MOTHER = new Name("Anne", "Marie", "Hansen");
    private static final Address HOME = new Address("Vejen 1", null, "8000", "Aarhus", "Danmark");

    /** Marshal to DOM, validate against the schema, and unmarshal through CDADocumentParser. */
    private static ClinicalDocument roundTrip(ClinicalDocument doc, CDADocumentType type) throws Exception {
        // Builds a context for ClinicalDocument only; the marshaller finds the nested HL7 types
        // through that class.
        Marshaller marshaller = JAXBContext.newInstance(ClinicalDocument.class).createMarshaller();
        Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        // Marshalling into a DOM rather than a string lets the same tree go first to the validator
        // and then to the parser.
        marshaller.marshal(doc, new DOMResult(dom));
        // The schema path is relative to the working directory. A document that breaks the schema
        // makes validate throw, which fails the test before any parsing.
        SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                .newSchema(new File("target/cda-schema/schema/ccda/infrastructure/cda/CDA_SDTC.xsd"))
                .newValidator().validate(new DOMSource(dom));
        Element element = dom.getDocumentElement();
        // The parser groups documents by type. Requiring exactly one under the expected type also
        // checks that the document's code was classified as that kind.
        List<ClinicalDocument> parsed = CDADocumentParser.parseCDADocumentsFromDOM(List.of(element)).get(type);
        assertEquals(1, parsed.size());
        return parsed.get(0);
    }

    private static OffsetDateTime day(int y, int m, int d) {
        // Midnight in the Copenhagen zone, turned into an offset time; a winter day gets +01:00
        // and a summer day +02:00, matching how date-only values are read back.
        return LocalDate.of(y, m, d).atStartOfDay(CPH).toOffsetDateTime();
    }

    @Test
    void carePlanGcp() throws Exception {
        // The scheduled start is set in UTC and no end is set, which the later assertions on
        // getScheduledPeriod rely on.
        var activity = new CarePlanActivity().setActivityID("act-1").setTitle("Jordemoderbesøg").setDescription("Første besøg")
                .setKind(CarePlanActivityKind.Appointment).setStatus(RequestStatus.Completed).setAuthor(ACTOR)
                .setCreated(OffsetDateTime.ofInstant(T, CPH))
                .setCode(new Code().setCoding("X1").setSystem("1.2.3").setDisplay("Besøg"))
                .setScheduledStart(OffsetDateTime.of(2024, 4, 2, 8, 0, 0, 0, java.time.ZoneOffset.UTC))
                .setActivityLocation(new Location(null, null, "Klinik", HOME, null, null, null))
                .setGoal(List.of(new Goal().setCode("G1").setSystem("1.2.4").setDisplay("Mål").setText("Tryg fødsel")));
        // The arguments reappear in the assertions: "plan-1" as document id, 2 as version number,
        // "course-7" as pregnancy course id, "Plan" as title and "Beskrivelse" as description.
        ClinicalDocument doc = new GCPClinicalDocumentMapper().createDocumentWithMandatoryParts("plan-1", 2, T, RequestStatus.Active,
                "course-7", "Plan", "ep-1", "Beskrivelse", ACTOR, "0101901234", MOTHER, HOME, List.of(), List.of(activity));

        GCPData gcp = new GCPParser().parseMaternityDataCarePlan(roundTrip(doc, CDADocumentType.GCP));

        assertEquals("plan-1", gcp.getDocumentId());
        assertEquals(2, gcp.getVersionNumber());
        assertEquals("0101901234", gcp.getRecordTarget());
        assertEquals("Plan", gcp.getTitle());
        assertEquals("Beskrivelse", gcp.getDescription());
        assertEquals("course-7", gcp.getPregnancyCourseId());
        assertEquals("123456789012345", gcp.getAuthorSor());
        // Exactly one activity was put in, so index 0 is that activity.
        GCPData.Activity parsed = gcp.getActivities().get(0);
        assertEquals("act-1", parsed.getId());
        assertEquals("Jordemoderbesøg", parsed.getTitle());
        assertEquals(CarePlanActivityKind.Appointment, parsed.getKind());
        // The generator's RequestStatus and GCPData.RequestStatus are different enums, so this
        // checks that the parser maps one onto the other.
        assertEquals(GCPData.RequestStatus.Completed, parsed.getStatus());
        assertEquals("X1", parsed.getCode().getCode());
        // The UTC start is compared as an Instant, so whatever offset the document uses for it
        // does not matter.
        assertEquals(Instant.parse("2024-04-02T08:00:00Z"), parsed.getScheduledPeriod().getFrom());
        assertNull(parsed.getScheduledPeriod().getTo());
        assertEquals("Klinik", parsed.getLocation().getName());
        assertEquals("Aarhus", parsed.getLocation().getAddress().getCity());
        assertEquals("Tryg fødsel", parsed.getGoals().get(0).getText());
        assertEquals("Jordemodercenter Nord", parsed.getAuthorName());
        assertEquals(T, parsed.getCreated());
    }

    @Test
    void measurementsPhmr() throws Exception {
        // Its SOR code "SOR42" is what data.getPerformer().getSorCode() is expected to return.
        var author = new Performer(MOTHER, "SOR42", "SOR", "Klinik", HOME, new TelecomAddress("12345678", Use.WORK_PLACE), null, null);
        // The two patterns are the timestamp and date formats the generator writes, here with the
        // Copenhagen zone.
        var recordTarget = new ClinicalDocumentGenerator(new ObjectFactory(), "yyyyMMddHHmmssZ", "yyyyMMdd", CPH)
                .createRecordTarget("0101901234", MOTHER, HOME);
        // Three measurements: a systolic blood pressure with an explicit value and unit, a fetus
        // weight for fetus "B" with the flag true, and a fetus presentation for fetus "A" with the
        // flag false.
        ClinicalDocument doc = new MeasurementClinicalDocumentMapper().createMeasurementCda("m-1", T, "ep-1", author, recordTarget, List.of(
                new Measurement().code(CDATranslationCode.ClinicalVitalSignSystolicBloodPressure).value("120").unit("mm[Hg]"),
                Measurement.fetusWeight("2500", true, "B"),
                Measurement.fetusPresentation(FetusPresentation.H, false, "A")));

        MeasurementData data = new MeasurementParser(roundTrip(doc, CDADocumentType.CMR)).parseMeasurements();

        assertEquals("m-1", data.getDocumentId());
        assertEquals("ep-1", data.getEpisodeOfCareIdentifier());
        assertEquals("0101901234", data.getPatientIdentifier());
        assertEquals("SOR42", data.getPerformer().getSorCode());
        // Compared as an Instant, so the offset the service start time is written with does not
        // matter.
        assertEquals(T, data.getServiceStartTime().toInstant());
        assertEquals("120", data.getFirstResultByType(CDATranslationCode.ClinicalVitalSignSystolicBloodPressure).getValue());
        Measurement weight = data.getResultsByTypeAndFetusId(CDATranslationCode.FetusWeight, "B").get(0);
        assertEquals("2500", weight.getValue());
        // No unit was passed to fetusWeight, so "g" must be supplied somewhere along the mapping
        // or parsing path.
        assertEquals("g", weight.getUnit());
        assertTrue(weight.getUltrasound());
        // The presentation is read back as the enum's display name, not as its constant name.
        assertEquals(FetusPresentation.H.getDisplayName(), data.getFirstResultByType(CDATranslationCode.FetusPresentation).getValue());
        // The measurements were added for "B" first and then "A", so the expected order shows that
        // getFetusIds does not keep insertion order.
        assertEquals(List.of("A", "B"), data.getFetusIds());
    }

    @Test
    void noteResume() throws Exception {
        var author = new Performer(MOTHER, "SOR42", "SOR", "Klinik", HOME, null, null, null);
        var recordTarget = new ClinicalDocumentGenerator(new ObjectFactory(), "yyyyMMddHHmmssZ", "yyyyMMdd", CPH)
                .createRecordTarget("0101901234", MOTHER, HOME);
        // The text argument comes back as getDescription; "Notat" as the title is never passed in,
        // so the mapper supplies it.
        ClinicalDocument doc = new ResumeClinicalDocumentMapper().createResumeCDA("n-1", T, "ep-1", recordTarget, author, "Alt vel");

        ResumeData note = new ResumeParser(roundTrip(doc, CDADocumentType.RESUME)).parseResume();

        assertEquals("n-1", note.getDocumentId());
        assertEquals("Alt vel", note.getDescription());
        assertEquals("Notat", note.getTitle());
        assertEquals("ep-1", note.getEpisodeOfCareIdentifier());
        assertEquals(T, note.getCreatedDate().toInstant());
        assertEquals("0101901234", note.getPatientId());
        // Both given names passed to Name come back as given names, in the same order.
        assertEquals(List.of("Anne", "Marie"), note.getName().getGivenNames());
        assertEquals("Klinik", note.getPerformer().getOrgName());
        // Checks the built document, not the parsed one. It keeps only service event ids with this
        // root and expects exactly one extension among them.
        assertEquals(List.of("prvs-v1.0.0"), doc.getDocumentationOves().stream().flatMap(d -> d.getServiceEvent().getIds().stream())
                .filter(id -> "1.2.208.184.100.10".equals(id.getRoot())).map(id -> id.getExtension()).collect(Collectors.toList()));
    }
    @Test
    void patientFsk() throws Exception {
        var o = new ObjectFactory();
        var gen = new ClinicalDocumentGenerator(o, "yyyyMMddHHmmssZ", "yyyyMMdd", CPH);
        // A bare document shell; the code, record target, custodian, author and body are added by
        // the lines that follow.
        ClinicalDocument doc = gen.createDocument("fsk-1", "Stamkort", null, null, null);
        // The code is taken from CDADocumentType.FSK so that CDADocumentParser files the document
        // under FSK in roundTrip.
        doc.setCode(gen.createCode(CDADocumentType.FSK.getCode(), "1.2.208.184.100.1"));
        doc.getRecordTargets().add(gen.createRecordTarget("0101901234", MOTHER, HOME));
        doc.setCustodian(gen.createCustodian());
        var author = o.createPOCDMT000040Author();
        author.setTime(gen.createTimestamp(java.time.LocalDateTime.of(2024, 1, 1, 12, 0)));
        author.setAssignedAuthor(o.createPOCDMT000040AssignedAuthor());
        author.getAssignedAuthor().getIds().add(gen.II().createSorII("42"));
        doc.getAuthors().add(author);

        // Builds a patient section holding three subsections; the parser tells them apart only by
        // the template id that subsection() puts on each.
        var patient = subsection(gen, CDAObservationTemplateID.FSKPatientSection);
        var temporary = subsection(gen, CDAObservationTemplateID.FSKPatientTemporaryAddress);
        var address = o.createPOCDMT000040Observation();
        address.getClassCodes().add("OBS");
        address.setMoodCode(org.hl7.v3.XActMoodDocumentObservation.EVN);
        address.setCode(gen.createSnomedCode("397635003", "Adresse"));
        // The interval runs from one date to another; the parser reads each end as the start of
        // that day in Copenhagen, hence day() in the assertions.
        address.setEffectiveTime(gen.IVLTS().createIVLTS(LocalDate.of(2024, 1, 1), LocalDate.of(2024, 6, 30)));
        address.getValues().add(gen.AD().createAddress(List.of("Sommerhusvej 2"), "9990", "Skagen", "Danmark"));
        var entry = o.createPOCDMT000040Entry();
        entry.setObservation(address);
        temporary.getSection().getEntries().add(entry);
        var insurance = subsection(gen, CDAObservationTemplateID.FSKHealthInsuranceGroup);
        var gp = o.createPOCDMT000040Observation();
        gp.getClassCodes().add("OBS");
        gp.setMoodCode(org.hl7.v3.XActMoodDocumentObservation.EVN);
        gp.setCode(gen.createSnomedCode("408443003", "Almen medicin"));
        // SOR code "77", the organisation name and the work telephone come back as the general
        // practitioner's identifier, name and telecom.
        gp.getPerformers().add(gen.createPerformer(new Performer(null, "77", "SOR", "Lægehuset", HOME,
                new TelecomAddress("87654321", Use.WORK_PLACE), null, null)));
        var gpEntry = o.createPOCDMT000040Entry();
        gpEntry.setObservation(gp);
        insurance.getSection().getEntries().add(gpEntry);
        var relatives = subsection(gen, CDAObservationTemplateID.FSKRelatives);
        // The relation code "barn" is read back as the relation, and its original text is read
        // back as the note.
        var related = o.createPOCDMT000040RelatedEntity();
        related.getClassCodes().add("PRS");
        related.setCode(gen.createCode("barn", "1.2.208.184.100.1"));
        related.getCode().setOriginalText(gen.createED("Ring efter kl. 16"));
        // A mobile contact use, which the last assertion expects to be read back as "MC".
        related.getTelecoms().add(gen.TEL().telephone("11223344", Use.MOBILE_CONTACT));
        related.setRelatedPerson(o.createPOCDMT000040Person());
        related.getRelatedPerson().getNames().add(gen.PN().createPersonName(new Name("Ole", null, "Hansen")));
        var informant = o.createPOCDMT000040Informant12();
        informant.setRelatedEntity(related);
        // The relative is attached as an informant of its subsection, not as an entry like the
        // other observations.
        relatives.getSection().getInformants().add(informant);
        patient.getSection().getComponents().addAll(List.of(temporary, insurance, relatives));
        // The structured body takes Component3 while subsection() returns Component5, so the
        // patient section object is moved into a new wrapper.
        var top = o.createPOCDMT000040Component3();
        top.setSection(patient.getSection());
        var body = gen.createStructuredBody();
        body.getComponents().add(top);
        doc.setComponent(o.createPOCDMT000040Component2());
        doc.getComponent().setStructuredBody(body);

        FSKData fsk = FSKParser.parseStamkort(roundTrip(doc, CDADocumentType.FSK));

        assertEquals("0101901234", fsk.getPatientID());
        assertEquals("Hansen", fsk.getFamilyName());
        // The postal code comes from the home address in the record target, not from any
        // subsection.
        assertEquals("8000", fsk.getAddress().getPostalCode());
        assertEquals("Skagen", fsk.getTemporaryAddress().getCity());
        // The interval ends are expected back as midnight Copenhagen times, built with the same
        // zone rules by day().
        assertEquals(day(2024, 1, 1), fsk.getTemporaryAddresValidFrom());
        assertEquals(day(2024, 6, 30), fsk.getTemporaryAddresValidTo());
        assertEquals("77", fsk.getGeneralPractitionerIdentifier());
        assertEquals("Lægehuset", fsk.getGeneralPractitionerName());
        assertEquals("87654321", fsk.getGeneralPractitionerTelecom().get(0).getValue());
        assertEquals("tel", fsk.getGeneralPractitionerTelecom().get(0).getType());
        FSKData.Relative relative = fsk.getRelatives().get(0);
        assertEquals("barn", relative.getRelation());
        assertEquals("Ring efter kl. 16", relative.getNote());
        // The middle name is null, so only one given name is expected.
        assertEquals(List.of("Ole"), relative.getName().getGivenNames());
        assertEquals("MC", relative.getTelecoms().get(0).getUse());
    }

    /**
     * Makes an empty section carrying one template id and wraps it in the component type that
     * sections nest in; each call uses a new ObjectFactory.
     */
    private static org.hl7.v3.POCDMT000040Component5 subsection(ClinicalDocumentGenerator gen, CDAObservationTemplateID templateId) {
        var section = gen.createSection();
        section.getTemplateIds().addAll(gen.createIIs(templateId.getIdString()));
        var component = new ObjectFactory().createPOCDMT000040Component5();
        component.setSection(section);
        return component;
    }
}
