/*
 * Works out whether a JTP-H token's user acts for another citizen, and checks that claim against
 * the token's own evidence. The constructor matches the on_behalf_of claim against three URN
 * prefixes and keeps the text after the matching one. Custody and power-of-attorney claims must be
 * backed by the children_in_custody list and the priv privilege groups, or construction fails. The
 * resulting fields drive the relation, principal identifier and privileges that the user and
 * credentials classes read.
 */
package dk.lansabex.nsp.accesshandler.security.jtph;

import dk.lansabex.nsp.security.SecurityContext;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;

import jakarta.json.JsonObject;
import jakarta.json.JsonString;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class JtphOnBehalfOf {
    /**
     * Keyed by principal CPR, holding every privilege granted under that principal's procuration
     * scope; empty when the priv claim carries none.
     */
    private final Map<String, Set<String>> powerOfAttorneyPrivileges;
    /**
     * At most one of these three fields is non-null, since one on_behalf_of value can start with
     * only one of the distinct prefixes.
     */
    private final String childInCustody;
    private final String powerOfAttorneyPrincipal;
    private final String delegatingHealthcareProfessional;

    public JtphOnBehalfOf(Jws<Claims> jsonWebToken) {
        final Optional<String> claimedChildInCustody = JtphClaims.OnBehalfOf.asString(jsonWebToken.getPayload())
                .filter(s -> s.startsWith("urn:dk:healthcare:saml:actThroughCustodyOver:cprNumberIdentifier:"))
                .map(s -> s.substring("urn:dk:healthcare:saml:actThroughCustodyOver:cprNumberIdentifier:".length()));

        final Optional<String> claimedPowerOfAttorneyPrincipal = JtphClaims.OnBehalfOf.asString(jsonWebToken.getPayload())
                .filter(s -> s.startsWith("urn:dk:healthcare:saml:actThroughProcurationBy:cprNumberIdentifier:"))
                .map(s -> s.substring("urn:dk:healthcare:saml:actThroughProcurationBy:cprNumberIdentifier:".length()));

        final Optional<String> claimedDelegatingHealthcareProfessional = JtphClaims.OnBehalfOf.asString(jsonWebToken.getPayload())
                .filter(s -> s.startsWith("urn:dk:healthcare:saml:actThroughDelegationByAuthorizedHealthcareProfessional:"))
                .map(s -> s.substring("urn:dk:healthcare:saml:actThroughDelegationByAuthorizedHealthcareProfessional:".length()));

        this.powerOfAttorneyPrivileges = getPowerOfAttorneyPrivileges(jsonWebToken.getPayload());

        // Each array element is cast to JsonString, so a non-string element raises
        // ClassCastException; entries without the urn:dk:healthcare:cpr: prefix are dropped.
        final Set<String> childrenInCustody = JtphClaims.ChildrenInCustody
                .asJsonArray(jsonWebToken.getPayload())
                .map(Collection::stream)
                .orElse(Stream.empty())
                .map(JsonString.class::cast)
                .map(JsonString::getString)
                .filter(s -> s.startsWith("urn:dk:healthcare:cpr:"))
                .map(s -> s.substring("urn:dk:healthcare:cpr:".length()))
                .collect(Collectors.toSet());

        // For example, an on_behalf_of custody value ending in a CPR number X passes only if
        // children_in_custody holds urn:dk:healthcare:cpr:X. Otherwise IllegalArgumentException
        // carries the raw claim text, or null when the claim is missing.
        if(claimedChildInCustody.isPresent() && !childrenInCustody.contains(claimedChildInCustody.get())) {
            throw new IllegalArgumentException("No parental custody over child '" + claimedChildInCustody.get() + "' found in the JTP-H token:\n" + JtphClaims.ChildrenInCustody.asString(jsonWebToken.getPayload()).orElse("null"));
        }

        // A procuration claim needs a privilege group whose scope names the same principal; the
        // delegation case has no such check.
        if(claimedPowerOfAttorneyPrincipal.isPresent() && !powerOfAttorneyPrivileges.containsKey(claimedPowerOfAttorneyPrincipal.get())) {
            throw new IllegalArgumentException("No power of attorney privileges over principal '" + claimedPowerOfAttorneyPrincipal.get() + "' found in the JTP-H token:\n" + JtphClaims.Privileges.asString(jsonWebToken.getPayload()).orElse("null"));
        }

        this.childInCustody = claimedChildInCustody.orElse(null);
        this.powerOfAttorneyPrincipal = claimedPowerOfAttorneyPrincipal.orElse(null);
        this.delegatingHealthcareProfessional = claimedDelegatingHealthcareProfessional.orElse(null);
    }

    /**
     * Builds the principal-to-privileges map from priv.privilegegroups. A missing priv claim or
     * privilegegroups key leaves the stream empty, because getJsonArray yields null and
     * Optional.map turns that into empty. Groups that are not objects, lack privileges or scope,
     * or have another scope are skipped.
     */
    private Map<String, Set<String>> getPowerOfAttorneyPrivileges(Claims claims) {
        final Map<String, Set<String>> powerOfAttorneyPrivileges = new HashMap<>();
        JtphClaims.Privileges
                .asJsonObject(claims)
                .map(privileges -> privileges.getJsonArray("privilegegroups"))
                .map(Collection::stream)
                .orElseGet(Stream::empty)
                .filter(JsonObject.class::isInstance)
                .map(JsonObject.class::cast)
                .filter(o -> o.containsKey("privileges"))
                .filter(o -> o.containsKey("scope"))
                .filter(o -> o.getString("scope").startsWith("urn:dk:healthcare:saml:actThroughProcurationBy:cprNumberIdentifier:"))
                .forEach(o -> {
                    final String cpr = o.getString("scope").substring("urn:dk:healthcare:saml:actThroughProcurationBy:cprNumberIdentifier:".length());
                    // Groups for the same principal merge into one set, so groups for X listing
                    // [a, b] and [b, c] give X -> {a, b, c}; non-string privilege entries are
                    // ignored.
                    final Set<String> privileges = powerOfAttorneyPrivileges.computeIfAbsent(cpr, key -> new HashSet<>());
                    o.getJsonArray("privileges")
                            .stream()
                            .filter(JsonString.class::isInstance)
                            .map(JsonString.class::cast)
                            .map(JsonString::getString)
                            .forEach(privileges::add)
                    ;

                });
        return powerOfAttorneyPrivileges;
    }

    /**
     * Only custody and procuration count; a delegating healthcare professional alone returns
     * false.
     */
    public boolean isOnBehalfOf() {
        return childInCustody != null || powerOfAttorneyPrincipal != null;
    }

    /**
     * With no procuration principal the lookup uses a null key, which never matches a stored CPR,
     * so an empty set comes back.
     */
    public Set<String> getPowerOfAttorneyPrivileges() {
        return powerOfAttorneyPrivileges.getOrDefault(powerOfAttorneyPrincipal, Collections.emptySet());
    }

    /**
     * Custody is checked before procuration; null means no relation, which callers wrap with
     * Optional.ofNullable.
     */
    public SecurityContext.User.Relation getActingUserRelation() {
        if(childInCustody != null) {
            return SecurityContext.User.Relation.ChildCustodyHolder;
        } else if(powerOfAttorneyPrincipal != null){
            return SecurityContext.User.Relation.ProxyHolder;
        } else {
            return null;
        }
    }

    public SecurityContext.User.Relation getPrincipalUserRelation() {
        if(childInCustody != null) {
            return SecurityContext.User.Relation.Child;
        } else if(powerOfAttorneyPrincipal != null){
            return SecurityContext.User.Relation.Principal;
        } else {
            return null;
        }
    }

    public SecurityContext.User.UserType getPrincipalUserType() {
        return SecurityContext.User.UserType.Citizen;
    }

    /**
     * Callers must only ask when isOnBehalfOf is true, otherwise IllegalStateException is thrown.
     */
    public String getPrincipalUserIdentifier() {
        if(childInCustody != null) {
            return childInCustody;
        } else if(powerOfAttorneyPrincipal != null){
            return powerOfAttorneyPrincipal;
        } else {
            throw new IllegalStateException("No Principal User");
        }
    }
}
