/*
 * Exposes version 1.1 blurring instructions: the organisations to blur and the salt. The
 * credentials class supplies both, never null.
 */
package dk.lansabex.nsp.accesshandler.security.oioidws;

import dk.lansabex.nsp.security.SecurityContext;
import dk.sosi.seal.model.BlurredOrganisation;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class OioIdwsBlurringInstructions11 implements SecurityContext.User.Credentials.BlurringInstructions {

	private final List<BlurredOrganisation> blurredOrganisations;
	private final String salt;

	public OioIdwsBlurringInstructions11( final List<BlurredOrganisation> blurredOrganisations, final String salt ) {
		// The list is stored by reference, so changes made to it by the caller affect later
		// results.
		this.blurredOrganisations = blurredOrganisations;
		this.salt = salt;
	}

	@Override
	public Set<SecurityContext.Organisation> getBlurredOrganisations() {
		// A new set is built per call through the 1.1 wrapper, which also accepts SOR and SHAK
		// types.
		return this.blurredOrganisations.stream()
				.map( OioIdwsBlurredOrganisation11::new )
				.collect( Collectors.toSet() );
	}

	@Override
	public String getSalt() {
		return this.salt;
	}
}
