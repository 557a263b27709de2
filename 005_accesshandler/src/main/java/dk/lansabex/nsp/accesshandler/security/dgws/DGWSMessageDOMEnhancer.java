/*
 * Adds missing DGWS headers to a SOAP 1.1 response DOM in place. It ensures a SOAP Header exists,
 * then adds a MedCom Header with Linking IDs and a FlowStatus if none is present, and a
 * WS-Security header with a creation timestamp if none is present. The three MedCom IDs come from
 * the setters, so call them before enhance. The values are only read when the MedCom Header has to
 * be built.
 */
package dk.lansabex.nsp.accesshandler.security.dgws;

import dk.sosi.seal.model.constants.SOAPTags;
import dk.sosi.seal.model.constants.WSSETags;
import dk.sosi.seal.model.constants.WSUTags;
import dk.sosi.seal.xml.XmlUtil;

import java.util.Date;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DGWSMessageDOMEnhancer {
    private static final Logger LOG = Logger.getLogger(DGWSMessageDOMEnhancer.class.getName());
    private String flowId;
    private String inResponseToMessageId;
    private final Document document;
    private String messageId;

    public DGWSMessageDOMEnhancer(Document document) {
        this.document = document;
    }

    /**
     * Returns without changes when the root element is not in the SOAP 1.1 envelope namespace, or
     * when more than one SOAP Header is found.
     */
    public void enhance() throws IllegalArgumentException {
        if (document.getDocumentElement().getNamespaceURI() != null && document.getDocumentElement().getNamespaceURI().equals("http://schemas.xmlsoap.org/soap/envelope/")) {
            Element soapHeaderElement;
            // getElementsByTagNameNS searches every descendant of the envelope, so Header elements
            // nested in the Body are counted too.
            NodeList soapHeaderElements = document.getDocumentElement().getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", SOAPTags.HEADER_UNPREFIXED);
            if (soapHeaderElements.getLength() == 0) {
                soapHeaderElement = document.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", SOAPTags.HEADER_PREFIXED);
                // A new Header goes in as the first child of the envelope, ahead of the Body.
                document.getDocumentElement().insertBefore(soapHeaderElement, document.getDocumentElement().getFirstChild());
            } else if (soapHeaderElements.getLength() != 1) {
                LOG.warning("Found " + soapHeaderElements.getLength() + " SOAP Headers, skipping response enhancement");
                return;
            } else {
                soapHeaderElement = (Element) soapHeaderElements.item(0);
            }
            // If a MedCom Header is already present anywhere in the document, it is left as it is,
            // and the stored IDs are not used.
            if (document.getDocumentElement().getElementsByTagNameNS("http://www.medcom.dk/dgws/2006/04/dgws-1.0.xsd", "Header").getLength() == 0) {
                LOG.fine("Enhancing response with MedCom Header");
                Element medComHeaderElement = document.createElementNS("http://www.medcom.dk/dgws/2006/04/dgws-1.0.xsd", "medcom:Header");
                // The MedCom Header is inserted at the front of the SOAP Header. The Security
                // header below is inserted at the front after it, so when both are added the order
                // is Security, then MedCom Header, then any existing children.
                soapHeaderElement.insertBefore(medComHeaderElement, soapHeaderElement.getFirstChild());
                Element linkingElement = document.createElementNS("http://www.medcom.dk/dgws/2006/04/dgws-1.0.xsd", "medcom:Linking");
                medComHeaderElement.appendChild(linkingElement);
                Element flowIdElement = document.createElementNS("http://www.medcom.dk/dgws/2006/04/dgws-1.0.xsd", "medcom:FlowID");
                flowIdElement.appendChild(document.createTextNode(this.flowId));
                linkingElement.appendChild(flowIdElement);
                Element messageIdElement = document.createElementNS("http://www.medcom.dk/dgws/2006/04/dgws-1.0.xsd", "medcom:MessageID");
                messageIdElement.appendChild(document.createTextNode(this.messageId));
                linkingElement.appendChild(messageIdElement);
                Element inResponseToMessageIdElement = document.createElementNS("http://www.medcom.dk/dgws/2006/04/dgws-1.0.xsd", "medcom:InResponseToMessageID");
                inResponseToMessageIdElement.appendChild(document.createTextNode(this.inResponseToMessageId));
                linkingElement.appendChild(inResponseToMessageIdElement);
                Element flowStatusElement = document.createElementNS("http://www.medcom.dk/dgws/2006/04/dgws-1.0.xsd", "medcom:FlowStatus");
                // The status text is fixed, whatever the response contains.
                flowStatusElement.appendChild(document.createTextNode("flow_finalized_succesfully"));
                medComHeaderElement.appendChild(flowStatusElement);
            }
            if (document.getDocumentElement().getElementsByTagNameNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", WSSETags.SECURITY).getLength() == 0) {
                LOG.fine("Enhancing response with Security Header");
                Element securityHeaderElement = document.createElementNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", WSSETags.SECURITY_PREFIXED);
                soapHeaderElement.insertBefore(securityHeaderElement, soapHeaderElement.getFirstChild());
                Element timestampElement = document.createElementNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", WSUTags.TIMESTAMP_PREFIXED);
                securityHeaderElement.appendChild(timestampElement);
                Element createdElement = document.createElementNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", WSUTags.CREATED_PREFIXED);
                // The timestamp is taken from the current time when enhance runs, through
                // XmlUtil.toXMLTimeStamp.
                createdElement.appendChild(document.createTextNode(XmlUtil.toXMLTimeStamp(new Date(), true)));
                timestampElement.appendChild(createdElement);
            }
        } else {
            LOG.warning("Found '" + document.getDocumentElement().getNamespaceURI() + "' namespace in response, skipping response enhancement");
        }
    }

    /**
     * These three setters store the MedCom Linking values. A value that is never set stays null
     * until enhance writes it into a text node.
     */
    public void setMedComInResponseToMessageId(String inResponseToMessageId) {
        this.inResponseToMessageId = inResponseToMessageId;
    }

    public void setMedComFlowId(String flowId) {
        this.flowId = flowId;
    }

    public void setMedComMessageId(String messageId) {
        this.messageId = messageId;
    }
}
