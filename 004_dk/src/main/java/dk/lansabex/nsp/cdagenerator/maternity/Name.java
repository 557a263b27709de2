/*
 * Holds a person's given, middle and family name plus an optional prefix, all set once at
 * construction and read back through getters; no part is checked, so any of them may be null.
 */
package dk.lansabex.nsp.cdagenerator.maternity;

public class Name {

    private final String givenName;
    private final String middleName;
    private final String familyName;
    private final String prefixName;

    public Name(String givenName, String middleName, String familyName) {
        // Delegates to the four-argument constructor, so a name built without a prefix reports
        // null from getPrefixName.
        this(givenName, middleName, familyName, null);
    }

    public Name(String givenName, String middleName, String familyName, String prefix) {
        this.givenName = givenName;
        this.middleName = middleName;
        this.familyName = familyName;
        this.prefixName = prefix;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getPrefixName() {
        return prefixName;
    }
}
