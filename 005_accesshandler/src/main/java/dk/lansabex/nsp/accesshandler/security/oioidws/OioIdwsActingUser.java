/*
 * Adapts a citizen identity token to the acting user, the citizen who presents the token, in the
 * security context. Names and keys are read from the token on each call. The relation is derived
 * from the inherited verified subject relation and power-of-attorney privileges, and a token
 * carrying both is rejected. Credentials wrap the same token, so privileges and blurring
 * instructions come from the same source.
 */
package dk.lansabex.nsp.accesshandler.security.oioidws;

import dk.lansabex.nsp.accesshandler.security.NSPPersistentUniqueKey;
import dk.lansabex.nsp.security.SecurityContext;
import dk.sosi.seal.model.CitizenIdentityToken;
import dk.sosi.seal.model.SubjectRelations11Impl;
import dk.sosi.seal.pki.DistinguishedName;

import java.util.Optional;

public class OioIdwsActingUser extends OioIdwsUser implements SecurityContext.User {

	public OioIdwsActingUser(CitizenIdentityToken citizenIdentityToken) {
		super(citizenIdentityToken);
	}

	@Override
	public Optional<SecurityContext.User.Credentials> getCredentials() {
		return Optional.of( new OioIdwsCredentials(citizenIdentityToken) );
	}

	@Override
	public Optional<String> getGivenName() {
		return Optional.empty();
	}

	@Override
	public String getIdentifier() {
		return citizenIdentityToken.getCpr();
	}

	@Override
	public PersonIdentifierFormat getIdentifierFormat() {
		return PersonIdentifierFormat.CPR;
	}

	@Override
	public Optional<String> getSurname() {
		// A null or whitespace-only surname counts as absent; a non-blank one is returned as
		// stored, without trimming.
		if( citizenIdentityToken.getSurName() != null && !citizenIdentityToken.getSurName().trim().isEmpty() ) {
			return Optional.of( citizenIdentityToken.getSurName() );
		} else {
			return Optional.empty();
		}
	}

	@Override
	public UserType getUserType() {
		return UserType.Citizen;
	}

	@Override
	public Optional<SecurityContext.PersistentUniqueKey> getPersistentUniqueKey() {
		// Derived only when the token's subject NameID has the X509 subject name format. The
		// NameID is then parsed as a distinguished name and its subject serial number becomes the
		// key. Any other format, or a null at any step, gives an empty result.
		return Optional.of( this.citizenIdentityToken )
				.map( CitizenIdentityTokenNameIdWrapper::new )
				.filter( CitizenIdentityTokenNameIdWrapper::isValidSubjectNameIDFormat )
				.map ( CitizenIdentityTokenNameIdWrapper::getSubjectNameID )
				.map( DistinguishedName::new )
				.map( DistinguishedName::getSubjectSerialNumber )
				.map( NSPPersistentUniqueKey::new );
	}

	@Override
	public Optional<Relation> getRelation() {
		// The rules are: custody only gives Guardian or ChildCustodyHolder, power of attorney only
		// gives ProxyHolder, and neither gives empty. Having both throws. Exceptions from the
		// privilege lookup, such as several procuration scopes, propagate.
		Optional<Relation> custodyRelation = getVerified11SubjectRelation()
				.map( this::toCustodyRelation );

		Optional<Relation> proxyRelation = getPowerOfAttorneyPrivileges()
				.stream()
				.findFirst()
				.map( l -> SecurityContext.User.Relation.ProxyHolder );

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

	/**
	 * A relation type other than these two throws, so a new type added to the library fails loudly
	 * instead of being silently ignored.
	 */
	private Relation toCustodyRelation( final SubjectRelations11Impl.VerifiedRelation verifiedRelation ) {
		switch( verifiedRelation.getRelationType() ) {
			case WARD_CUSTODY_HOLDER:
				return Relation.Guardian;
			case PARENTAL_CUSTODY_HOLDER:
				return Relation.ChildCustodyHolder;
			default:
				throw new IllegalArgumentException( "Unknown Subject Relation Type: " + verifiedRelation.getRelationType().name() );
		}
	}

	@Override
	public Optional<Integer> getAge() {
		return Optional.empty();
	}

	/**
	 * Builds a second token from the original's DOM root element. Redeclaring the protected NameID
	 * getter in this package lets the enclosing class call it through a method reference.
	 */
	private static class CitizenIdentityTokenNameIdWrapper extends CitizenIdentityToken {

		public CitizenIdentityTokenNameIdWrapper( final CitizenIdentityToken token ) {
			super( token.getDOM().getDocumentElement(), false );
		}

		@Override
		protected String getSubjectNameID() {
			return super.getSubjectNameID();
		}

		public boolean isValidSubjectNameIDFormat() {
			String format = getSubjectNameIDFormat();
			return format != null && format.equals( "urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName" );
		}
	}
}
