/*
 * Validates incoming OIO-IDWS SOAP requests and signs outgoing responses. A static initializer
 * runs once per class load: it builds one OIOIDWSFactory per federation, hardens the shared XML
 * parser factory and loads the signing credential vault, and class loading fails if the signing
 * certificate is not in the active federation. For each exchange, handleRequest (or
 * handleMultipartRequest for MTOM) parses the request and copies its identity token, timestamp,
 * action and message ID into the NspSecurityContext. The response methods read the action and
 * message ID back from that context, so the request must be handled before the response on the
 * same instance. Each response is parsed, enhanced, signed and serialized into a ReadWriteBuffer,
 * which then replaces the original response body.
 */
package dk.lansabex.nsp.accesshandler.security.oioidws;

import dk.nsp.seal.security.SignAndValidate;
import dk.lansabex.nsp.accesshandler.config.NspSecurityProtocolHandlerConfiguration;
import dk.lansabex.nsp.accesshandler.config.RestoreMtomResponsePatternMatcher;
import dk.lansabex.nsp.accesshandler.cra.CraDbCertificateCache;
import dk.lansabex.nsp.accesshandler.io.NspServletOutputStream;
import dk.lansabex.nsp.accesshandler.io.NspWriter;
import dk.lansabex.nsp.accesshandler.io.buffer.ReadWriteBuffer;
import dk.lansabex.nsp.accesshandler.mtom.MultipartRelatedBuffer;
import dk.lansabex.nsp.accesshandler.mtom.MultipartRelatedDocument;
import dk.lansabex.nsp.accesshandler.security.NspFederation;
import dk.lansabex.nsp.accesshandler.security.NspSecurityContext;
import dk.lansabex.nsp.security.SecurityContext;
import dk.sosi.seal.OIOIDWSFactory;
import dk.sosi.seal.model.CitizenIdentityToken;
import dk.sosi.seal.model.LibertyRequest;
import dk.sosi.seal.model.LibertyResponseDOMEnhancer;
import dk.sosi.seal.model.ModelException;
import dk.sosi.seal.pki.SOSIFederation;
import dk.sosi.seal.pki.SOSITestFederation;
import dk.sosi.seal.vault.ClasspathCredentialVault;
import dk.sosi.seal.vault.CredentialPair;
import dk.sosi.seal.vault.CredentialVault;
import dk.sosi.seal.vault.CredentialVaultException;
import dk.sosi.seal.vault.FileBasedCredentialVault;

import io.undertow.server.HttpServerExchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * One instance serves one security context; all factories, the configuration and the signing vault
 * are static and shared by every instance.
 */
public class OioIdwsProtocolHandler {

    private static final Logger LOG = Logger.getLogger(OioIdwsProtocolHandler.class.getName());

    /**
     * Shared by all threads and configured in the static block below before any parse; every call
     * takes its own DocumentBuilder from it instead of sharing one.
     */
    private static final DocumentBuilderFactory DOCUMENT_BUILDER_FACTORY = DocumentBuilderFactory.newInstance();
    private static final TransformerFactory TRANSFORMER_FACTORY = TransformerFactory.newInstance();

    private static final NspSecurityProtocolHandlerConfiguration CONFIG = new NspSecurityProtocolHandlerConfiguration();
    private static final RestoreMtomResponsePatternMatcher SKIP_RESTORE_MTOM_RESPONSE = new RestoreMtomResponsePatternMatcher();

    /**
     * Only the Test and Production entries are filled; lookups use NspFederation.getFederation(),
     * so the active federation selects which factory validates requests.
     */
    private static final Map<SecurityContext.Ticket.Federation, OIOIDWSFactory> oioIdwsFactories = new HashMap<>();
    /**
     * Assigned once in the static block and read by every response; its getSystemCredentialPair
     * returns the configured alias, as the vault subclasses below show.
     */
    private static CredentialVault signingCredentialVault;

    static {
        // Create OIO-IDWS factory
        final Properties cryptoProperties = SignAndValidate.setupCryptoProviderForJVM();

        // A single certificate cache is shared by both federation objects.
        CraDbCertificateCache certificateCache = new CraDbCertificateCache();

        SOSITestFederation sosiTestFederation = new SOSITestFederation(cryptoProperties, certificateCache);
        SOSIFederation sosiFederation = new SOSIFederation(cryptoProperties, certificateCache);

        oioIdwsFactories.put(SecurityContext.Ticket.Federation.Test, new OIOIDWSFactory(sosiTestFederation, null));
        oioIdwsFactories.put(SecurityContext.Ticket.Federation.Production, new OIOIDWSFactory(sosiFederation, null));

        // Create instance to create DOM Document from InputStream
        DOCUMENT_BUILDER_FACTORY.setNamespaceAware(true);

        // Reject DTDs and external entities in incoming messages
        try {
            // If the parser lacks this feature, only a warning is logged and startup continues;
            // the XInclude and entity-expansion settings below are applied either way.
            DOCUMENT_BUILDER_FACTORY.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            LOG.log(Level.WARNING, "XML parser does not support disallowing DOCTYPE declarations", e);
        }
        DOCUMENT_BUILDER_FACTORY.setXIncludeAware(false);
        DOCUMENT_BUILDER_FACTORY.setExpandEntityReferences(false);

        // Setup certificate and private key to use when signing the response messages
        File keystoreFile = new File(CONFIG.getSigningKeystoreFilename());

        // A readable regular file at the configured name wins. Otherwise the same name is looked
        // up on the classpath, and that fallback is logged at WARNING rather than INFO.
        if (keystoreFile.exists() && keystoreFile.isFile() && keystoreFile.canRead()) {
            try {
                signingCredentialVault = new OioIdwsSigningFileBasedCredentialVault(
                        cryptoProperties,
                        keystoreFile,
                        CONFIG.getSigningKeystorePassword(),
                        CONFIG.getSigningKeystoreAlias());

                LOG.log(Level.INFO, "Using OIO-IDWS signing certificate found in keystore file '" + keystoreFile.getAbsolutePath() + "'");
            } catch (CredentialVaultException e) {
                // Throwing here aborts class initialization, so no handler can be created until
                // the keystore problem is resolved.
                throw new IllegalStateException("Can't read OIO-IDWS signing certificate from keystore file '" + keystoreFile.getAbsolutePath() + "'", e);
            }
        } else {
            try {
                signingCredentialVault = new OioIdwsSigningClasspathCredentialVault(
                        cryptoProperties,
                        CONFIG.getSigningKeystoreFilename(),
                        CONFIG.getSigningKeystorePassword(),
                        CONFIG.getSigningKeystoreAlias());

                LOG.log(Level.WARNING, "Using OIO-IDWS signing certificate found in keystore on classpath '" + CONFIG.getSigningKeystoreFilename() + "'");
            } catch (CredentialVaultException e) {
                throw new IllegalStateException("Can't read OIO-IDWS signing certificate found in keystore on classpath '" + CONFIG.getSigningKeystoreFilename() + "'", e);

            }
        }

        // Validate the certificate
        if (NspFederation.getFederation().equals(SecurityContext.Ticket.Federation.Test)) {
            // The check reuses the federation objects built above; if the active federation is
            // neither Test nor Production, no check is made at all.
            if (!sosiTestFederation.isValidCertificate(signingCredentialVault.getSystemCredentialPair().getCertificate())) {
                throw new IllegalStateException("Federation mismatch. The provided OIO-IDWS signing certificate is not part of the OCES Test Federation");
            }
        } else if (NspFederation.getFederation().equals(SecurityContext.Ticket.Federation.Production)) {
            if (!sosiFederation.isValidCertificate(signingCredentialVault.getSystemCredentialPair().getCertificate())) {
                throw new IllegalStateException("Federation mismatch. The provided OIO-IDWS signing certificate is not part of the OCES Federation");
            }
        }
    }

    /**
     * Shared between handleRequest, which fills it, and the response path, which reads the action
     * and message ID back from it.
     */
    private final NspSecurityContext securityContext;

    public OioIdwsProtocolHandler(final NspSecurityContext securityContext) {
        this.securityContext = securityContext;
    }

    /**
     * Handle OIO-IDWS request.
     *
     * @param inputStream Input stream with the request.
     * @throws SAXException                 Thrown by the XML parser.
     * @throws IOException                  Thrown by the XML parser.
     * @throws ParserConfigurationException Thrown by the XML parser.
     */
    public void handleRequest(final InputStream inputStream) throws SAXException, IOException, ParserConfigurationException {
        // Malformed XML surfaces here as SAXException, before any OIO-IDWS validation takes place.
        final Document document = DOCUMENT_BUILDER_FACTORY.newDocumentBuilder().parse(inputStream);

        // createRequest both builds and validates the request, so a ModelException skips every
        // securityContext update below.
        try {
            // Create and validate the OIO-IDWS request
            final LibertyRequest request = oioIdwsFactories.get(NspFederation.getFederation()).createRequest(document);

            final CitizenIdentityToken identityToken = request.getIdentityToken();

            // Set the citizen identity token in the security context
            securityContext.setCitizenIdentityToken(identityToken);
            securityContext.setTicketCreationDate(request.getCreatedTimestamp());
            // The action and message ID stored here are what handleResponse later sends back as
            // the Action and RelatesTo headers.
            securityContext.setAction(request.getAction());
            securityContext.setMessageID(request.getMessageID());
        } catch (ModelException me) {
            // Recognized SEAL timestamp failures are swallowed once handleModelException has
            // recorded the validity date and marked the context failed; any other ModelException
            // propagates to the caller.
            if (!handleModelException(me)) {
                throw me;
            }
        }
    }

    public void handleMultipartRequest(final MultipartRelatedBuffer multipartRelatedBuffer) throws SAXException, IOException, ParserConfigurationException, TransformerException {
        // MTOM requests are merged into one XML stream and then take the same path as plain
        // requests.
        handleRequest(MultipartRelatedDocument.combine(multipartRelatedBuffer));
    }

    public void handleResponse(final InputStream inputStream, final NspServletOutputStream nspServletOutputStream) throws SAXException, IOException, ParserConfigurationException, TransformerException {
        // The buffer is closed here only on failure; on success it is handed to the output stream
        // through replaceResponse.
        final ReadWriteBuffer buffer = new ReadWriteBuffer();

        try {
            handleResponse(inputStream, buffer);
            nspServletOutputStream.replaceResponse(buffer);
        } catch (final Exception e) {
            buffer.close();
            throw e;
        }
    }

    /**
     * Same flow as the stream variant, for responses written through a Writer.
     */
    public void handleResponse(final InputStream inputStream, final NspWriter nspWriter) throws SAXException, IOException, ParserConfigurationException, TransformerException {
        final ReadWriteBuffer buffer = new ReadWriteBuffer();

        try {
            handleResponse(inputStream, buffer);
            nspWriter.replaceResponse(buffer);
        } catch (final Exception e) {
            buffer.close();
            throw e;
        }
    }

    public void handleMultipartResponse(final HttpServerExchange exchange, final MultipartRelatedBuffer multipartRelatedBuffer, final NspServletOutputStream nspServletOutputStream) throws SAXException, IOException, ParserConfigurationException, TransformerException {
        // Matching request URIs keep the response multipart: headers naming the start part's
        // content ID, the signed XML as that part, then CRLF and the closing boundary. Other URIs
        // get the signed XML spliced back into the original multipart structure by restore.
        if (SKIP_RESTORE_MTOM_RESPONSE.matches(exchange.getRequestURI())) {
            // Enhance the message, but keep it MTOM encoded
            final ReadWriteBuffer buffer = new ReadWriteBuffer();
            try {
                multipartRelatedBuffer.writeMultipartHeaders(buffer, multipartRelatedBuffer.getStart().getContentId());
                final InputStream combinedInputStream = MultipartRelatedDocument.combine(multipartRelatedBuffer);
                handleResponse(combinedInputStream, buffer);
                // The CRLF ends the part body before the end boundary is written.
                buffer.write('\r');
                buffer.write('\n');
                multipartRelatedBuffer.writeMultipartEndBoundary(buffer);
                nspServletOutputStream.replaceResponse(buffer);
            } catch (final Exception e) {
                buffer.close();
                throw e;
            }
        } else {
            // Try-with-resources closes the intermediate buffer after restore has copied from it;
            // only the final buffer is handed on to the output.
            try (final ReadWriteBuffer combinedAndEnhancedBuffer = new ReadWriteBuffer()) {
                final ReadWriteBuffer buffer = new ReadWriteBuffer();

                try {
                    final InputStream combinedInputStream = MultipartRelatedDocument.combine(multipartRelatedBuffer);
                    handleResponse(combinedInputStream, combinedAndEnhancedBuffer);
                    MultipartRelatedDocument.restore(multipartRelatedBuffer, combinedAndEnhancedBuffer, buffer);
                    nspServletOutputStream.replaceResponse(buffer);
                } catch (final Exception e) {
                    buffer.close();
                    throw e;
                }
            }
        }
    }

    /**
     * Writer counterpart of the method above; both branches must stay in step with the stream
     * version.
     */
    public void handleMultipartResponse(final HttpServerExchange exchange, final MultipartRelatedBuffer multipartRelatedBuffer, final NspWriter nspWriter) throws SAXException, IOException, ParserConfigurationException, TransformerException {
        if (SKIP_RESTORE_MTOM_RESPONSE.matches(exchange.getRequestURI())) {
            // Enhance the message, but keep it MTOM encoded
            final ReadWriteBuffer buffer = new ReadWriteBuffer();
            try {
                multipartRelatedBuffer.writeMultipartHeaders(buffer, multipartRelatedBuffer.getStart().getContentId());
                final InputStream combinedInputStream = MultipartRelatedDocument.combine(multipartRelatedBuffer);
                handleResponse(combinedInputStream, buffer);
                buffer.write('\r');
                buffer.write('\n');
                multipartRelatedBuffer.writeMultipartEndBoundary(buffer);
                nspWriter.replaceResponse(buffer);
            } catch (final Exception e) {
                buffer.close();
                throw e;
            }
        } else {
            try (final ReadWriteBuffer combinedAndEnhancedBuffer = new ReadWriteBuffer()) {
                final ReadWriteBuffer buffer = new ReadWriteBuffer();

                try {
                    final InputStream combinedInputStream = MultipartRelatedDocument.combine(multipartRelatedBuffer);
                    handleResponse(combinedInputStream, combinedAndEnhancedBuffer);
                    MultipartRelatedDocument.restore(multipartRelatedBuffer, combinedAndEnhancedBuffer, buffer);
                    nspWriter.replaceResponse(buffer);
                } catch (final Exception e) {
                    buffer.close();
                    throw e;
                }
            }
        }
    }

    /**
     * Create and populate OIO-IDWS response, and write it to Buffer
     *
     * @param inputStream  Input stream with response payload.
     * @param outputBuffer Buffer that will receive the response.
     * @throws SAXException                      Thrown by the XML parser.
     * @throws IOException                       Thrown by the XML parser.
     * @throws ParserConfigurationException      Thrown by the XML parser.
     * @throws TransformerConfigurationException Thrown by the XML transformer.
     * @throws TransformerException              Thrown by the XML transformer.
     */
    private void handleResponse(final InputStream inputStream, final ReadWriteBuffer outputBuffer) throws SAXException, IOException, ParserConfigurationException, TransformerConfigurationException, TransformerException {
        // The response is parsed into a DOM that the enhancer modifies in place and that is then
        // serialized, so the transformer writes exactly the document that was signed.
        final Document document = DOCUMENT_BUILDER_FACTORY.newDocumentBuilder().parse(inputStream);

        // Create the OIO-IDWS response enhancer
        final LibertyResponseDOMEnhancer enhancer = OIOIDWSFactory.createResponseDomEnhancer(signingCredentialVault, document, true);

        // Set WS Addressing Action - usually the same as the caller supplied - also use a new WS Addressing Message ID and WS Addressing Relates To
        String action = securityContext.getAction();
        // A null, empty or whitespace-only action such as "  " falls back to a fixed placeholder,
        // so the Action header is never blank.
        if (action == null || action.trim().isEmpty()) {
            action = "WSAddressingActionNotSupplied";
        }
        enhancer.setWSAddressingAction(action);

        // Each response gets a fresh random message ID and never reuses the request's.
        enhancer.setWSAddressingMessageID(UUID.randomUUID().toString());

        String messageID = securityContext.getMessageID();
        // RelatesTo carries the request's message ID, with the same blank-value fallback as the
        // action.
        if (messageID == null || messageID.trim().isEmpty()) {
            messageID = "WSAddressingMessageIdNotSupplied";
        }
        enhancer.setWSAddressingRelatesTo(messageID);

        // Enhance and sign the response message - this will also generate the WS Addressing headers set above
        enhancer.enhanceAndSign();

        // Serialize the enhanced and signed DOM Document to the buffer
        final Transformer transformer = TRANSFORMER_FACTORY.newTransformer();
        // The wrapper forwards bytes into outputBuffer without closing it, so callers can keep
        // writing afterwards, as the multipart path does with its CRLF and end boundary.
        transformer.transform(new DOMSource(document), new StreamResult(new OutputStreamWrapper(outputBuffer)));
    }

    /**
     * Matches the exception against the known SEAL failures using its message and the class and
     * method of its top stack frame. Returns true only if a matcher both recognized it and updated
     * the security context. An exception with an empty stack trace is never handled.
     */
    private boolean handleModelException(final ModelException modelException) {
        final StackTraceElement[] stackTrace = modelException.getStackTrace();

        if (stackTrace != null && stackTrace.length > 0) {
            final String message = modelException.getMessage();
            final String className = stackTrace[0].getClassName();
            final String methodName = stackTrace[0].getMethodName();

            // stream() creates new matcher instances on every call, so the date one parses in
            // matches stays with this call and is read back by updateSecurityContext on that same
            // instance.
            final Optional<SealModelExceptions> matchedException = SealModelExceptions.stream()
                    .filter(e -> e.matches(message, className, methodName))
                    .findFirst();

            return matchedException
                    .map(e -> e.updateSecurityContext(securityContext)).orElse(false);
        } else {
            return false;
        }
    }

    /**
     * Adapts ReadWriteBuffer to the OutputStream that StreamResult needs. Only single-byte write
     * is overridden, so array writes go one byte at a time through OutputStream's default loop,
     * and flush and close do nothing.
     */
    private static class OutputStreamWrapper extends OutputStream {

        private final ReadWriteBuffer buffer;

        public OutputStreamWrapper(final ReadWriteBuffer buffer) {
            this.buffer = buffer;
        }

        @Override
        public void write(final int b) throws IOException {
            buffer.write(b);
        }
    }

    /**
     * Loads the keystore from the classpath and answers getSystemCredentialPair with the pair
     * under the configured alias, so every caller asking for the system pair gets that alias,
     * including the federation check in the static block.
     */
    private static class OioIdwsSigningClasspathCredentialVault extends ClasspathCredentialVault {

        private final String alias;

        public OioIdwsSigningClasspathCredentialVault(final Properties properties, final String filename, final String keyStorePassword, final String alias) throws CredentialVaultException {
            super(properties, filename, keyStorePassword);

            this.alias = alias;
        }

        @Override
        public CredentialPair getSystemCredentialPair() throws CredentialVaultException {
            return super.getCredentialPairByAlias(alias);
        }
    }

    /**
     * File-system counterpart of the classpath vault above, with the same alias override.
     */
    private static class OioIdwsSigningFileBasedCredentialVault extends FileBasedCredentialVault {

        private final String alias;

        public OioIdwsSigningFileBasedCredentialVault(final Properties properties, final File keyStoreFile, final String keyStorePassword, final String alias) throws CredentialVaultException {
            super(properties, keyStoreFile, keyStorePassword);

            this.alias = alias;
        }

        @Override
        public CredentialPair getSystemCredentialPair() throws CredentialVaultException {
            return super.getCredentialPairByAlias(alias);
        }
    }
}
