/*
 * Wraps one blurred organisation from version 1.0 blurring instructions as a context organisation.
 * Only CVR is a valid identifier format here.
 */
package dk.lansabex.nsp.accesshandler.security.oioidws;

import dk.lansabex.nsp.security.SecurityContext;
import dk.sosi.seal.model.BlurredOrganisation;

import java.util.Objects;
import java.util.Optional;

public class OioIdwsBlurredOrganisation10 implements SecurityContext.Organisation {

	private final String value;
	private final BlurredOrganisation.OrgType type;

	/**
	 * A null value or type throws NullPointerException at construction, so the getters never see
	 * nulls.
	 */
	public OioIdwsBlurredOrganisation10( final BlurredOrganisation blurredOrganisation ) {
		this.value = Objects.requireNonNull(blurredOrganisation.getValue());
		this.type = Objects.requireNonNull(blurredOrganisation.getOrgType());
	}

	@Override
	public OrganisationIdentifierFormat getIdentifierFormat() {
		// An unsupported type is accepted at construction and only throws when the format is asked
		// for.
		if( type == BlurredOrganisation.OrgType.Cvr ) {
			return OrganisationIdentifierFormat.CVR;
		} else {
			throw new IllegalStateException( "Unknown organisation identifier format in blurring instructions 1.0: " + type );
		}
	}

	@Override
	public String getIdentifier() {
		return this.value;
	}

	@Override
	public Optional<String> getName() {
		return Optional.empty();
	}

	/**
	 * Equality on value and type lets the instruction wrappers collect these into a set, so
	 * duplicate entries collapse into one.
	 */
	@Override
	public boolean equals( final Object o ) {
		if( this == o ) {
			return true;
		}
		if( o == null || getClass() != o.getClass() ) {
			return false;
		}
		final OioIdwsBlurredOrganisation10 that = (OioIdwsBlurredOrganisation10) o;
		return Objects.equals( value, that.value ) && type == that.type;
	}

	@Override
	public int hashCode() {
		return Objects.hash( value, type );
	}
}
