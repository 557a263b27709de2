/*
 * Turns a free-text note into a CDA ClinicalDocument for a patient. The header gets the resume
 * document code, the PRVS template id, documentationOf entries for profile version, period and
 * episode of care, an author, a custodian and the caller's record target. The body has one section
 * whose narrative text and single event observation both carry the note, linked by a DRIV entry.
 * That section is wrapped in a component inside the structured body. The shared ClinicalDocument
 * generator builds most parts, and the object factory builds the raw HL7 elements.
 */
package dk.lansabex.nsp.cdagenerator.maternity.resume;

import dk.lansabex.nsp.cdagenerator.maternity.Performer;
import dk.lansabex.nsp.cdagenerator.maternity.common.ClinicalDocumentGenerator;
import dk.lansabex.nsp.cdagenerator.maternity.common.NullFlavor;
import dk.lansabex.nsp.maternity.CDADocumentParser;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAObservationTemplateID;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAProfileVersion;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.hl7.v3.ActRelationshipHasComponent;
import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.ObjectFactory;
import org.hl7.v3.POCDMT000040RecordTarget;
import org.hl7.v3.XActMoodDocumentObservation;
import org.hl7.v3.XActRelationshipEntry;

/**
 * Builds a note (resume, PRVS) document: one section holding the note text as one observation.
 */
public class ResumeClinicalDocumentMapper {
    /**
     * This fixed zone turns the Instant into local time and is also passed to the generator, so
     * both work in the same zone.
     */
    private static final ZoneId ZONE_ID = ZoneId.of("Europe/Copenhagen");

    private final ObjectFactory objectFactory = new ObjectFactory();
    private final ClinicalDocumentGenerator common =
            new ClinicalDocumentGenerator(objectFactory, "yyyyMMddHHmmssZ", "yyyyMMdd", ZONE_ID);

    public ClinicalDocument createResumeCDA(String documentId, Instant date, String episodeOfCareLabel,
                                            POCDMT000040RecordTarget recordTarget, Performer author, String content) {
        // This one local time serves as the document time, as both the start and end of the
        // profile period, and as the author time; e.g. 2024-06-01T10:00Z becomes 12:00 local in
        // summer time.
        LocalDateTime created = LocalDateTime.ofInstant(date, ZONE_ID);

        ClinicalDocument doc = common.createDocument(documentId, "Notat", created, null, null);
        doc.setCode(common.code().createCECode(CDADocumentParser.CDADocumentType.RESUME.getCode(),
                "1.2.208.184.100.1", "Resume", "MedCom Message Codes"));
        doc.getTemplateIds().addAll(common.createIIs(CDAComponentTemplateID.PRVS.getIdString()));

        doc.getDocumentationOves().add(common.documentationOf().createDocumentationOfProfileVersion(CDAProfileVersion.PRVS_V_1_0_0));
        doc.getDocumentationOves().add(common.documentationOf().createDocumentationOfProfileStartAndEndTime(created));
        doc.getDocumentationOves().add(common.documentationOf().createDocumentationOfEpisodeOfCareLabel(episodeOfCareLabel, "1.2.208.176.2.4"));

        doc.getAuthors().add(common.author().createAuthorWithRepresentedOrgFromPerfomer(created, author));
        doc.setCustodian(common.createCustodian());
        doc.getRecordTargets().add(recordTarget);

        var section = common.createSection();
        section.getTemplateIds().addAll(common.createIIs(CDAComponentTemplateID.PRVS.getIdString()));
        section.setTitle(common.createText("Notat"));
        // Null content gives an empty narrative here, while the observation value below gets the
        // content as passed, null included.
        section.setText(common.createStrucDocText(content != null ? content : ""));

        var observation = objectFactory.createPOCDMT000040Observation();
        observation.getClassCodes().add("OBS");
        observation.setMoodCode(XActMoodDocumentObservation.EVN);
        observation.getTemplateIds().addAll(common.createIIs(CDAObservationTemplateID.PRVS.getIdString()));
        observation.setCode(common.createSnomedCode(NullFlavor.NO_INFORMATION));
        observation.getValues().add(common.createED(content));

        var entry = objectFactory.createPOCDMT000040Entry();
        // Per CDA, DRIV marks the section narrative as derived from this entry.
        entry.setTypeCode(XActRelationshipEntry.DRIV);
        entry.setObservation(observation);
        section.getEntries().add(entry);

        var component = objectFactory.createPOCDMT000040Component3();
        component.setTypeCode(ActRelationshipHasComponent.COMP);
        component.setSection(section);

        var body = common.createStructuredBody();
        body.getComponents().add(component);
        var bodyComponent = objectFactory.createPOCDMT000040Component2();
        bodyComponent.setStructuredBody(body);
        doc.setComponent(bodyComponent);

        return doc;
    }
}
