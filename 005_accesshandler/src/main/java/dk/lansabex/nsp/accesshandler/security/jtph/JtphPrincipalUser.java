/*
 * Represents the citizen on whose behalf the token's user acts, with every answer taken from the
 * shared JtphOnBehalfOf rather than from the token's claims. Type is always Citizen with a CPR
 * identifier; names, credentials, persistent key and age are always empty. It only makes sense
 * when isOnBehalfOf is true, because getIdentifier otherwise throws IllegalStateException.
 */
package dk.lansabex.nsp.accesshandler.security.jtph;

import dk.lansabex.nsp.security.SecurityContext;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;

import java.util.Optional;

public class JtphPrincipalUser implements SecurityContext.User {
    private final Jws<Claims> jsonWebToken;
    private final JtphOnBehalfOf onBehalfOf;

    public JtphPrincipalUser(Jws<Claims> jsonWebToken, JtphOnBehalfOf onBehalfOf) {
        this.jsonWebToken = jsonWebToken;
        this.onBehalfOf = onBehalfOf;
    }

    @Override
    public UserType getUserType() {
        return onBehalfOf.getPrincipalUserType();
    }

    @Override
    public PersonIdentifierFormat getIdentifierFormat() {
        return PersonIdentifierFormat.CPR;
    }

    @Override
    public String getIdentifier() {
        return onBehalfOf.getPrincipalUserIdentifier();
    }

    @Override
    public Optional<String> getGivenName() {
        return Optional.empty();
    }

    @Override
    public Optional<String> getSurname() {
        return Optional.empty();
    }

    @Override
    public Optional<Credentials> getCredentials() {
        return Optional.empty();
    }

    @Override
    public Optional<SecurityContext.PersistentUniqueKey> getPersistentUniqueKey() {
        return Optional.empty();
    }

    /**
     * Child for a custody claim, Principal for procuration, and empty otherwise.
     */
    @Override
    public Optional<Relation> getRelation() {
        return Optional.ofNullable(onBehalfOf.getPrincipalUserRelation());
    }

    @Override
    public Optional<Integer> getAge() {
        return Optional.empty();
    }
}
