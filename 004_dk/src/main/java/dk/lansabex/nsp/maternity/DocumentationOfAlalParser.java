package dk.lansabex.nsp.maternity;

import dk.lansabex.nsp.maternity.cdadefinitions.CDADocumentationOfTemplateID;

import java.util.List;
import java.util.Optional;

import org.hl7.v3.II;
import org.hl7.v3.POCDMT000040DocumentationOf;

/**
 * Subclasses share this lookup of the episode-of-care identifier.
 */
public abstract class DocumentationOfAlalParser {
	// Returns the extension of the first service event id with root 1.2.208.176.7.1.10.83
	// in the first episode-of-care documentationOf, or null if there is none.
	protected String getEpisodeOfCareIdentifier(final List<POCDMT000040DocumentationOf> documentationOves) {
		// Only the first documentationOf whose service event carries the episode-of-care template
		// id is used; any later matching one is ignored, even if it lacks the identifier.
		final Optional<POCDMT000040DocumentationOf> documentationOf = documentationOves.stream().filter(ov -> ov.getServiceEvent().getTemplateIds().stream().anyMatch(ii -> CDADocumentationOfTemplateID.EpisodeOfCare.getTemplateId().equals(ii.getRoot())    )).findFirst();
		return documentationOf.flatMap(pocdmt000040DocumentationOf -> pocdmt000040DocumentationOf.getServiceEvent().getIds().stream().filter(ii -> "1.2.208.176.7.1.10.83".equals(ii.getRoot())).findFirst().map(II::getExtension)).orElse(null);
	}

}
