/*
 * Turns a CDA ClinicalDocument holding a resume into a ResumeData. The constructor caches the
 * document id and a CDADocument reader over the same document. parseResume then reads the
 * effective time, the first record target, the first author, the documentationOf entries and the
 * PRVS section. It hands the performer, the episode-of-care identifier and the service start time
 * to the base parser. Each call builds a fresh ResumeData, and the parser itself holds only final
 * fields.
 */
package dk.lansabex.nsp.maternity;

import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAObservationTemplateID;
import dk.lansabex.nsp.maternity.observationreader.CDAComponent;
import dk.lansabex.nsp.maternity.observationreader.CDADocument;

import java.time.OffsetDateTime;
import java.util.List;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.II;
import org.hl7.v3.POCDMT000040Author;
import org.hl7.v3.POCDMT000040PatientRole;
import org.hl7.v3.POCDMT000040RecordTarget;

public class ResumeParser extends CmrAndResumeBaseParser {

    private final String documentId;
    private final CDADocument documentReader;
    private final ClinicalDocument resume;
    
    
    /**
     * The document must have an id, because its extension is read here. The CDADocument reader is
     * created once and reused by every parseResume call.
     */
    public ResumeParser(ClinicalDocument resume)
    {
        this.resume = resume;
        this.documentId = resume.getId().getExtension();
        this.documentReader = new CDADocument(resume);
    }
    
    public ResumeData parseResume() {
        // The document's effective time is required; CDAUtils.readDate turns its string value into
        // the created date.
        OffsetDateTime created = CDAUtils.readDate(resume.getEffectiveTime().getValue());

        List<POCDMT000040RecordTarget> recordTargets = resume.getRecordTargets();
        // Only the first record target is used. An empty list leaves the record target, patient
        // id, name and address all null.
        POCDMT000040RecordTarget recordTarget = recordTargets.isEmpty() ? null : recordTargets.get(0);
        String patientIdentifier = null;
        CDAUtils.CDAName patientName = null;
        CDAUtils.CDAAddress patientAddress = null;
        POCDMT000040PatientRole patientRole = recordTarget == null ? null : recordTarget.getPatientRole();

        if (patientRole != null) {
            // The patient id is the extension of the first id rooted at "1.2.208.176.1.2". Ids
            // without a root are skipped.
            patientIdentifier = patientRole.getIds().stream()
                    .filter(ii -> "1.2.208.176.1.2".equals(ii.getRoot()))
                    .map(II::getExtension)
                    .findFirst().orElse(null);

            // Name and address each take only their first entry; a missing patient gives a null
            // name.
            patientName = patientRole.getPatient() == null ? null
                    : patientRole.getPatient().getNames()
                            .stream()
                            .map(CDAUtils::readName)
                            .findFirst()
                            .orElse(null);

            patientAddress = patientRole.getAddrs()
                            .stream()
                            .map(CDAUtils::readAddress)
                            .findFirst()
                            .orElse(null); 
        }

    	// At least one author is required, since get(0) on an empty list throws
    	// IndexOutOfBoundsException; only this first author becomes the performer.
    	POCDMT000040Author author = resume.getAuthors().get(0);

        // The PRVS section is looked up by template id and then its PRVS observation within it. If
        // the section is absent, both the title and the description stay null.
        CDAComponent component = documentReader.getComponent(CDAComponentTemplateID.PRVS);
        CDAComponent observation = component == null ? null : component.getComponent(CDAObservationTemplateID.PRVS);

        String episodeOfCareIdentifier = getEpisodeOfCareIdentifier(resume.getDocumentationOves());	                

        GMData.Performer performer = getPerformer(author);
        String title = component == null ? null : component.getTitle();

        ResumeData resumeData = new ResumeData();
        // The order of the chain does not matter, because each setter writes only its own field.
        return resumeData
                .documentId(documentId)
                .created(created)
                .serviceStartTime(findServiceStartTime(resume))
                .episodeOfCareIdentifier(episodeOfCareIdentifier)
                .performer(performer)
                .title(title)
                .description(observation)

                .recordTarget(recordTarget)
                .patientId(patientIdentifier)
                .patientName(patientName)
                .patientAddress(patientAddress);
    }
    
    /**
     * Returns the extension of the first id of the author's assigned author, whatever its root, or
     * null when that id list is null or empty. The author and its assigned author must be
     * non-null. parseResume does not use this method.
     */
    public String getAuthorSor(POCDMT000040Author author) {
        List<II> ids = author.getAssignedAuthor().getIds();
        
        if(ids == null || ids.isEmpty()) {
            return null;
        }
            
        //Get Sor
        return ids.get(0).getExtension();
    }
}
