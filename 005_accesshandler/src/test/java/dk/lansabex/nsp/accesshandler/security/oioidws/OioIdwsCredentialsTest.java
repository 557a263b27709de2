/*
 * Checks that OioIdwsCredentials turns the blurring instructions carried by a mocked
 * CitizenIdentityToken into SecurityContext organisations, keeping the count, each identifier and
 * the matching identifier format. Ten BlurredOrganisations with identifiers "0" to "9" and types
 * cycling Sor, Shak, Cvr are built into a DOM and read back through BlurringInstructions11Impl.
 * The result is then sorted by identifier and compared against parallel lists of expected values.
 */
package dk.lansabex.nsp.accesshandler.security.oioidws;

import dk.lansabex.nsp.security.SecurityContext;
import dk.sosi.seal.model.BlurredOrganisation;
import dk.sosi.seal.model.BlurringInstructions11DomBuilder;
import dk.sosi.seal.model.BlurringInstructions11Impl;
import dk.sosi.seal.model.CitizenIdentityToken;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

public class OioIdwsCredentialsTest {

    @Test
    public void test() {
        // Three parallel lists indexed by position: identifier, source type and expected format.
        // Index 2, for example, pairs "2" with Cvr and expects CVR.
        List<String> values = Arrays.asList("0", "1", "2", "3", "4", "5", "6", "7", "8", "9");
        List<BlurredOrganisation.OrgType> types = Arrays.asList(BlurredOrganisation.OrgType.Sor, BlurredOrganisation.OrgType.Shak, BlurredOrganisation.OrgType.Cvr, BlurredOrganisation.OrgType.Sor, BlurredOrganisation.OrgType.Shak, BlurredOrganisation.OrgType.Cvr, BlurredOrganisation.OrgType.Sor, BlurredOrganisation.OrgType.Shak, BlurredOrganisation.OrgType.Cvr, BlurredOrganisation.OrgType.Sor);
        List<SecurityContext.Organisation.OrganisationIdentifierFormat> formats = Arrays.asList(SecurityContext.Organisation.OrganisationIdentifierFormat.SOR, SecurityContext.Organisation.OrganisationIdentifierFormat.SHAK, SecurityContext.Organisation.OrganisationIdentifierFormat.CVR, SecurityContext.Organisation.OrganisationIdentifierFormat.SOR, SecurityContext.Organisation.OrganisationIdentifierFormat.SHAK, SecurityContext.Organisation.OrganisationIdentifierFormat.CVR, SecurityContext.Organisation.OrganisationIdentifierFormat.SOR, SecurityContext.Organisation.OrganisationIdentifierFormat.SHAK, SecurityContext.Organisation.OrganisationIdentifierFormat.CVR, SecurityContext.Organisation.OrganisationIdentifierFormat.SOR);

        // Only values and types are compared here; formats has the same ten entries, so the check
        // loop below stays within bounds.
        Assertions.assertEquals(values.size(), types.size()); // Every value needs a matching type

        // The salt is required by the builder, but this test never asserts on it.
        BlurringInstructions11DomBuilder blurringInstructions11DomBuilder = new BlurringInstructions11DomBuilder("salt");
        for (int i = 0; i < values.size(); i++) {
            blurringInstructions11DomBuilder.addBlurringInstruction(new BlurredOrganisation(values.get(i), types.get(i), BlurredOrganisation.Reason.SpecificDepartment));
        }
        // Builds the DOM and parses it back, so the credentials read instructions in the same
        // element form a real token would carry.
        BlurringInstructions11Impl blurringInstructions11 = new BlurringInstructions11Impl(blurringInstructions11DomBuilder.build().getDocumentElement());

        CitizenIdentityToken citizenIdentityToken = Mockito.mock(CitizenIdentityToken.class);
        // Only getBlurringInstructions is stubbed, which is all OioIdwsCredentials needs from the
        // token for this path.
        Mockito.when(citizenIdentityToken.getBlurringInstructions()).thenReturn(blurringInstructions11);

        OioIdwsCredentials oioIdwsCredentials = new OioIdwsCredentials(citizenIdentityToken);

        Optional<SecurityContext.User.Credentials.BlurringInstructions> blurringInstructions = oioIdwsCredentials.getBlurringInstructions();
        Assertions.assertTrue(blurringInstructions.isPresent());
        Assertions.assertTrue(blurringInstructions.map(SecurityContext.User.Credentials.BlurringInstructions::getBlurredOrganisations).isPresent());
        Assertions.assertTrue(blurringInstructions.map(SecurityContext.User.Credentials.BlurringInstructions::getBlurredOrganisations).map(Set::size).isPresent());
        // Ten distinct identifiers must give a set of ten, so no organisation may be dropped or
        // merged during conversion.
        Assertions.assertEquals(values.size(), blurringInstructions.map(SecurityContext.User.Credentials.BlurringInstructions::getBlurredOrganisations).map(Set::size).get().intValue());

        // The returned set has no guaranteed order, so a TreeSet keyed on identifier restores "0"
        // to "9". This works because every identifier is a single digit; "10" would sort before
        // "2".
        TreeSet<SecurityContext.Organisation> organisations = new TreeSet<>(Comparator.comparing(SecurityContext.Organisation::getIdentifier));
        organisations.addAll(blurringInstructions.map(SecurityContext.User.Credentials.BlurringInstructions::getBlurredOrganisations).orElseThrow(AssertionError::new));

        int i = 0;
        for (SecurityContext.Organisation organisation : organisations) {
            // Position i in sorted order lines up with index i of the expected lists, so
            // identifier and mapped format are both checked per organisation.
            Assertions.assertEquals(values.get(i), organisation.getIdentifier());
            Assertions.assertEquals(formats.get(i), organisation.getIdentifierFormat());
            i++;
        }
    }
}
