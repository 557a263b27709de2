/*
 * Builds an API Note from a resume record, copying its fields and converting the performer through
 * a shared helper.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.resume2note;

import dk.lansabex.nsp.maternity.ResumeData;
import dk.lansabex.nsp.maternity.data.model.mapper.Cda2ApiCommons;
import dk.lansabex.nsp.maternity.data.model.v1.Note;

import java.math.BigDecimal;

public class ResumeDataMapper {

    public static Note mapToNote(final ResumeData resumeData) {
        // Null input yields a null Note instead of an exception.
        if(resumeData == null) return null;

        return new Note()
                .documentUniqueId(resumeData.getDocumentId())
                .version(BigDecimal.valueOf(resumeData.getVersion()))
                .enteredby(Cda2ApiCommons.getHealthcarePerformer(resumeData.getPerformer()))
                .date(resumeData.getCreatedDate())
                .title(resumeData.getTitle())
                .content(resumeData.getDescription());
    }
}
