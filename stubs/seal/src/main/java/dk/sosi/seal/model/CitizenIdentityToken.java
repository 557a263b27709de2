/*
 * Stand-in for SEAL's CitizenIdentityToken: an identity token whose subject is a citizen, named
 * by CPR number, possibly with blurring instructions that say which organisations' data the
 * citizen has hidden.
 */
package dk.sosi.seal.model;

import org.w3c.dom.Element;

public class CitizenIdentityToken extends IdentityToken {

    public static final String ATTRIBUTE_CPR = "dk:gov:saml:attribute:CprNumberIdentifier";
    public static final String ATTRIBUTE_SURNAME = "urn:oid:2.5.4.4";
    public static final String ATTRIBUTE_BLURRING_INSTRUCTIONS = "dk:healthcare:saml:attribute:BlurringInstructions";

    /** With validate true the token must be valid now, or the constructor throws ModelException. */
    public CitizenIdentityToken(Element assertion, boolean validate) {
        super(assertion);
        if (validate) {
            validateTimestamp();
        }
    }

    public String getCpr() {
        return getAttribute(ATTRIBUTE_CPR);
    }

    public String getSurName() {
        return getAttribute(ATTRIBUTE_SURNAME);
    }

    /** Version 1.0 or 1.1 by the instructions' Version attribute; null when the token has none. */
    public BlurringInstructions getBlurringInstructions() {
        Element instructions = embeddedElement(ATTRIBUTE_BLURRING_INSTRUCTIONS);
        if (instructions == null) {
            return null;
        }
        return "1.0".equals(instructions.getAttribute("Version")) ? new BlurringInstructions10(instructions) : new BlurringInstructions11Impl(instructions);
    }
}
