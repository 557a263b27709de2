/*
 * Holds a fixed description of an organisational place: an identifier with its type, an
 * organisation name, an address and up to three telecom entries, all set once in the constructor
 * and read back through getters. No value is checked, so any of them may be null and readers must
 * handle that.
 */
package dk.lansabex.nsp.cdagenerator.maternity;

/**
 * Represents a location
 */
public class Location {

    private final String identifier;
    /**
     * Stored apart from the identifier it describes; nothing here ties the two together or checks
     * either one.
     */
    private final String identifierType;
    private final String orgName;
    private final Address address;
    private final TelecomAddress telephoneNumber;
    private final TelecomAddress faxNumber;
    private final TelecomAddress emailAddress;

    public Location(String identifier, String identifierType, String orgName, Address address, TelecomAddress telephoneNumber, TelecomAddress faxNumber, TelecomAddress emailAddress) {
        this.identifier = identifier;
        this.identifierType = identifierType;
        this.orgName = orgName;
        this.address = address;
        this.telephoneNumber = telephoneNumber;
        this.faxNumber = faxNumber;
        this.emailAddress = emailAddress;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getIdentifierType() {
        return identifierType;
    }

    public String getOrgName() {
        return orgName;
    }

    public Address getAddress() {
        return address;
    }

    public TelecomAddress getTelephoneNumber() {
        return telephoneNumber;
    }

    public TelecomAddress getFaxNumber() {
        return faxNumber;
    }

    public TelecomAddress getEmailAddress() {
        return emailAddress;
    }
}
