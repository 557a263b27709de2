/*
 * Converts a parsed resume document into an API note by copying its fields one to one.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.prvs2note;

import dk.lansabex.nsp.maternity.ResumeData;
import dk.lansabex.nsp.maternity.data.model.mapper.Cda2ApiCommons;
import dk.lansabex.nsp.maternity.data.model.v1.Note;

public class ResumeDataMapper {

    public static Note mapToNote(ResumeData resumeData){
        // A null resume gives a null note rather than an empty one, and the performer passes
        // through the shared healthcare-performer conversion.
        return resumeData == null ? null : new Note()
                .documentUniqueId(resumeData.getDocumentId())
                .enteredby(Cda2ApiCommons.getHealthcarePerformer(resumeData.getPerformer()))
                .date(resumeData.getServiceStartTime())
                .createdDate(resumeData.getCreatedDate())
                .title(resumeData.getTitle())
                .content(resumeData.getDescription());
    }
}
