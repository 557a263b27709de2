/*
 * Parses a SOAP request body with StAX and feeds each parse event through a chain of handlers
 * bound to the current Undertow exchange. handleRequest builds the chain, then picks a plain-XML
 * or multipart path from the request headers; both paths end in handleRequestXML, which tracks
 * open element names in an XMLContext. XMLStreamException is turned into IOException at both entry
 * points, so callers handle only one exception type.
 */
package dk.lansabex.nsp.accesshandler;

import dk.lansabex.nsp.accesshandler.mtom.MultipartRelatedParser;
import dk.lansabex.nsp.accesshandler.xml.NspServletRequestHandler;
import dk.lansabex.nsp.accesshandler.xml.SAMLAssertionAttributeValueHandler;
import dk.lansabex.nsp.accesshandler.xml.SecurityProtocolDetectionHandler;
import dk.lansabex.nsp.accesshandler.xml.X509CertificateHandler;
import dk.lansabex.nsp.accesshandler.xml.X509CertificateSubjectHandler;
import dk.lansabex.nsp.accesshandler.xml.XMLBinarySecurityTokenHandler;
import dk.lansabex.nsp.accesshandler.xml.XMLContext;
import dk.lansabex.nsp.accesshandler.xml.XMLElementTextHandler;

import io.undertow.server.HttpServerExchange;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class NspSoapRequestContentHandler {
    private static final Logger LOG = Logger.getLogger(NspSoapRequestContentHandler.class.getName());
    /**
     * Shared by all instances and threads, and created once with DTD and external entity support
     * switched off.
     */
    private static final XMLInputFactory XML_INPUT_FACTORY = createXMLInputFactory();

    private final HttpServerExchange exchange;

    public NspSoapRequestContentHandler(HttpServerExchange exchange) {
        this.exchange = exchange;
    }

    private static XMLInputFactory createXMLInputFactory() {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // Request content is untrusted: no DTDs and no external entities
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        return factory;
    }

    public void handleRequest(NspServletRequest nspServletRequest) throws IOException {
        NspServletRequestHandler handlers = createHandlerChain();
        // A present value is handed to MultipartRelatedParser.parse, together with
        // handleRequestXML as the callback for the XML it extracts.
        Optional<String> multipartContentType = MultipartRelatedParser.getMultipartContentType(exchange.getRequestHeaders());
        if (multipartContentType.isPresent()) {
            handleMultipartRequestContent(nspServletRequest, handlers, multipartContentType.get());
        } else {
            handleRequestContent(nspServletRequest, handlers);
        }
    }

    protected void handleRequestContent(NspServletRequest nspServletRequest, NspServletRequestHandler visitors) throws IOException {
        InputStream nspServletInputStream = nspServletRequest.getNspServletInputStream().makeInputStream();
        try {
            handleRequestXML(nspServletInputStream, visitors);
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    protected void handleMultipartRequestContent(NspServletRequest nspServletRequest, NspServletRequestHandler visitors, String contentType) throws IOException {
        MultipartRelatedParser mtomParser = new MultipartRelatedParser(exchange);
        try {
            mtomParser.parse(nspServletRequest, visitors, contentType, this::handleRequestXML);
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    /**
     * The name is pushed before the handlers see START_ELEMENT and popped only after they see
     * END_ELEMENT, so for both events the top of the context is the element being opened or
     * closed. For <a><b/></a> the handlers see START a with [a], START b with [a,b], END b with
     * [a,b], and END a with [a]. Text and other events are visited with the stack unchanged.
     */
    protected void handleRequestXML(InputStream inputStream, NspServletRequestHandler visitors) throws XMLStreamException, IOException {
        XMLStreamReader reader = XML_INPUT_FACTORY.createXMLStreamReader(inputStream);
        XMLContext context = new XMLContext();
        while (reader.hasNext()) {
            int eventType = reader.next();
            if (eventType == XMLStreamConstants.START_ELEMENT) {
                context.push(reader.getName());
            }
            visitors.chainVisit(eventType, reader, context);
            if (eventType == XMLStreamConstants.END_ELEMENT) {
                context.pop();
            }
        }
    }

    /**
     * Links the handlers with setNextVisitor in the order text, SAML attribute values,
     * certificate, certificate subject, binary security token, protocol detection, and returns the
     * head. The handlers are created anew per call because each one is bound to this exchange.
     */
    protected NspServletRequestHandler createHandlerChain() {
        XMLElementTextHandler xmlElementTextVisitor = new XMLElementTextHandler(exchange);
        SAMLAssertionAttributeValueHandler samlAssertionAttributeValueVisitor = new SAMLAssertionAttributeValueHandler(exchange);
        X509CertificateHandler x509CertificateVisitor = new X509CertificateHandler(exchange);
        X509CertificateSubjectHandler x509CertificateSubjectVisitor = new X509CertificateSubjectHandler(exchange);
        XMLBinarySecurityTokenHandler binarySecurityTokenHandler = new XMLBinarySecurityTokenHandler(exchange);
        SecurityProtocolDetectionHandler securityProtocolDetectionHandler = new SecurityProtocolDetectionHandler(exchange);

        xmlElementTextVisitor.setNextVisitor(samlAssertionAttributeValueVisitor);
        samlAssertionAttributeValueVisitor.setNextVisitor(x509CertificateVisitor);
        x509CertificateVisitor.setNextVisitor(x509CertificateSubjectVisitor);
        x509CertificateSubjectVisitor.setNextVisitor(binarySecurityTokenHandler);
        binarySecurityTokenHandler.setNextVisitor(securityProtocolDetectionHandler);
        return xmlElementTextVisitor;
    }

    /**
     * Returns true as soon as the first closing tag parses, without checking element names: "<a/>"
     * gives START then END and returns true. Input that fails to parse is logged at FINEST and
     * gives false, as does a stream that ends before any element closes. The bytes read are
     * consumed from the given stream.
     */
    public static boolean isSoapRequestContent(InputStream inputStream) {
        try {
            XMLStreamReader reader = XML_INPUT_FACTORY.createXMLStreamReader(inputStream);
            while (reader.hasNext()) {
                int eventType = reader.next();
                if (eventType == XMLStreamConstants.END_ELEMENT) {
                    return true;
                }
            }
        } catch (XMLStreamException e) {
            LOG.log(Level.FINEST, "Request content is not XML", e);
        }
        return false;
    }
}
