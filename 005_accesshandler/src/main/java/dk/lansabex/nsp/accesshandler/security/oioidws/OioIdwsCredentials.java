/*
 * Builds user credentials from a citizen identity token. Role, education and authorization codes
 * are always empty. Power-of-attorney privileges come from the single procuration scope. Blurring
 * instructions are wrapped by version, with nulls replaced by defaults. The package-level static
 * helpers let other classes reuse the scope logic on any token.
 */
package dk.lansabex.nsp.accesshandler.security.oioidws;

import dk.lansabex.nsp.security.SecurityContext;
import dk.sosi.seal.model.BasicPrivileges;
import dk.sosi.seal.model.BlurredOrganisation;
import dk.sosi.seal.model.BlurringInstructions10;
import dk.sosi.seal.model.BlurringInstructions11;
import dk.sosi.seal.model.CitizenIdentityToken;
import dk.sosi.seal.model.IdentityToken;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class OioIdwsCredentials implements SecurityContext.User.Credentials {

	private static final Logger LOG = Logger.getLogger(OioIdwsCredentials.class.getName());

	private final CitizenIdentityToken citizenIdentityToken;

	public OioIdwsCredentials( final CitizenIdentityToken citizenIdentityToken ) {
		this.citizenIdentityToken = citizenIdentityToken;
	}

	@Override
	public Optional<String> getAuthorizationCode() {
		return Optional.empty();
	}

	@Override
	public Optional<String> getEducationCode() {
		return Optional.empty();
	}

	@Override
	public Optional<String> getNationalRole() {
		return Optional.empty();
	}

	@Override
	public Set<String> getPowerOfAttorneyPrivileges() {
		return getPowerOfAttorneyPrivileges( this.citizenIdentityToken );
	}

	@Override
	public Optional<String> getUnverifiedRole() {
		return Optional.empty();
	}

	@Override
	public Optional<BlurringInstructions> getBlurringInstructions() {
		// Only the 1.0 and 1.1 subclasses are understood. Any other subclass throws
		// ClassCastException, so unknown formats are never passed through half-read.
		dk.sosi.seal.model.BlurringInstructions blurringInstructions = citizenIdentityToken.getBlurringInstructions();
		if( blurringInstructions != null ) {
			if( blurringInstructions instanceof BlurringInstructions10 blurringInstructions10 ) {
				// A missing list becomes empty and a missing salt becomes a random one, so the
				// wrappers never hold null.
				List<BlurredOrganisation> blurredOrganisations = Optional.ofNullable( blurringInstructions10.getBlurredOrganisations() ).orElseGet( Collections::emptyList );
				String salt = Optional.ofNullable( blurringInstructions10.getSalt() ).orElseGet( this::getEmergencySalt );
				return Optional.of( new OioIdwsBlurringInstructions10( blurredOrganisations, salt ) );
			} else if( blurringInstructions instanceof BlurringInstructions11 blurringInstructions11 ) {
				List<BlurredOrganisation> blurredOrganisations = Optional.ofNullable( blurringInstructions11.getBlurredOrganisations() ).orElseGet( Collections::emptyList );
				String salt = Optional.ofNullable( blurringInstructions11.getSalt() ).orElseGet( this::getEmergencySalt );
				return Optional.of( new OioIdwsBlurringInstructions11( blurredOrganisations, salt ) );
			} else {
				throw new ClassCastException( "Unknown blurring instructions class: " + blurringInstructions.getClass().getName() );
			}
		} else {
			return Optional.empty();
		}
	}

	/**
	 * Each call creates a new random salt. Two reads of the same token without a salt therefore
	 * get different values, and every such read logs at SEVERE level.
	 */
	private String getEmergencySalt() {
		String salt = UUID.randomUUID().toString();
		LOG.log( Level.SEVERE, "Missing SALT in BlurringInstructions on OIO-IDWS ticket, using a random salt" );
		return salt;
	}

	/**
	 * Collects the privileges listed under the procuration scope and drops null and empty entries.
	 * When the token has no privileges, the scope set is empty, so the per-scope lookup never
	 * runs.
	 */
	static Set<String> getPowerOfAttorneyPrivileges( final CitizenIdentityToken citizenIdentityToken ) {
		final Set<String> procurationScopes = getPowerOfAttorneyScopes( citizenIdentityToken );

		return procurationScopes.stream()
				.flatMap( scope -> citizenIdentityToken.getPrivileges().getPrivileges( scope ).stream() )
				.filter( Objects::nonNull )
				.filter( privilege -> !privilege.isEmpty() )
				.collect( Collectors.toSet() );
	}

	/**
	 * Drops the prefix plus one separator character. For example, a scope of the prefix followed
	 * by ":abc" yields "abc". No scope gives empty.
	 */
	static Optional<String> getPowerOfAttorneyCitizenIdentifier( final CitizenIdentityToken citizenIdentityToken ) {
		return getPowerOfAttorneyScopes(citizenIdentityToken).stream().map(
				scope -> scope.substring(
					"urn:dk:healthcare:saml:actThroughProcurationBy:cprNumberIdentifier".length() + 1
				)
		).findFirst();
	}

	private static Set<String> getPowerOfAttorneyScopes( final CitizenIdentityToken citizenIdentityToken ) {
		Set<String> powerOfAttorneyScopes =
				Optional.of( citizenIdentityToken )
					.map( IdentityToken::getPrivileges )
					.map( BasicPrivileges::getScopes )
					.map( scopes -> scopes.stream().filter( scope -> scope.startsWith( "urn:dk:healthcare:saml:actThroughProcurationBy:cprNumberIdentifier" ) ).collect( Collectors.toSet() ) )
					.orElseGet( Collections::emptySet );

		// Two or more procuration scopes mean more than one principal citizen, which throws rather
		// than picking one at random.
		if( powerOfAttorneyScopes.size() > 1 ) {
			throw new IllegalArgumentException( "More than one principle citizen found" );
		}

		return powerOfAttorneyScopes;
	}
}
