/*
 * Exposes the care provider of a DGWS system ID card as a SecurityContext.Organisation: the
 * provider's ID becomes the identifier, its type is mapped to an identifier format, and its name
 * is returned when present.
 */
package dk.lansabex.nsp.accesshandler.security.dgws;

import dk.lansabex.nsp.security.SecurityContext;
import dk.sosi.seal.model.IDCard;
import dk.sosi.seal.model.SystemIDCard;

import java.util.Optional;

public class DgwsOrganisation implements SecurityContext.Organisation {
    private final SystemIDCard idCard;

    public DgwsOrganisation(IDCard idCard) {
        // The cast throws ClassCastException at construction if the card is not a SystemIDCard.
        this.idCard = (SystemIDCard)idCard;
    }

    @Override
    public String getIdentifier() {
        return idCard.getSystemInfo().getCareProvider().getID();
    }

    @Override
    public OrganisationIdentifierFormat getIdentifierFormat() {
        String type = idCard.getSystemInfo().getCareProvider().getType();
        // Only medcom:cvrnumber maps to CVR and every other type throws. A null type throws
        // NullPointerException from equals.
        if (type.equals("medcom:cvrnumber")) {
            return OrganisationIdentifierFormat.CVR;
        }

        throw new IllegalStateException("Unsupported organisational type: " + type);
    }

    @Override
    public Optional<String> getName() {
        // A null or whitespace-only name gives empty; any other name is returned untrimmed.
        if (idCard.getSystemInfo().getCareProvider().getOrgName() != null &&
                !idCard.getSystemInfo().getCareProvider().getOrgName().trim().isEmpty()) {
            return Optional.of(idCard.getSystemInfo().getCareProvider().getOrgName());
        }

        return Optional.empty();
    }
}
