/*
 * Stand-in for the library class dk.sosi.seal.model.JWTToIdentityTokenResponse: the STS answer to
 * a JWT exchange: either the identity token issued or a SOAP fault.
 */
package dk.sosi.seal.model;

public class JWTToIdentityTokenResponse {

    private final IdentityToken identityToken;
    private final String faultCode;
    private final String faultString;

    public JWTToIdentityTokenResponse(IdentityToken identityToken, String faultCode, String faultString) {
        this.identityToken = identityToken;
        this.faultCode = faultCode;
        this.faultString = faultString;
    }

    public boolean isFault() {
        return identityToken == null;
    }

    public String getFaultCode() {
        return faultCode;
    }

    public String getFaultString() {
        return faultString;
    }

    /** Null when the answer is a fault. */
    public IdentityToken getIdentityToken() {
        return identityToken;
    }
}
