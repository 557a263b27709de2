/*
 * Finds the episode-of-care identifier among a CDA document's documentationOf entries, for
 * subclasses to call. It takes the first entry whose service event carries the episode-of-care
 * template id, then returns the extension of that event's id with a fixed root.
 */
package dk.lansabex.nsp.maternity;

import dk.lansabex.nsp.maternity.cdadefinitions.CDADocumentationOfTemplateID;

import java.util.List;
import java.util.Optional;

import org.hl7.v3.II;
import org.hl7.v3.POCDMT000040DocumentationOf;

public abstract class CrossReferenceParser {
    protected String getEpisodeOfCareIdentifier(List<POCDMT000040DocumentationOf> documentationOves) {
        // Only the first matching entry is searched. If no entry or id matches, the result is
        // null.
        Optional<POCDMT000040DocumentationOf> documentationOf = documentationOves.stream().
                filter(ov -> ov.getServiceEvent().getTemplateIds().stream()
                        .anyMatch(ii -> CDADocumentationOfTemplateID.EpisodeOfCare.getTemplateId().equals(ii.getRoot()))).findFirst();
        // Extension of the service event id whose root is the episode-of-care OID
        return documentationOf.flatMap(pocdmt000040DocumentationOf ->
                        pocdmt000040DocumentationOf.getServiceEvent().getIds().stream()
                                .filter(ii -> "1.2.208.176.7.1.10.83".equals(ii.getRoot())).findFirst().map(II::getExtension))
                .orElse(null);
    }

}
