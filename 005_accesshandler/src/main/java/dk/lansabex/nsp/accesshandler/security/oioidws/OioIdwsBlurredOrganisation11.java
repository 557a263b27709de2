/*
 * Wraps one blurred organisation from version 1.1 blurring instructions as a context organisation.
 * Version 1.1 widens the accepted types to CVR, SOR and SHAK.
 */
package dk.lansabex.nsp.accesshandler.security.oioidws;

import dk.lansabex.nsp.security.SecurityContext;
import dk.sosi.seal.model.BlurredOrganisation;

import java.util.Objects;
import java.util.Optional;

public class OioIdwsBlurredOrganisation11 implements SecurityContext.Organisation {

	private final String value;
	private final BlurredOrganisation.OrgType type;

	/**
	 * A null value or type throws NullPointerException here rather than later in equals or
	 * hashCode.
	 */
	public OioIdwsBlurredOrganisation11( final BlurredOrganisation blurredOrganisation ) {
		this.value = Objects.requireNonNull(blurredOrganisation.getValue());
		this.type = Objects.requireNonNull(blurredOrganisation.getOrgType());
	}

	@Override
	public OrganisationIdentifierFormat getIdentifierFormat() {
		// Each library type maps one-to-one onto the context format. Any other constant throws
		// only when this method is called, not when the object is built.
		switch( type ) {
			case Cvr:
				return OrganisationIdentifierFormat.CVR;
			case Sor:
				return OrganisationIdentifierFormat.SOR;
			case Shak:
				return OrganisationIdentifierFormat.SHAK;
			default:
				throw new IllegalStateException( "Unknown organisation identifier format in blurring instructions 1.1: " + type );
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
	 * Value and type together define identity, so two entries with the same value but different
	 * types stay distinct in a set.
	 */
	@Override
	public boolean equals( final Object o ) {
		if( this == o ) {
			return true;
		}
		if( o == null || getClass() != o.getClass() ) {
			return false;
		}
		final OioIdwsBlurredOrganisation11 that = (OioIdwsBlurredOrganisation11) o;
		return Objects.equals( value, that.value ) && type == that.type;
	}

	@Override
	public int hashCode() {
		return Objects.hash( value, type );
	}
}
