/*
 * Stand-in for SEAL's BlurringInstructions11DomBuilder: writes version 1.1 blurring instructions
 * as the document BlurringInstructions reads: <BlurringInstructions Version="1.1" Salt=".."> with
 * one <BlurredOrganisation OrgType=".." Reason="..">code</BlurredOrganisation> per organisation.
 */
package dk.sosi.seal.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BlurringInstructions11DomBuilder {

    private final String salt;
    private final List<BlurredOrganisation> organisations = new ArrayList<>();

    public BlurringInstructions11DomBuilder(String salt) {
        this.salt = salt;
    }

    public BlurringInstructions11DomBuilder addBlurringInstruction(BlurredOrganisation organisation) {
        organisations.add(organisation);
        return this;
    }

    public Document build() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().newDocument();
            Element instructions = (Element) document.appendChild(document.createElementNS(null, "BlurringInstructions"));
            instructions.setAttribute("Version", "1.1");
            if (salt != null) {
                instructions.setAttribute("Salt", salt);
            }
            for (BlurredOrganisation organisation : organisations) {
                Element element = (Element) instructions.appendChild(document.createElementNS(null, "BlurredOrganisation"));
                element.setAttribute("OrgType", organisation.getOrgType().name());
                if (organisation.getReason() != null) {
                    element.setAttribute("Reason", organisation.getReason().name());
                }
                element.setTextContent(organisation.getValue());
            }
            return document;
        } catch (ParserConfigurationException e) {
            throw new ModelException("No XML parser", e);
        }
    }
}
