/*
 * Exposes the organisation named in a JTP-H token, always identified by CVR. The identifier comes
 * from the cvr claim and is required, throwing IllegalStateException when missing or blank. The
 * name from org_name is optional.
 */
package dk.lansabex.nsp.accesshandler.security.jtph;

import dk.lansabex.nsp.security.SecurityContext;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;

import java.util.Optional;

public class JtphOrganization implements SecurityContext.Organisation {
    private final Jws<Claims> jsonWebToken;

    public JtphOrganization(Jws<Claims> jsonWebToken) {
        this.jsonWebToken = jsonWebToken;
    }

    @Override
    public OrganisationIdentifierFormat getIdentifierFormat() {
        return OrganisationIdentifierFormat.CVR;
    }

    @Override
    public String getIdentifier() {
        return JtphClaims.OrganizationIdentifier.asString(jsonWebToken.getPayload()).orElseThrow(IllegalStateException::new);
    }

    @Override
    public Optional<String> getName() {
        return JtphClaims.OrganizationName.asString(jsonWebToken.getPayload());
    }
}
