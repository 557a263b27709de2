/*
 * Base class for SecurityContext.User implementations backed by an OIO-IDWS citizen identity
 * token. It gives subclasses shared access to the token's power-of-attorney data through
 * OioIdwsCredentials and to its single verified subject relation.
 */
package dk.lansabex.nsp.accesshandler.security.oioidws;

import dk.lansabex.nsp.security.SecurityContext;
import dk.sosi.seal.model.CitizenIdentityToken;
import dk.sosi.seal.model.IdentityToken;
import dk.sosi.seal.model.SubjectRelations11Impl;

import java.util.List;
import java.util.Optional;
import java.util.Set;

public abstract class OioIdwsUser implements SecurityContext.User {

    protected final CitizenIdentityToken citizenIdentityToken;

    public OioIdwsUser(final CitizenIdentityToken citizenIdentityToken) {
        this.citizenIdentityToken = citizenIdentityToken;
    }

    protected Set<String> getPowerOfAttorneyPrivileges() {
        return OioIdwsCredentials.getPowerOfAttorneyPrivileges(citizenIdentityToken);
    }

    protected Optional<String> getPowerOfAttorneyCitizenIdentifier() {
        return OioIdwsCredentials.getPowerOfAttorneyCitizenIdentifier(citizenIdentityToken);
    }

    /**
     * Walks from the token to its subject relations and keeps them only if they are
     * SubjectRelations11Impl with a non-empty verified list; any other type, or an empty list,
     * gives Optional.empty. Optional.of requires the token to be non-null here.
     */
    protected Optional<SubjectRelations11Impl.VerifiedRelation> getVerified11SubjectRelation() {
        final Optional<List<SubjectRelations11Impl.VerifiedRelation>> verifiedRelations = Optional.of(citizenIdentityToken)
                .map(IdentityToken::getSubjectRelations)
                .filter(SubjectRelations11Impl.class::isInstance)
                .map(SubjectRelations11Impl.class::cast)
                .map(SubjectRelations11Impl::getVerifiedRelations)
                .filter(l -> !l.isEmpty());

        // At most one verified relation is accepted; a list of two throws IllegalArgumentException
        // rather than picking one.
        if (verifiedRelations.filter(l -> l.size() > 1).isPresent()) {
            throw new IllegalArgumentException("More than one Subjet Relation found in token");
        }

        // Every relation must use the CPR person ID type; the first other type found is named in
        // the exception.
        final Optional<SubjectRelations11Impl.PersonIDType> illegalPersonIDType = verifiedRelations.flatMap(l -> l.stream()
                .map(SubjectRelations11Impl.VerifiedRelation::getRelatedPersonIDType)
                .filter(i -> !i.equals(SubjectRelations11Impl.PersonIDType.CPR))
                .findAny());

        if (illegalPersonIDType.isPresent()) {
            throw new IllegalArgumentException("Unknown Person Identification type: " + illegalPersonIDType.get());
        }

        // Reached only with zero or one relation, so get(0) is the single one.
        return verifiedRelations.map(l -> l.get(0));
    }
}
