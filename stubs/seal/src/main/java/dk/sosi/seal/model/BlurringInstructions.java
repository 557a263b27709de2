/*
 * Stand-in for SEAL's BlurringInstructions: read from an element
 * <BlurringInstructions Version=".." Salt=".."> holding
 * <BlurredOrganisation OrgType="Cvr|Sor|Shak" Reason="..">code</BlurredOrganisation> elements.
 */
package dk.sosi.seal.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class BlurringInstructions {

    private final String salt;
    private final List<BlurredOrganisation> blurredOrganisations = new ArrayList<>();

    protected BlurringInstructions(Element instructions) {
        this.salt = instructions.hasAttribute("Salt") ? instructions.getAttribute("Salt") : null;
        for (Node node = instructions.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element organisation && "BlurredOrganisation".equals(organisation.getLocalName())) {
                try {
                    blurredOrganisations.add(new BlurredOrganisation(organisation.getTextContent().trim(),
                            BlurredOrganisation.OrgType.valueOf(organisation.getAttribute("OrgType")),
                            organisation.hasAttribute("Reason") ? BlurredOrganisation.Reason.valueOf(organisation.getAttribute("Reason")) : null));
                } catch (IllegalArgumentException e) {
                    throw new ModelException("Unknown blurred organisation type or reason", e);
                }
            }
        }
    }

    public String getSalt() {
        return salt;
    }

    public List<BlurredOrganisation> getBlurredOrganisations() {
        return Collections.unmodifiableList(blurredOrganisations);
    }
}
