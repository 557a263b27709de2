/*
 * Abstract holder for one CDA author. Its getters derive the author's recorded time, the
 * represented organization's name and an identifier. setAuthor must be called before any derived
 * getter, because each one dereferences the author directly.
 */
package dk.lansabex.nsp.maternity;

import java.time.OffsetDateTime;
import java.util.List;

import org.hl7.v3.II;
import org.hl7.v3.POCDMT000040Author;
import org.hl7.v3.POCDMT000040Organization;

public abstract class RevisionGroup {
    /**
     * Package-private, so classes in this package can also set it without calling setAuthor.
     */
    POCDMT000040Author author;
    
    public POCDMT000040Author getAuthor() {
        return author;
    }

    public void setAuthor(POCDMT000040Author author) {
        this.author = author;
    }

    public OffsetDateTime getAuthorTime() {
        //Time recorded by the author.
        return CDAUtils.readDate(author.getTime().getValue());
    }

    public String getAssignedAuthorRepresentedOrganizationName() {
        //Record current name of representing organization (user).
        return CDAUtils.getOrganizationName(this.author.getAssignedAuthor().getRepresentedOrganization());
    }

    /**
     * Prefers the first id extension of the represented organization and falls back to the first
     * id of the assigned author when the organization's list is null or empty. For example, empty
     * organization ids with author ids [A] give A's extension. It returns null when there is no
     * represented organization or the author's id list is null, even if the organization has ids.
     */
    public String getAssignedAuthorId() {
        //Record current sor (if exists, else author user id) of representing organization
        POCDMT000040Organization representedOrganization = this.author.getAssignedAuthor().getRepresentedOrganization();
        List<II> ids = this.author.getAssignedAuthor().getIds();
        if (representedOrganization == null || ids == null) {
            return null;
        }

        if(representedOrganization.getIds() != null && !representedOrganization.getIds().isEmpty()) {
            return representedOrganization.getIds().get(0).getExtension();
        }

        if (ids.isEmpty()) {
            return null;
        }

        return ids.get(0).getExtension();
    }
}
