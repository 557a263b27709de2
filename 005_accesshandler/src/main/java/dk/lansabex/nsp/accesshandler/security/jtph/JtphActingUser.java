/*
 * Presents the person who presented a JTP-H token as the security context's user. Names and the
 * CPR identifier are read straight from the token's payload claims. The subject supplies the user
 * type and UUID. The on-behalf-of data, parsed beforehand, decides the relation and feeds the
 * credentials object built once in the constructor.
 */
package dk.lansabex.nsp.accesshandler.security.jtph;

import dk.lansabex.nsp.security.SecurityContext;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;

import java.util.Optional;

public class JtphActingUser implements SecurityContext.User {
    private final Jws<Claims> jsonWebToken;
    private final JtphSubject subject;
    private final JtphOnBehalfOf onBehalfOf;
    private final JtphCredentials credentials;

    public JtphActingUser(Jws<Claims> jsonWebToken, JtphSubject subject, JtphOnBehalfOf onBehalfOf) {
        this.jsonWebToken = jsonWebToken;
        this.subject = subject;
        this.onBehalfOf = onBehalfOf;
        this.credentials = new JtphCredentials(jsonWebToken, onBehalfOf);
    }

    @Override
    public UserType getUserType() {
        // Only Person and Professional subjects map to a user type here; any other type, such as
        // System, throws IllegalArgumentException.
        switch (subject.getUserType()) {
            case Person:
                return UserType.Citizen;
            case Professional:
                return UserType.HealthcareProfessional;
            default:
                throw new IllegalArgumentException("Unknown user type "+subject.getUserType());
        }
    }

    @Override
    public PersonIdentifierFormat getIdentifierFormat() {
        return PersonIdentifierFormat.CPR;
    }

    @Override
    public String getIdentifier() {
        // The cpr claim is required: if it is absent or blank, IllegalStateException is thrown
        // with no message.
        return JtphClaims.UserIdentifier.asString(jsonWebToken.getPayload()).orElseThrow(IllegalStateException::new);
    }

    @Override
    public Optional<String> getGivenName() {
        return JtphClaims.GivenName.asString(jsonWebToken.getPayload());
    }

    @Override
    public Optional<String> getSurname() {
        return JtphClaims.FamilyName.asString(jsonWebToken.getPayload());
    }

    @Override
    public Optional<Credentials> getCredentials() {
        // Credentials are exposed only when there is an authorization code or a non-empty set of
        // power-of-attorney privileges for the chosen principal.
        return credentials.hasCredentials() ? Optional.of(credentials) : Optional.empty();
    }

    @Override
    public Optional<SecurityContext.PersistentUniqueKey> getPersistentUniqueKey() {
        // The UUID is fetched when this Optional is built; the key turns it into text each time it
        // is asked for.
        return Optional.of(subject.getUuid()::toString);
    }

    @Override
    public Optional<Relation> getRelation() {
        // A delegating healthcare professional alone does not make isOnBehalfOf true, so such
        // tokens report no relation.
        if(onBehalfOf.isOnBehalfOf()) {
            return Optional.ofNullable(onBehalfOf.getActingUserRelation());
        } else {
            return Optional.empty();
        }
    }

    @Override
    public Optional<Integer> getAge() {
        return Optional.empty();
    }
}
