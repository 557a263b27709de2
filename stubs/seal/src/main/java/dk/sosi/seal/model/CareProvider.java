/*
 * Stand-in for SEAL's CareProvider: the organisation an ID card is issued for, by identifier type
 * (such as "medcom:cvrnumber"), identifier and name.
 */
package dk.sosi.seal.model;

public class CareProvider {

    private final String type;
    private final String id;
    private final String orgName;

    public CareProvider(String type, String id, String orgName) {
        this.type = type;
        this.id = id;
        this.orgName = orgName;
    }

    public String getType() {
        return type;
    }

    public String getID() {
        return id;
    }

    public String getOrgName() {
        return orgName;
    }
}
