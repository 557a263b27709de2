/*
 * Stand-in for the library class dk.sosi.seal.OIOSAMLFactory: makes the builders for the STS
 * exchange of a bearer JWT for an OIO-IDWS identity token (WS-Trust Issue), and the builder that
 * issues citizen identity tokens.
 */
package dk.sosi.seal;

import dk.sosi.seal.model.CitizenIdentityTokenBuilder;
import dk.sosi.seal.model.dombuilders.JWTToIdentityTokenRequestDOMBuilder;
import dk.sosi.seal.modelbuilders.JWTToIdentityTokenResponseModelBuilder;

public class OIOSAMLFactory {

    public JWTToIdentityTokenRequestDOMBuilder createJWTToIdentityTokenRequestDOMBuilder() {
        return new JWTToIdentityTokenRequestDOMBuilder();
    }

    public JWTToIdentityTokenResponseModelBuilder createJWTToIdentityTokenResponseModelBuilder() {
        return new JWTToIdentityTokenResponseModelBuilder();
    }

    public CitizenIdentityTokenBuilder createCitizenIdentityTokenBuilder() {
        return new CitizenIdentityTokenBuilder();
    }
}
