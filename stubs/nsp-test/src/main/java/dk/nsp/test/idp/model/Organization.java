/*
 * Stand-in for the test library's Organization: an organisation by CVR number and name.
 */
package dk.nsp.test.idp.model;

public class Organization {

    private final String identifier;
    private final String name;

    public Organization(String identifier, String name) {
        this.identifier = identifier;
        this.name = name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }
}
