/*
 * Gives the acting user's healthcare credentials from the token's authorization and education code
 * claims. It adds the power-of-attorney privileges that the shared JtphOnBehalfOf holds for the
 * selected principal. National role, unverified role and blurring instructions are always empty.
 */
package dk.lansabex.nsp.accesshandler.security.jtph;

import dk.lansabex.nsp.security.SecurityContext;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;

import java.util.Optional;
import java.util.Set;

public class JtphCredentials implements SecurityContext.User.Credentials {
    private final Jws<Claims> jsonWebToken;
    private final JtphOnBehalfOf onBehalfOf;

    public JtphCredentials(Jws<Claims> jsonWebToken, JtphOnBehalfOf onBehalfOf) {
        this.jsonWebToken = jsonWebToken;
        this.onBehalfOf = onBehalfOf;
    }

    /**
     * True when the user_auth_code claim is non-blank or at least one privilege applies;
     * JtphActingUser uses this to decide whether to expose credentials at all.
     */
    public boolean hasCredentials() {
        return getAuthorizationCode().isPresent() || !getPowerOfAttorneyPrivileges().isEmpty();
    }

    @Override
    public Optional<String> getAuthorizationCode() {
        return JtphClaims.HealthcareAuthorizationCode.asString(jsonWebToken.getPayload());
    }

    @Override
    public Optional<String> getEducationCode() {
        return JtphClaims.HealthcareEducationCode.asString(jsonWebToken.getPayload());
    }

    @Override
    public Optional<String> getNationalRole() {
        return Optional.empty();
    }

    @Override
    public Optional<String> getUnverifiedRole() {
        return Optional.empty();
    }

    @Override
    public Set<String> getPowerOfAttorneyPrivileges() {
        return onBehalfOf.getPowerOfAttorneyPrivileges();
    }

    @Override
    public Optional<BlurringInstructions> getBlurringInstructions() {
        return Optional.empty();
    }
}
