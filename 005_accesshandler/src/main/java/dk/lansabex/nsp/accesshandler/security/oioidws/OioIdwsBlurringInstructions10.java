/*
 * Exposes version 1.0 blurring instructions: the list of organisations to blur and the salt. The
 * credentials class supplies both, never null.
 */
package dk.lansabex.nsp.accesshandler.security.oioidws;

import dk.lansabex.nsp.security.SecurityContext;
import dk.sosi.seal.model.BlurredOrganisation;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class OioIdwsBlurringInstructions10 implements SecurityContext.User.Credentials.BlurringInstructions {

	private final List<BlurredOrganisation> blurredOrganisations;
	private final String salt;

	public OioIdwsBlurringInstructions10( final List<BlurredOrganisation> blurredOrganisations, final String salt ) {
		// The list reference is kept as given, so later changes to it show up in the results.
		this.blurredOrganisations = blurredOrganisations;
		this.salt = salt;
	}

	@Override
	public Set<SecurityContext.Organisation> getBlurredOrganisations() {
		// Builds a fresh set on every call, and equal organisations collapse into one entry.
		return this.blurredOrganisations.stream()
				.map( OioIdwsBlurredOrganisation10::new )
				.collect( Collectors.toSet() );
	}

	@Override
	public String getSalt() {
		return this.salt;
	}
}
