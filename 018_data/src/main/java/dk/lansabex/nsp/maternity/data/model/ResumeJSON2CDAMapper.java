/*
 * Builds resume CDA documents from a note and returns them as DOM Elements. mapFromNew creates a
 * first version with a random UUID, version 0, the current time, and a performer from the given
 * author's organization. mapOntoExisting parses the stored resume to keep its created date,
 * patient id, name and address. It takes the document id, author, title and content from the note
 * and raises the version by one.
 */
package dk.lansabex.nsp.maternity.data.model;

import dk.lansabex.nsp.cdagenerator.maternity.Address;
import dk.lansabex.nsp.cdagenerator.maternity.Name;
import dk.lansabex.nsp.cdagenerator.maternity.Performer;
import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.cdagenerator.maternity.resume.ResumeClinicalDocumentMapper;
import dk.lansabex.nsp.maternity.CDADocumentParser;
import dk.lansabex.nsp.maternity.ResumeData;
import dk.lansabex.nsp.maternity.ResumeParser;
import dk.lansabex.nsp.maternity.data.model.v1.Note;

import java.time.Instant;
import java.util.UUID;

import javax.xml.bind.JAXBException;

import org.hl7.v3.ClinicalDocument;
import org.w3c.dom.Element;

public class ResumeJSON2CDAMapper {

    public static Element mapFromNew(Note note, ServiceActor author,
                                     String patientId,
                                     Name patientName,
                                     Address patientAddress) {
        ResumeClinicalDocumentMapper cdaGenerator = new ResumeClinicalDocumentMapper();
        Performer performer = new Performer(null,
                author.getOrganizationId(),
                "SOR", author.getOrganizationName(), null,
                null, null, null);
        ClinicalDocument resumeCDA = cdaGenerator.createResumeCDA(
                UUID.randomUUID().toString(),
                0,
                Instant.now(),
                null,
                patientId,
                patientName, patientAddress, performer,
                note.getContent(), note.getTitle()
        );

        return DataMapperHelper.getElement(resumeCDA);
    }

    public static Element mapOntoExisting(Note note, Element existingResume) throws JAXBException {
        ClinicalDocument existingResumeCDA = CDADocumentParser.parseCDADocumentFromDOM(existingResume);
        ResumeData existingResumeData = new ResumeParser(existingResumeCDA).parseResume();
        ResumeClinicalDocumentMapper cdaGenerator = new ResumeClinicalDocumentMapper();

        // The performer comes from the author SOR and name on the note, not from the stored
        // document.
        Performer performer = new Performer(null, note.getAuthorSor(), "SOR", note.getAuthorName(), null, null, null, null);

        // The version is the note's version plus one, so a note at version 2 yields version 3. The
        // created date is copied from the stored resume, which keeps the original creation time.
        ClinicalDocument resumeCDA = cdaGenerator.createResumeCDA(
                note.getDocumentUniqueId(),
                note.getVersion()+ 1,
                existingResumeData.getCreatedDate().toInstant(),
                null,
                existingResumeData.getPatientId(),
                DataMapperHelper.toName(existingResumeData.getName()),
                DataMapperHelper.toAddress(existingResumeData.getAddress()),
                performer,
                note.getContent(), note.getTitle()
        );
        return DataMapperHelper.getElement(resumeCDA);
    }
}
