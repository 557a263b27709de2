/*
 * Validates the DGWS security header of incoming SOAP requests and adds DGWS message headers to
 * the matching SOAP responses. handleRequest deserializes the header with the SOSI factory of the
 * current federation. It accepts only trusted MOCES or VOCES cards issued to a CVR-numbered care
 * provider, then stores the card, factory, creation date, message ID and flow ID in the shared
 * NspSecurityContext. The public handleResponse and handleMultipartResponse variants later read
 * that context. If a message ID was stored, they parse the response, add in-response-to, flow and
 * new message IDs, serialize it into a ReadWriteBuffer and swap it in for the original output.
 * Multipart messages are combined into one document before either step.
 */
package dk.lansabex.nsp.accesshandler.security.dgws;

import dk.nsp.seal.security.SignAndValidate;
import dk.lansabex.nsp.accesshandler.config.DgwsResponseEnhancementPatternMatcher;
import dk.lansabex.nsp.accesshandler.config.RestoreMtomResponsePatternMatcher;
import dk.lansabex.nsp.accesshandler.cra.CraDbCertificateCache;
import dk.lansabex.nsp.accesshandler.io.IOUtils;
import dk.lansabex.nsp.accesshandler.io.NspServletOutputStream;
import dk.lansabex.nsp.accesshandler.io.NspWriter;
import dk.lansabex.nsp.accesshandler.io.buffer.ReadWriteBuffer;
import dk.lansabex.nsp.accesshandler.mtom.MultipartRelatedBuffer;
import dk.lansabex.nsp.accesshandler.mtom.MultipartRelatedDocument;
import dk.lansabex.nsp.accesshandler.security.NspFederation;
import dk.lansabex.nsp.accesshandler.security.NspSecurityContext;
import dk.lansabex.nsp.security.SecurityContext;
import dk.sosi.seal.SOSIFactory;
import dk.sosi.seal.model.AuthenticationLevel;
import dk.sosi.seal.model.IDCard;
import dk.sosi.seal.model.RequestHeader;
import dk.sosi.seal.model.SystemIDCard;
import dk.sosi.seal.modelbuilders.SignatureInvalidModelBuildException;
import dk.sosi.seal.pki.SOSIFederation;
import dk.sosi.seal.pki.SOSITestFederation;
import dk.sosi.seal.vault.EmptyCredentialVault;

import io.undertow.server.HttpServerExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;
import org.xml.sax.helpers.XMLReaderFactory;

public class DgwsProtocolHandler {
    private static final Logger LOG = Logger.getLogger(DgwsProtocolHandler.class.getName());

    /**
     * Shared by all instances and configured in the static block below. Static initializers run in
     * textual order, so these fields are already set when that block runs. Each call still creates
     * its own DocumentBuilder and Transformer.
     */
    private static final DocumentBuilderFactory DOCUMENT_BUILDER_FACTORY = DocumentBuilderFactory.newInstance();
    private static final TransformerFactory TRANSFORMER_FACTORY = TransformerFactory.newInstance();

    /**
     * Read from the environment, not from system properties: only the value true, in any letter
     * case, turns the namespace rewrite on, and an unset variable counts as false.
     */
    private static final String PROPERTYNAME_REPLACE_SOAP12_NAMESPACE = "NSP_REPLACE_SOAP12_NAMESPACE_WITH_SOAP11";
    /**
     * When SKIP matches the request URI, every public response handler returns at once and the
     * original response is left as it is. SKIP_RESTORE_MTOM_RESPONSE only chooses how a multipart
     * response is rebuilt.
     */
    private static final DgwsResponseEnhancementPatternMatcher SKIP = new DgwsResponseEnhancementPatternMatcher();
    private static final RestoreMtomResponsePatternMatcher SKIP_RESTORE_MTOM_RESPONSE = new RestoreMtomResponsePatternMatcher();

    /**
     * Keyed by federation. Only Test and Production get a factory, so handleRequest finds none for
     * any other federation value.
     */
    private static final Map<SecurityContext.Ticket.Federation, SOSIFactory> sosiFactories = new HashMap<>();
    static {
        // Runs once when the class is loaded. Both factories share one crypto configuration and
        // one CraDbCertificateCache, and a failure here surfaces as ExceptionInInitializerError on
        // first use of the class.
        Properties cryptoProperties = SignAndValidate.setupCryptoProviderForJVM();
        CraDbCertificateCache certificateCache = new CraDbCertificateCache();

        // Initialize the SOSI factories for the test and production federations
        sosiFactories.put(SecurityContext.Ticket.Federation.Test, new SOSIFactory(new SOSITestFederation(cryptoProperties, certificateCache), new EmptyCredentialVault(), cryptoProperties));
        sosiFactories.put(SecurityContext.Ticket.Federation.Production, new SOSIFactory(new SOSIFederation(cryptoProperties, certificateCache), new EmptyCredentialVault(), cryptoProperties));

        DOCUMENT_BUILDER_FACTORY.setNamespaceAware(true);
        // Do not resolve external DTDs or schemas while parsing responses
        DOCUMENT_BUILDER_FACTORY.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        DOCUMENT_BUILDER_FACTORY.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
    }

    /**
     * Per-request state shared by both directions: handleRequest fills it, and the response
     * handlers only enhance when it holds a message ID. handleRequest must therefore run first for
     * the same exchange, or the response goes out unenhanced.
     */
    private final NspSecurityContext securityContext;

    public DgwsProtocolHandler(NspSecurityContext securityContext) {
        this.securityContext = securityContext;
    }

    /**
     * The whole body is read into a String because it may be deserialized twice, once as received
     * and once with rewritten prefixes.
     */
    public void handleRequest(InputStream inputStream) throws IOException {
        String xml = IOUtils.toString(inputStream);

        // With the variable set to true, every occurrence of the SOAP 1.2 envelope namespace in
        // the raw text is turned into the SOAP 1.1 one before parsing, including occurrences
        // inside the body.
        if (((String)System.getenv().getOrDefault(PROPERTYNAME_REPLACE_SOAP12_NAMESPACE, "false")).equalsIgnoreCase("true")) {
            xml = xml.replaceAll("http://www.w3.org/2003/05/soap-envelope", "http://schemas.xmlsoap.org/soap/envelope/");
        }

        // The federation is looked up per request, so one class serves test and production, each
        // through its own factory.
        SOSIFactory sosiFactory = sosiFactories.get(NspFederation.getFederation());
        RequestHeader requestHeader;
        // A signature failure gets one retry with element prefixes normalised by
        // fixSealNamespacePrefix. If the retry also fails for any reason, the original signature
        // exception is logged with the unmodified XML and rethrown, not the retry's error. Any
        // other parse error is logged and rethrown at once.
        try {
            requestHeader = sosiFactory.deserializeRequestHeaderOnly(xml);
        } catch (SignatureInvalidModelBuildException e) {
            try {
                requestHeader = sosiFactory.deserializeRequestHeaderOnly(fixSealNamespacePrefix(xml));
            } catch (Exception ignored) {
                LOG.log(Level.SEVERE, "An error occurred parsing the modified DGWS headers:\n" + xml, e);

                throw e;
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "An error occurred parsing the DGWS headers:\n" + xml, e);

            throw e;
        }

        IDCard idCard = requestHeader.getIDCard();
        AuthenticationLevel authenticationLevel = idCard.getAuthenticationLevel();
        // Only trusted MOCES users and trusted VOCES systems pass. Every other level is rejected
        // before anything is written to the security context.
        if (!(AuthenticationLevel.MOCES_TRUSTED_USER.equals(authenticationLevel) ||
                AuthenticationLevel.VOCES_TRUSTED_SYSTEM.equals(authenticationLevel))) {
            throw new IllegalArgumentException("Unsupported authentication level: " + idCard.getAuthenticationLevel().getLevel());
        }

        // The card is cast to SystemIDCard, which throws ClassCastException for any other card
        // type. Rejecting non-CVR providers here means DgwsOrganisation.getIdentifierFormat, which
        // throws for them, cannot fail later for an accepted card.
        String org_type = ((SystemIDCard)idCard).getSystemInfo().getCareProvider().getType();
        if (!org_type.equals("medcom:cvrnumber")) {
            throw new IllegalArgumentException("Unsupported organisational type: " + org_type);
        }

        // These fields are set only after all checks pass, so a rejected request writes nothing to
        // the context.
        securityContext.setSOSIFactory(sosiFactory);
        securityContext.setIDCard(idCard);
        securityContext.setTicketCreationDate(requestHeader.getCreationDate());
        securityContext.setMessageID(requestHeader.getMessageID());
        securityContext.setFlowID(requestHeader.getFlowID());
    }

    public void handleMultipartRequest(MultipartRelatedBuffer multipartRelatedBuffer) throws SAXException, IOException, ParserConfigurationException, TransformerException {
        // MultipartRelatedDocument.combine merges the parts into a single XML stream before the
        // same header check as a plain request.
        handleRequest(MultipartRelatedDocument.combine(multipartRelatedBuffer));
    }

    /**
     * The enhanced response is built in a fresh buffer. On success the buffer is handed to the
     * output stream, which replaces the upstream body. Otherwise the buffer is closed here and the
     * original body is kept. On an exception the buffer is closed before the rethrow.
     */
    public void handleResponse(HttpServerExchange exchange, InputStream inputStream, NspServletOutputStream nspServletOutputStream) throws SAXException, IOException, ParserConfigurationException, TransformerException {
        if (!SKIP.matches(exchange.getRequestURI())) {
            ReadWriteBuffer buffer = new ReadWriteBuffer();
            try {
                if (handleResponse(inputStream, buffer)) {
                    nspServletOutputStream.replaceResponse(buffer);
                } else {
                    buffer.close();
                }
            } catch (Exception e) {
                buffer.close();

                throw e;
            }
        }
    }

    /**
     * Same flow as the output-stream variant, but the response is replaced through an NspWriter.
     */
    public void handleResponse(HttpServerExchange exchange, InputStream inputStream, NspWriter nspWriter) throws SAXException, IOException, ParserConfigurationException, TransformerException {
        if (!SKIP.matches(exchange.getRequestURI())) {
            ReadWriteBuffer buffer = new ReadWriteBuffer();
            try {
                if (handleResponse(inputStream, buffer)) {
                    nspWriter.replaceResponse(buffer);
                } else {
                    buffer.close();
                }
            } catch (Exception e) {
                buffer.close();

                throw e;
            }
        }
    }

    /**
     * Two rebuilding modes. When SKIP_RESTORE_MTOM_RESPONSE matches, one buffer receives the start
     * part's headers, then the enhanced combined document, then a CRLF and the end boundary. The
     * response keeps its multipart framing but carries the combined document instead of the
     * separate parts.
     */
    public void handleMultipartResponse(HttpServerExchange exchange, MultipartRelatedBuffer multipartRelatedBuffer, NspServletOutputStream nspServletOutputStream) throws SAXException, IOException, ParserConfigurationException, TransformerException {
        if (!SKIP.matches(exchange.getRequestURI())) {
            if (SKIP_RESTORE_MTOM_RESPONSE.matches(exchange.getRequestURI())) {
                ReadWriteBuffer buffer = new ReadWriteBuffer();
                try {
                    // Headers are written before it is known whether enhancement happens. If it
                    // does not happen, the whole buffer is closed and nothing from it is sent.
                    multipartRelatedBuffer.writeMultipartHeaders(buffer, multipartRelatedBuffer.getStart().getContentId());

                    InputStream combinedInputStream = MultipartRelatedDocument.combine(multipartRelatedBuffer);

                    boolean responseHandled = handleResponse(combinedInputStream, buffer);
                    // The CRLF ends the XML body so that the end boundary starts on its own line.
                    buffer.write('\r');
                    buffer.write('\n');

                    multipartRelatedBuffer.writeMultipartEndBoundary(buffer);

                    if (responseHandled) {
                        nspServletOutputStream.replaceResponse(buffer);
                    } else {
                        buffer.close();
                    }
                } catch (Exception e) {
                    buffer.close();

                    throw e;
                }
            } else {
                // Otherwise the enhanced combined XML goes into an intermediate buffer, and
                // restore splits it back into the original parts in the output buffer.
                // Try-with-resources always closes the intermediate buffer, while the output
                // buffer is closed only when it is not handed over.
                try (ReadWriteBuffer combinedAndEnhancedBuffer = new ReadWriteBuffer()) {
                    ReadWriteBuffer buffer = new ReadWriteBuffer();
                    try {
                        InputStream combinedInputStream = MultipartRelatedDocument.combine(multipartRelatedBuffer);

                        if (handleResponse(combinedInputStream, combinedAndEnhancedBuffer)) {
                            MultipartRelatedDocument.restore(multipartRelatedBuffer, combinedAndEnhancedBuffer, buffer);

                            nspServletOutputStream.replaceResponse(buffer);
                        } else {
                            buffer.close();
                        }
                    } catch (Exception e) {
                        buffer.close();

                        throw e;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the output-stream variant step for step; the only difference is that the response is
     * replaced through an NspWriter.
     */
    public void handleMultipartResponse(HttpServerExchange exchange, MultipartRelatedBuffer multipartRelatedBuffer, NspWriter nspWriter) throws SAXException, IOException, ParserConfigurationException, TransformerException {
        if (!SKIP.matches(exchange.getRequestURI())) {
            if (SKIP_RESTORE_MTOM_RESPONSE.matches(exchange.getRequestURI())) {
                ReadWriteBuffer buffer = new ReadWriteBuffer();
                try {
                    multipartRelatedBuffer.writeMultipartHeaders(buffer, multipartRelatedBuffer.getStart().getContentId());

                    InputStream combinedInputStream = MultipartRelatedDocument.combine(multipartRelatedBuffer);

                    boolean responseHandled = handleResponse(combinedInputStream, buffer);
                    buffer.write('\r');
                    buffer.write('\n');

                    multipartRelatedBuffer.writeMultipartEndBoundary(buffer);

                    if (responseHandled) {
                        nspWriter.replaceResponse(buffer);
                    } else {
                        buffer.close();
                    }
                } catch (Exception e) {
                    buffer.close();

                    throw e;
                }
            } else {
                try (ReadWriteBuffer combinedAndEnhancedBuffer = new ReadWriteBuffer()) {
                    ReadWriteBuffer buffer = new ReadWriteBuffer();
                    try {
                        InputStream combinedInputStream = MultipartRelatedDocument.combine(multipartRelatedBuffer);

                        if (handleResponse(combinedInputStream, combinedAndEnhancedBuffer)) {
                            MultipartRelatedDocument.restore(multipartRelatedBuffer, combinedAndEnhancedBuffer, buffer);

                            nspWriter.replaceResponse(buffer);
                        } else {
                            buffer.close();
                        }
                    } catch (Exception e) {
                        buffer.close();

                        throw e;
                    }
                }
            }
        }
    }

    /**
     * Returns false without reading the stream when no message ID was stored, meaning no DGWS
     * request was handled; callers then discard their buffer. Otherwise the response is parsed,
     * enhanced and written to outputBuffer, and the method returns true.
     */
    private boolean handleResponse(InputStream inputStream, ReadWriteBuffer outputBuffer) throws IOException, SAXException, ParserConfigurationException, TransformerException {
        if (securityContext.getMessageID() != null) {
            Document document = DOCUMENT_BUILDER_FACTORY.newDocumentBuilder().parse(inputStream);

            // Enhance response with DGWS information
            DGWSMessageDOMEnhancer enhancer = new DGWSMessageDOMEnhancer(document);
            enhancer.setMedComInResponseToMessageId(securityContext.getMessageID());
            // The response keeps the request's flow ID when there is one; otherwise a new random
            // flow ID is used. Its own message ID is always a fresh UUID, while in-response-to
            // points back at the request's message ID.
            enhancer.setMedComFlowId(securityContext.getFlowID() != null ? securityContext.getFlowID() : UUID.randomUUID().toString());
            enhancer.setMedComMessageId(UUID.randomUUID().toString());
            enhancer.enhance();

            Transformer transformer = TRANSFORMER_FACTORY.newTransformer();

            // An identity transformer serializes the enhanced DOM, writing byte by byte into the
            // buffer through OutputStreamWrapper.
            transformer.transform(new DOMSource(document), new StreamResult(new OutputStreamWrapper(outputBuffer)));

            return true;
        } else {
            return false;
        }
    }

    /**
     * Gives every element in the six listed namespaces a fixed prefix, producing the input for the
     * retry in handleRequest. For example, S:Envelope in the SOAP 1.1 namespace becomes
     * soap:Envelope, and an unprefixed Security element in the WS-Security extension namespace
     * becomes wsse:Security. Elements in other namespaces, and all attributes, keep their names.
     */
    private static String fixSealNamespacePrefix(String input) throws SAXException, TransformerFactoryConfigurationError, TransformerConfigurationException, TransformerException {
        Map<String, String> prefixMap = new HashMap<>();
        prefixMap.put("http://schemas.xmlsoap.org/soap/envelope/", "soap");
        prefixMap.put("urn:oasis:names:tc:SAML:2.0:assertion", "saml");
        prefixMap.put("http://www.w3.org/2000/09/xmldsig#", "ds");
        prefixMap.put("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "wsse");
        prefixMap.put("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "wsu");
        prefixMap.put("http://www.medcom.dk/dgws/2006/04/dgws-1.0.xsd", "medcom");

        // The request comes from the client, so external entities and DTDs are not resolved
        XMLReader parentReader = XMLReaderFactory.createXMLReader();
        // setFeature throws SAXNotRecognizedException, a SAXException, if the parser does not know
        // one of these features, and handleRequest then treats the retry as failed.
        parentReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parentReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parentReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        XMLReader xmlReader = new XMLFilterImpl(parentReader) {
            @Override
            public void startElement(String namespace, String localName, String qName, Attributes atts) throws SAXException {
                // Everything up to the first colon is dropped before the mapped prefix is added,
                // so only the local part survives. endElement applies the same rule so that each
                // end tag matches its start tag.
                if (prefixMap.containsKey(namespace)) {
                    if (localName.contains(":"))
                        localName = localName.substring(localName.indexOf(":")+1);

                    if (qName.contains(":"))
                        qName = qName.substring(qName.indexOf(":")+1);

                    qName = prefixMap.get(namespace) + ":" + qName;
                }
                super.startElement(namespace, localName, qName, atts);
            }

            @Override
            public void endElement(String namespace, String localName, String qName) throws SAXException {
                if (prefixMap.containsKey(namespace)) {
                    if (localName.contains(":"))
                        localName = localName.substring(localName.indexOf(":")+1);

                    if (qName.contains(":"))
                        qName = qName.substring(qName.indexOf(":")+1);

                    qName = prefixMap.get(namespace) + ":" + qName;
                }
                super.endElement(namespace, localName, qName);
            }
        };

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();

        StringWriter stringWriter = new StringWriter();

        // The filter feeds the renamed SAX events straight into an identity transform, which
        // writes the rewritten document as text.
        transformer.transform(new SAXSource(xmlReader, new InputSource(new StringReader(input))), new StreamResult(stringWriter));

        return stringWriter.toString();
    }

    /**
     * Only write(int) is overridden, so bulk writes fall back to OutputStream's per-byte loop.
     * close and flush are the inherited no-ops, so the buffer stays open for the caller to hand
     * over or close.
     */
    private static class OutputStreamWrapper extends OutputStream {
        private final ReadWriteBuffer buffer;

        public OutputStreamWrapper(ReadWriteBuffer buffer) {
            this.buffer = buffer;
        }

        @Override
        public void write(int b) throws IOException {
            buffer.write(b);
        }
    }
}
