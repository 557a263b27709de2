/*
 * Static helpers shared by the care-plan mappers. They provide sentinel strings used when no real
 * identifier exists, convert a JAXB clinical document into a DOM element, and convert CDAUtils
 * address and name records into the generator's Address and Name types. No state is held, so calls
 * can come in any order.
 */
package dk.lansabex.nsp.maternity.data.model;

import dk.lansabex.nsp.cdagenerator.maternity.Address;
import dk.lansabex.nsp.cdagenerator.maternity.Name;
import dk.lansabex.nsp.maternity.CDAUtils;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.hl7.v3.ClinicalDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DataMapperHelper {

    /**
     * Sentinel values written in place of a real id or process id; GCPDataMapper uses
     * DOCUMENT_ID_NOT_FOUND and EPISODE_OF_CARE_NOT_FOUND for care plans that have no stored
     * document.
     */
    public static final String CPR_NOT_FOUND =  "404CPR";
    public static final String EPISODE_OF_CARE_NOT_FOUND =  "404EpisodeOfCare";
    public static final String DOCUMENT_ID_NOT_FOUND =  "404DocumentId";
    public static final String VERSION_NOT_FOUND =  "404Version";



    /**
     * Marshals into a fresh namespace-aware DOM Document, so the returned root element is the
     * clinical document itself. A new JAXBContext is built on every call, and any failure surfaces
     * as an unchecked RuntimeException that wraps the cause.
     */
    public static Element getElement(ClinicalDocument cda) {

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            DocumentBuilder docBuilder = dbf.newDocumentBuilder();
            Document doc = docBuilder.newDocument();

            JAXBContext jaxbContext = JAXBContext.newInstance(ClinicalDocument.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();

            jaxbMarshaller.marshal(cda, doc);

            Element element = doc.getDocumentElement();
            return element;

        } catch (Exception e) {
            throw new RuntimeException("Serializing jaxb to dom failed", e);
        }

    }

    public static Address toAddress(CDAUtils.CDAAddress cdaAddress) {
        if (cdaAddress == null) {
            return null;
        }

        // Only the first two address lines are kept: with three lines the third is dropped, and
        // with one line the second field is null.
        String streetAddressLine1 = cdaAddress.getAddressLines().size() > 0
                ? cdaAddress.getAddressLines().get(0)
                : null;
        String streetAddressLine2 = cdaAddress.getAddressLines().size() > 1
                ? cdaAddress.getAddressLines().get(1)
                : null;

        return new Address(
                streetAddressLine1,
                streetAddressLine2,
                cdaAddress.getPostalCode(),
                cdaAddress.getCity(),
                cdaAddress.getCountry());
    }

    public static Name toName(CDAUtils.CDAName cdaName) {
        if (cdaName == null) {
            return null;
        }

        // Given names are joined with single spaces, so "A" and "B" become "A B"; the middle
        // argument is always null.
        return new Name(String.join(" ", cdaName.getGivenNames()), null, cdaName.getFamilyName());

    }

}
