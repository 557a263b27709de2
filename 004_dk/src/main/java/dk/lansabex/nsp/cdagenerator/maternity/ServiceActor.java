/*
 * Immutable record of the organisation that authors a document part: its id, an optional id source
 * and its name. The two-argument constructor leaves the source null, and
 * IIGenerator.createSorII(ServiceActor) then passes "SOR" in its place.
 */
package dk.lansabex.nsp.cdagenerator.maternity;

/**
 * The organisation (SOR id and name) that authors a document part.
 */
public class ServiceActor {
    private final String organizationId;
    private final String organizationIdSource;
    private final String organizationName;

    public ServiceActor(String organizationId, String organizationName) {
        this(organizationId, null, organizationName);
    }

    public ServiceActor(String organizationId, String organizationIdSource, String organizationName) {
        this.organizationId = organizationId;
        this.organizationIdSource = organizationIdSource;
        this.organizationName = organizationName;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public String getOrganizationIdSource() {
        return organizationIdSource;
    }

    public String getOrganizationName() {
        return organizationName;
    }
}
