/*
 * Pulls shared header values out of an HL7 CDA ClinicalDocument: an episode-of-care identifier
 * from the documentationOf service events, a GMData.Performer built from an author, and a service
 * start time. Subclasses such as ResumeParser call these protected methods while filling their
 * result objects. The methods keep no state of their own. Each one walks the lists on the document
 * part it is given and returns null when the entry it looks for is absent.
 */
package dk.lansabex.nsp.maternity;

import dk.lansabex.nsp.maternity.cdadefinitions.CDADocumentationOfTemplateID;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.II;
import org.hl7.v3.POCDMT000040AssignedAuthor;
import org.hl7.v3.POCDMT000040Author;
import org.hl7.v3.POCDMT000040DocumentationOf;
import org.hl7.v3.POCDMT000040Organization;
import org.hl7.v3.POCDMT000040ServiceEvent;

public abstract class CmrAndResumeBaseParser
{
    /**
     * Find episode of care identifier from document.
     */
    protected String getEpisodeOfCareIdentifier(List<POCDMT000040DocumentationOf> documentationOves) {
        // Takes the first documentationOf whose service event carries the template id from
        // CDADocumentationOfTemplateID.EpisodeOfCare; any later matches are ignored.
        // getServiceEvent() is dereferenced without a null check, so every entry must have a
        // service event.
        var documentationOf = documentationOves.stream()
            .filter(ov -> ov.getServiceEvent().getTemplateIds().stream()
                .anyMatch(ii -> CDADocumentationOfTemplateID.EpisodeOfCare.getTemplateId().equals(ii.getRoot())))
            .findFirst();
        
        // The result is the extension of the first id rooted at "1.2.208.176.7.1.10.83" in that
        // service event. It is null when no documentationOf matched, when no id has that root, or
        // when the matching id has no extension, because Optional.map of a null value is empty.
        String episodeOfCareIdentifier = documentationOf.flatMap(pocdmt000040DocumentationOf ->
            pocdmt000040DocumentationOf.getServiceEvent().getIds().stream()
                .filter(ii -> "1.2.208.176.7.1.10.83".equals(ii.getRoot()))
                .findFirst()
                .map(II::getExtension)).orElse(null);
        return episodeOfCareIdentifier;
    }
    /**
     * Returns null only for a null author. An author without an assigned author still yields an
     * empty Performer, so callers get a non-null object with every field unset in that case.
     */
    protected GMData.Performer getPerformer(POCDMT000040Author author) {
        if (author == null) {
            return null;
        }
        POCDMT000040AssignedAuthor assignedAuthor = author.getAssignedAuthor();
        GMData.Performer performer = new GMData.Performer();
        if (assignedAuthor != null) {
            performer.setName(GMParser.getPerformerName(assignedAuthor.getAssignedPerson()));
            POCDMT000040Organization representedOrganization = assignedAuthor.getRepresentedOrganization();
            if (representedOrganization != null) {
                performer.setOrgName(CDAUtils.getOrganizationName(representedOrganization));
                // All telecoms are kept in document order, but only the first address is used; an
                // empty address list leaves the address null.
                performer.setTelecoms(representedOrganization.getTelecoms().stream()
                    .map(CDAUtils::readTelecom)
                    .collect(Collectors.toList())
                );
                performer.setAddress(representedOrganization.getAddrs().stream()
                    .map(CDAUtils::readAddress)
                    .findFirst().orElse(null)
                );
            }
            // The value passed to setSorCode is read from the assigned author's own ids, so it is
            // set even when there is no represented organization.
            performer.setSorCode(getRepresentedOrganizationSor(author.getAssignedAuthor()));
            
            //Get author code
            performer.setAuthCode(author.getAssignedAuthor().getIds().stream()
                .filter(Objects::nonNull)
                .filter(ii -> "1.2.208.176.1.3".equals(ii.getRoot()))
                .findFirst()
                .map(II::getExtension).orElse(null)
            );
        }
        
        return performer;
    }
    /**
     * Returns the extension of the first non-null id rooted at "1.2.208.176.1.1". It returns null
     * when the id list is null, empty, or has no id with that root.
     */
    private static String getRepresentedOrganizationSor(POCDMT000040AssignedAuthor assignedAuthor) {
        List<II> ids = assignedAuthor.getIds();
        
        if(ids == null || ids.isEmpty()) {
            return null;
        }            
        
        //Get Sor code
        return ids.stream()
            .filter(Objects::nonNull)
            .filter(ii -> "1.2.208.176.1.1".equals(ii.getRoot()))
            .findFirst()
            .map(II::getExtension)
            .orElse(null);            
    }   
    
    /**
     * Finds the first non-null documentationOf service event that has template id
     * "1.2.208.184.10.1.11" and parses the low bound of its effective time with CDAUtils.readDate.
     * Null service events are skipped here, whereas getEpisodeOfCareIdentifier requires them to be
     * present.
     */
    protected OffsetDateTime findServiceStartTime(ClinicalDocument pregnancyCard) {
        //Find service start time on pregnancy course
        Optional<POCDMT000040ServiceEvent> foundServiceEvent = pregnancyCard.getDocumentationOves()
            .stream()
            .map(POCDMT000040DocumentationOf::getServiceEvent)
            .filter(Objects::nonNull)
            .filter(se -> se.getTemplateIds().stream()
                .anyMatch(id -> "1.2.208.184.10.1.11".equals(id.getRoot()))
            ).findFirst();
        // Each level is checked in turn, so a missing service event, a missing effective time or a
        // missing low bound all give null instead of throwing.
        if(foundServiceEvent.isPresent() && foundServiceEvent.get().getEffectiveTime() != null && foundServiceEvent.get().getEffectiveTime().getLow() != null) {
            String serviceStartTime = foundServiceEvent.get().getEffectiveTime().getLow().getValue();
            return CDAUtils.readDate(serviceStartTime);
        }
        return null;
    }
}
