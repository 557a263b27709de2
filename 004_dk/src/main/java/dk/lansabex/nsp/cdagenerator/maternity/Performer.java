/*
 * Carries the data the author generator turns into a CDA author: a person's name, identifier,
 * organisation name, address, phone, fax and e-mail, plus an optional authorisation code and a
 * participation type. Every field except the participation type is fixed at construction. The type
 * starts as RESP and can be changed through a chainable setter before the author is generated,
 * because its name and display name become the author's code.
 */
package dk.lansabex.nsp.cdagenerator.maternity;

import dk.lansabex.nsp.cdagenerator.maternity.common.ParticipationType;

/**
 * Represents a performer
 */
public class Performer {

    private final Name name;
    private final String identifier;
    private final String identifierType;
    private final String orgName;
    private final Address address;
    private final TelecomAddress telephoneNumber;
    private final TelecomAddress faxNumber;
    private final TelecomAddress emailAddress;
    /**
     * Left null by the first constructor; the author generator adds an extra id only when this is
     * non-null.
     */
    private String authCode;
    /**
     * Not final so it can be changed after construction. Both constructors set RESP, so it is null
     * only if a caller passes null to the setter, and author generation then throws when it calls
     * name() on it.
     */
    private ParticipationType participationType;

    public Performer(Name name, String identifier, String identifierType, String orgName, Address address, TelecomAddress telephoneNumber, TelecomAddress faxNumber, TelecomAddress emailAddress) {
        this.name = name;
        this.identifier = identifier;
        this.identifierType = identifierType;
        this.orgName = orgName;
        this.address = address;
        this.telephoneNumber = telephoneNumber;
        this.faxNumber = faxNumber;
        this.emailAddress = emailAddress;
        this.participationType = ParticipationType.RESP;
    }

    public Performer(Name name, String identifier, String identifierType, String orgName, Address address, TelecomAddress telephoneNumber, TelecomAddress faxNumber, TelecomAddress emailAddress, String authCode) {
        this.name = name;
        this.identifier = identifier;
        this.identifierType = identifierType;
        this.orgName = orgName;
        this.address = address;
        this.telephoneNumber = telephoneNumber;
        this.faxNumber = faxNumber;
        this.emailAddress = emailAddress;
        this.authCode = authCode;
        this.participationType = ParticipationType.RESP;
    }

    public Name getName() {
        return name;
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

    public String getAuthCode() {
        return authCode;
    }

    public ParticipationType getParticipationType() {
        return participationType;
    }

    /**
     * Returns this so the call can be chained onto construction, as in new
     * Performer(...).setParticipationType(type).
     */
    public Performer setParticipationType(ParticipationType participationType) {
        this.participationType = participationType;
        return this;
    }
}
