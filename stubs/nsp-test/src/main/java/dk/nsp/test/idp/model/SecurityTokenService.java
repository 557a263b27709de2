/*
 * Stand-in for the test library's SecurityTokenService: where the STS that exchanges the identity
 * provider's assertion for an identity token is. In this stand-in the identity provider issues the
 * tokens itself, so the address is only recorded.
 */
package dk.nsp.test.idp.model;

import java.net.URI;

public class SecurityTokenService {

    private final URI endpoint;

    public SecurityTokenService(URI endpoint) {
        this.endpoint = endpoint;
    }
}
