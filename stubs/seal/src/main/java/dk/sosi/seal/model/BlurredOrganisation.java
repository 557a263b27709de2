/*
 * Stand-in for SEAL's BlurredOrganisation: an organisation (by CVR, SOR or SHAK code) whose data
 * about the citizen is to be hidden, and why.
 */
package dk.sosi.seal.model;

public class BlurredOrganisation {

    public enum OrgType {
        Cvr, Sor, Shak
    }

    public enum Reason {
        SpecificDepartment
    }

    private final String value;
    private final OrgType orgType;
    private final Reason reason;

    public BlurredOrganisation(String value, OrgType orgType, Reason reason) {
        this.value = value;
        this.orgType = orgType;
        this.reason = reason;
    }

    public String getValue() {
        return value;
    }

    public OrgType getOrgType() {
        return orgType;
    }

    public Reason getReason() {
        return reason;
    }
}
