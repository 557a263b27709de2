/*
 * Builds a resume CDA document from a note and returns it as a DOM element. It hands the note's
 * identifier, the note's date, the record target, the author and the note text to
 * ResumeClinicalDocumentMapper.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.api2cda;

import dk.lansabex.nsp.cdagenerator.maternity.Performer;
import dk.lansabex.nsp.cdagenerator.maternity.resume.ResumeClinicalDocumentMapper;
import dk.lansabex.nsp.maternity.data.model.v1.Note;

import java.time.Instant;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.POCDMT000040RecordTarget;
import org.w3c.dom.Element;

public class ResumeJSON2CDAMapper {

    //Resume
    public static Element mapToPrvsCda(Note note, Performer author, POCDMT000040RecordTarget recordTarget) {

        ResumeClinicalDocumentMapper cdaGenerator = new ResumeClinicalDocumentMapper();

        // A note without a date is stamped with the current time.
        ClinicalDocument prvsCda = cdaGenerator.createResumeCDA(note.getDocumentUniqueId(),
                 note.getDate() !=null ? note.getDate().toInstant() : Instant.now(),
                 null,
                 recordTarget ,
                 author,
                 note.getContent());

        return DataMapperHelper.getElement(prvsCda);
    }

}
