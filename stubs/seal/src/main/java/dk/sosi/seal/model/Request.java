/*
 * Stand-in for SEAL's Request: a DGWS request being built: an ID card, extra SOAP headers and a
 * body, serialized as a SOAP 1.1 envelope whose header carries the WS-Security timestamp with the
 * card's signed assertion and the MedCom header (security level, flow and message IDs).
 */
package dk.sosi.seal.model;

import dk.sosi.seal.xml.XmlUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Request {

    public static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    public static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    public static final String MEDCOM = "http://www.medcom.dk/dgws/2006/04/dgws-1.0.xsd";

    private final boolean demandNonRepudiation;
    private final String flowID;
    private final String messageID = UUID.randomUUID().toString();
    private final Date creationDate = new Date();
    private final List<Element> nonSOSIHeaders = new ArrayList<>();
    private IDCard idCard;
    private Element body;

    public Request(boolean demandNonRepudiation, String flowID) {
        this.demandNonRepudiation = demandNonRepudiation;
        this.flowID = flowID;
    }

    public void setIDCard(IDCard idCard) {
        this.idCard = idCard;
    }

    public IDCard getIDCard() {
        return idCard;
    }

    public void addNonSOSIHeader(Element header) {
        nonSOSIHeaders.add(header);
    }

    public void setBody(Element body) {
        this.body = body;
    }

    public Element getBody() {
        return body;
    }

    public String getMessageID() {
        return messageID;
    }

    public String getFlowID() {
        return flowID;
    }

    public Document serialize2DOMDocument() {
        if (idCard == null || idCard.getAssertion() == null) {
            throw new ModelException("The request has no ID card with a signed assertion");
        }
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new ModelException("No XML parser", e);
        }
        Element envelope = (Element) document.appendChild(document.createElementNS(SOAP, "soap:Envelope"));
        Element header = add(envelope, SOAP, "soap:Header", null);

        Element security = add(header, WSSE, "wsse:Security", null);
        Element timestamp = add(security, WSU, "wsu:Timestamp", null);
        add(timestamp, WSU, "wsu:Created", XmlUtil.toXMLTimeStamp(creationDate, true));
        security.appendChild(document.importNode(idCard.getAssertion(), true));

        Element medcom = add(header, MEDCOM, "medcom:Header", null);
        add(medcom, MEDCOM, "medcom:SecurityLevel", String.valueOf(idCard.getAuthenticationLevel().getLevel()));
        Element linking = add(medcom, MEDCOM, "medcom:Linking", null);
        if (flowID != null) {
            add(linking, MEDCOM, "medcom:FlowID", flowID);
        }
        add(linking, MEDCOM, "medcom:MessageID", messageID);
        add(medcom, MEDCOM, "medcom:RequireNonRepudiationReceipt", demandNonRepudiation ? "yes" : "no");

        for (Element nonSOSIHeader : nonSOSIHeaders) {
            header.appendChild(document.importNode(nonSOSIHeader, true));
        }
        Element soapBody = add(envelope, SOAP, "soap:Body", null);
        if (body != null) {
            soapBody.appendChild(document.importNode(body, true));
        }
        return document;
    }

    private static Element add(Element parent, String namespace, String name, String text) {
        Element element = (Element) parent.appendChild(parent.getOwnerDocument().createElementNS(namespace, name));
        if (text != null) {
            element.setTextContent(text);
        }
        return element;
    }
}
