/*
 * Stand-in for the test library's Citizen: a person by CPR number, who may act for another person
 * as parent (custody of a child), guardian (of a ward) or by power of attorney.
 */
package dk.nsp.test.idp.model;

public class Citizen {

    public enum Relation { PARENT, GUARDIAN, POWER_OF_ATTORNEY }

    private final String identifier;
    private final String onBehalfOfIdentifier;
    private final Relation relation;

    public Citizen(String identifier, String onBehalfOfIdentifier, Relation relation) {
        this.identifier = identifier;
        this.onBehalfOfIdentifier = onBehalfOfIdentifier;
        this.relation = relation;
    }

    public String getIdentifier() {
        return identifier;
    }

    /** The CPR number of the person acted for; null when the citizen acts for no one. */
    public String getOnBehalfOfIdentifier() {
        return onBehalfOfIdentifier;
    }

    public Relation getRelation() {
        return relation;
    }
}
