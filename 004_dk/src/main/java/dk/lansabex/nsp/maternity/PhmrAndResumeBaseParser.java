/*
 * Shared helpers for parsers that read values out of CDA header structures.
 * getEpisodeOfCareIdentifier pulls the episode identifier from the documentationOf entries.
 * getPerformer turns an author into a GMData.Performer, using GMParser and CDAUtils for the name,
 * organisation, telecom and address values, and getRepresentedOrganizationSor for the SOR code.
 * Subclasses call these protected methods and keep no state here.
 */
package dk.lansabex.nsp.maternity;

import dk.lansabex.nsp.maternity.cdadefinitions.CDADocumentationOfTemplateID;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.hl7.v3.II;
import org.hl7.v3.POCDMT000040AssignedAuthor;
import org.hl7.v3.POCDMT000040Author;
import org.hl7.v3.POCDMT000040DocumentationOf;
import org.hl7.v3.POCDMT000040Organization;

public abstract class PhmrAndResumeBaseParser {

    /**
     * Only the first documentationOf whose service event carries the EpisodeOfCare template root
     * is checked. From it, the extension of the first id with root 1.2.208.176.7.1.10.83 is
     * returned. The result is null if no entry or no such id exists, even when a later entry has
     * one. A null list or a null service event throws NullPointerException.
     */
    protected String getEpisodeOfCareIdentifier(List<POCDMT000040DocumentationOf> documentationOves) {
        Optional<POCDMT000040DocumentationOf> documentationOf = documentationOves.stream()
                .filter(ov -> ov.getServiceEvent()
                        .getTemplateIds()
                        .stream()
                        .anyMatch(ii -> CDADocumentationOfTemplateID.EpisodeOfCare.getTemplateId()
                                .equals(ii.getRoot())))
                .findFirst();
        return documentationOf.flatMap(pocdmt000040DocumentationOf -> pocdmt000040DocumentationOf.getServiceEvent()
                .getIds()
                .stream()
                .filter(ii -> "1.2.208.176.7.1.10.83".equals(ii.getRoot()))
                .findFirst()
                .map(II::getExtension)).orElse(null);
    }

    /**
     * A null author gives null. An author without an assigned author gives a Performer with no
     * fields set.
     */
    protected GMData.Performer getPerformer(
            final POCDMT000040Author author) {
        if (author == null) {
            return null;
        }
        POCDMT000040AssignedAuthor assignedAuthor = author.getAssignedAuthor();
        GMData.Performer performer = new GMData.Performer();

        if (assignedAuthor != null) {
            performer.setName(GMParser.getPerformerName(assignedAuthor.getAssignedPerson()));
            POCDMT000040Organization representedOrganization = assignedAuthor.getRepresentedOrganization();
            // Organisation name, all telecoms and the first address are read only when an
            // organisation is present. If there are no addresses, the address is set to null.
            if (representedOrganization != null) {
                performer.setOrgName(CDAUtils.getOrganizationName(representedOrganization));
                performer.setTelecoms(representedOrganization.getTelecoms()
                        .stream()
                        .map(CDAUtils::readTelecom)
                        .collect(Collectors.toList()));
                performer.setAddress(representedOrganization.getAddrs()
                        .stream()
                        .map(CDAUtils::readAddress)
                        .findFirst()
                        .orElse(null));
            }
            // The SOR code and the authorization code both come from the assigned author's ids but
            // are picked by different roots, 1.2.208.176.1.1 and 1.2.208.176.1.3. Null ids are
            // skipped, and a missing root leaves the value null.
            performer.setSorCode(getRepresentedOrganizationSor(author.getAssignedAuthor()));
            performer.setAuthCode(author.getAssignedAuthor()
                    .getIds()
                    .stream()
                    .filter(Objects::nonNull)
                    .filter(ii -> "1.2.208.176.1.3".equals(ii.getRoot()))
                    .findFirst()
                    .map(II::getExtension)
                    .orElse(null));
        }
        return performer;
    }

    /**
     * Returns null for a null or empty id list. Otherwise it returns the extension of the first
     * non-null id whose root is 1.2.208.176.1.1, or null if none has that root.
     */
    private static String getRepresentedOrganizationSor(
            final POCDMT000040AssignedAuthor assignedAuthor) {
        List<II> ids = assignedAuthor.getIds();
        if (ids == null || ids.isEmpty()) {
            return null;
        }
        return ids.stream()
                .filter(Objects::nonNull)
                .filter(ii -> "1.2.208.176.1.1".equals(ii.getRoot()))
                .findFirst()
                .map(II::getExtension)
                .orElse(null);
    }

}
