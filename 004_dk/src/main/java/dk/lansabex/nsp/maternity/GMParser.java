/*
 * Turns HL7 v3 CDA persons, performers and authors into the maternity model: a Name, a
 * GMData.Performer, or an author's SOR code string. Each method returns null when its input or the
 * nested entity it needs is missing. readPerformer uses getPerformerName for the person and falls
 * back from the assigned entity to its represented organisation for telecoms. getAuthorSor falls
 * back in the same way, from the author's ids to the organisation's ids. Names, telecoms and
 * addresses are converted by CDAUtils.
 */
package dk.lansabex.nsp.maternity;

import dk.lansabex.nsp.cdagenerator.maternity.Name;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.hl7.v3.II;
import org.hl7.v3.POCDMT000040AssignedEntity;
import org.hl7.v3.POCDMT000040Author;
import org.hl7.v3.POCDMT000040Organization;
import org.hl7.v3.POCDMT000040Performer2;
import org.hl7.v3.POCDMT000040Person;

/**
 * Reads persons, performers and authors shared by the maternity document parsers.
 */
public class GMParser {
    /**
     * Root that getAuthorSor matches exactly to pick the author's own SOR id; ids under any other
     * root are skipped in that first pass.
     */
    static final String SOR = "1.2.208.176.1.1";

    /**
     * Only static members, so the class is never instantiated.
     */
    private GMParser() {
    }

    /**
     * The first name of the person: first given name, the other given names as middle name.
     */
    public static Name getPerformerName(POCDMT000040Person person) {
        // A null person and a person with no name elements give the same null result.
        if (person == null || person.getNames().isEmpty()) {
            return null;
        }
        // Only the first name element is read; any later ones are ignored.
        CDAUtils.CDAName name = CDAUtils.readName(person.getNames().get(0));
        List<String> given = name.getGivenNames();
        // Example: given names ["Anne", "Marie", "Louise"] give first "Anne" and middle "Marie
        // Louise". One given name gives a null middle, and none gives a null first name as well.
        String middle = given.size() > 1 ? String.join(" ", given.subList(1, given.size())) : null;
        return new Name(given.isEmpty() ? null : given.get(0), middle, name.getFamilyName(), name.getPrefixName());
    }

    /**
     * Person, organisation name, address, telecoms and SOR code of a performer's assigned entity.
     */
    static GMData.Performer readPerformer(POCDMT000040Performer2 performer2) {
        if (performer2 == null || performer2.getAssignedEntity() == null) {
            return null;
        }
        POCDMT000040AssignedEntity entity = performer2.getAssignedEntity();
        GMData.Performer performer = new GMData.Performer();
        // The name is null when the entity has no assigned person, yet the performer is still
        // returned.
        performer.setName(getPerformerName(entity.getAssignedPerson()));
        POCDMT000040Organization organization = entity.getRepresentedOrganization();
        // The entity's own telecoms are read first. The organisation's telecoms replace them below
        // only when this list came out empty.
        performer.setTelecoms(entity.getTelecoms().stream().map(CDAUtils::readTelecom).collect(Collectors.toList()));
        if (organization != null) {
            performer.setOrgName(CDAUtils.getOrganizationName(organization));
            // Only the first address of the organisation is kept; with no addresses it stays null.
            performer.setAddress(organization.getAddrs().stream().map(CDAUtils::readAddress).findFirst().orElse(null));
            if (performer.getTelecoms().isEmpty()) {
                performer.setTelecoms(organization.getTelecoms().stream().map(CDAUtils::readTelecom).collect(Collectors.toList()));
            }
            // Takes the first non-null extension of any organisation id whatever its root, unlike
            // getAuthorSor, which first looks for the SOR root.
            performer.setSorCode(organization.getIds().stream().filter(Objects::nonNull)
                    .map(II::getExtension).filter(Objects::nonNull).findFirst().orElse(null));
        }
        return performer;
    }

    /**
     * The SOR code of an author: its own SOR id, else the first id of its organisation.
     */
    static String getAuthorSor(POCDMT000040Author author) {
        if (author == null || author.getAssignedAuthor() == null) {
            return null;
        }
        // Example: ids [(root X, "a"), (root SOR, "123")] give "123". A SOR id with a null
        // extension also leaves sor null, so the organisation fallback below still runs.
        String sor = author.getAssignedAuthor().getIds().stream()
                .filter(ii -> SOR.equals(ii.getRoot())).map(II::getExtension).findFirst().orElse(null);
        POCDMT000040Organization organization = author.getAssignedAuthor().getRepresentedOrganization();
        if (sor == null && organization != null) {
            // The fallback accepts any root. When neither the author nor the organisation yields
            // an extension, the result is null.
            sor = organization.getIds().stream().map(II::getExtension).filter(Objects::nonNull).findFirst().orElse(null);
        }
        return sor;
    }
}
