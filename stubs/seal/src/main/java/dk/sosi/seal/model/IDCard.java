/*
 * Stand-in for SEAL's IDCard: a SOSI ID card, the SAML assertion an STS issues for a system or a
 * user. It keeps the card's fields and, for a card read from a message, the signed assertion
 * element, so the same card can be put into new requests unchanged.
 */
package dk.sosi.seal.model;

import java.util.Date;

import org.w3c.dom.Element;

public abstract class IDCard {

    private final String version;
    private final String idCardID;
    private final AuthenticationLevel authenticationLevel;
    private final String alternativeIdentifier;
    private final String issuer;
    private final Date createdDate;
    private final Date expiryDate;
    private final Element assertion;

    protected IDCard(String version, String idCardID, AuthenticationLevel authenticationLevel, String alternativeIdentifier,
                     String issuer, Date createdDate, Date expiryDate, Element assertion) {
        this.version = version;
        this.idCardID = idCardID;
        this.authenticationLevel = authenticationLevel;
        this.alternativeIdentifier = alternativeIdentifier;
        this.issuer = issuer;
        this.createdDate = createdDate;
        this.expiryDate = expiryDate;
        this.assertion = assertion;
    }

    public String getVersion() {
        return version;
    }

    public AuthenticationLevel getAuthenticationLevel() {
        return authenticationLevel;
    }

    public String getAlternativeIdentifier() {
        return alternativeIdentifier;
    }

    public String getIssuer() {
        return issuer;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    /** The signed saml:Assertion the card was read from; null for a card not read from XML. */
    public Element getAssertion() {
        return assertion;
    }

    /** True from the card's creation until its expiry. */
    public boolean isValidInTime() {
        long now = System.currentTimeMillis();
        return createdDate != null && expiryDate != null && !createdDate.after(new Date(now)) && expiryDate.after(new Date(now));
    }
}
