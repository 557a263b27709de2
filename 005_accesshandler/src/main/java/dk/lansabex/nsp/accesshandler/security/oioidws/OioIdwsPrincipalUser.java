/*
 * Represents the principal, the citizen on whose behalf the acting user works: a child, a ward or
 * a power-of-attorney giver. The identifier is resolved from the relation, and the age comes from
 * the verified subject relation. Credentials, names and persistent key are always empty, because
 * the token only describes this person indirectly.
 */
package dk.lansabex.nsp.accesshandler.security.oioidws;

import dk.lansabex.nsp.security.SecurityContext;
import dk.sosi.seal.model.CitizenIdentityToken;
import dk.sosi.seal.model.SubjectRelations11Impl;

import java.util.Optional;

public class OioIdwsPrincipalUser extends OioIdwsUser implements SecurityContext.User {

	public OioIdwsPrincipalUser( final CitizenIdentityToken citizenIdentityToken ) {
		super(citizenIdentityToken);
	}

	@Override
	public Optional<Credentials> getCredentials() {
		return Optional.empty();
	}

	@Override
	public Optional<String> getGivenName() {
		return Optional.empty();
	}

	@Override
	public String getIdentifier() {
		// Works through getRelation, so a token with no relation, or with both kinds, throws
		// instead of returning an identifier.
		return getRelation().map( this::toPrincipalIdentifier )
				.orElseThrow( () -> new IllegalArgumentException( "Could not find principle identifier" ) );
	}

	@Override
	public PersonIdentifierFormat getIdentifierFormat() {
		return PersonIdentifierFormat.CPR;
	}

	@Override
	public Optional<String> getSurname() {
		return Optional.empty();
	}

	@Override
	public UserType getUserType() {
		return UserType.Citizen;
	}

	@Override
	public Optional<SecurityContext.PersistentUniqueKey> getPersistentUniqueKey() {
		return Optional.empty();
	}

	@Override
	public Optional<Relation> getRelation() {
		// Mirrors the acting user's rule from the other side. Custody gives Ward or Child, power
		// of attorney gives Principal, both throw, and neither gives empty.
		Optional<Relation> custodyRelation = getVerified11SubjectRelation()
				.map( this::toCustodyRelation );

		Optional<Relation> proxyRelation = getPowerOfAttorneyPrivileges()
				.stream()
				.findFirst()
				.map( l -> SecurityContext.User.Relation.Principal );

		if( custodyRelation.isPresent() ) {
			if( proxyRelation.isPresent() ) {
				throw new IllegalArgumentException( "Both Subjet Relation and Power of Attorney found in token" );
			} else {
				return custodyRelation;
			}
		} else if( proxyRelation.isPresent() ) {
			return proxyRelation;
		}

		return Optional.empty();
	}

	@Override
	public Optional<Integer> getAge() {
		// Age is only known through a verified subject relation; power-of-attorney principals get
		// empty.
		return getVerified11SubjectRelation().flatMap( SubjectRelations11Impl.VerifiedRelation::getRelatedPersonAge );
	}

	private Relation toCustodyRelation( final SubjectRelations11Impl.VerifiedRelation verifiedRelation ) {
		switch( verifiedRelation.getRelationType() ) {
			case WARD_CUSTODY_HOLDER:
				return Relation.Ward;
			case PARENTAL_CUSTODY_HOLDER:
				return Relation.Child;
			default:
				throw new IllegalArgumentException( "Unknown Subject Relation Type: " + verifiedRelation.getRelationType().name() );
		}
	}

	/**
	 * A Principal's identifier comes from the procuration scope, while a child's or ward's comes
	 * from the verified relation's related person ID. An empty string is treated as missing and
	 * throws.
	 */
	private String toPrincipalIdentifier( final Relation relation ) {
		switch( relation ) {
			case Principal:
				return getPowerOfAttorneyCitizenIdentifier().filter( s -> !s.isEmpty() )
						.orElseThrow( () -> new IllegalArgumentException( "Could not find principle identifier" ) );
			case Child:
			case Ward:
				return getVerified11SubjectRelation().map( SubjectRelations11Impl.VerifiedRelation::getRelatedPersonID )
						.filter( s -> !s.isEmpty() )
						.orElseThrow( () -> new IllegalArgumentException( "Could not find child/ward identifier" ) );
			default:
				throw new IllegalArgumentException( "Unknown Principal User Relation: " + relation.name() );
		}
	}
}
