/*
 * Reads an MTOM multipart/related request body as a stream of MIME tokens and tracks the
 * Content-Id of the part being read. The root application/xop+xml part, whose Content-Id equals
 * the start parameter of the Content-Type, goes to a caller-supplied HandlerCallback. Every
 * application/octet-stream part that has a Content-Id is decoded as an X.509 certificate. The
 * constructor attaches the two result maps to the exchange, so whatever parse later records is
 * visible through the exchange attachments. MIME errors leave parse as IOException.
 */
package dk.lansabex.nsp.accesshandler.mtom;

import dk.lansabex.nsp.accesshandler.HttpServerExchangeAttachments;
import dk.lansabex.nsp.accesshandler.NspServletRequest;
import dk.lansabex.nsp.accesshandler.xml.NspServletRequestHandler;

import io.undertow.server.HttpServerExchange;
import io.undertow.util.HeaderMap;
import io.undertow.util.HeaderValues;
import io.undertow.util.HttpString;

import java.io.IOException;
import java.io.InputStream;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.xml.stream.XMLStreamException;

import org.apache.james.mime4j.MimeException;
import org.apache.james.mime4j.MimeIOException;
import org.apache.james.mime4j.stream.BodyDescriptor;
import org.apache.james.mime4j.stream.EntityState;
import org.apache.james.mime4j.stream.Field;
import org.apache.james.mime4j.stream.MimeTokenStream;
import org.apache.james.mime4j.stream.NameValuePair;
import org.apache.james.mime4j.stream.RawBody;
import org.apache.james.mime4j.stream.RawField;
import org.apache.james.mime4j.stream.RawFieldParser;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class MultipartRelatedParser {
    //Strings
    private static final HttpString CONTENT_TYPE = HttpString.tryFromString("Content-Type");

    //Output
    private final Map<String, X509Certificate> certificates = new HashMap<>();
    /**
     * Holds one entry per octet-stream part that failed to decode, keyed by its Content-Id. A
     * single Content-Id can appear here and in certificates if two parts share it and only one
     * decodes.
     */
    private final Map<String, Exception> certificateParseExceptions = new HashMap<>();

    /**
     * Receives the root XML part while the parser is positioned on it. It runs synchronously
     * inside the parse loop.
     */
    public interface HandlerCallback{
        void handleRequestXML(InputStream xmlRequestInputStream, NspServletRequestHandler visitors) throws XMLStreamException, IOException;
    }

    /**
     * The maps are attached while still empty and are filled in place by parse. Readers of the
     * attachments therefore only see results after parse has passed the relevant parts.
     */
    public MultipartRelatedParser(HttpServerExchange exchange) {
        exchange.putAttachment(HttpServerExchangeAttachments.CERTIFICATES_IN_MULTIPART, certificates);
        exchange.putAttachment(HttpServerExchangeAttachments.CERTIFICATE_PARSE_EXCEPTIONS_IN_MULTIPART, certificateParseExceptions);
    }

    /**
     * Returns the value of the Content-Type header if its value starts with "multipart/related"
     */
    public static Optional<String> getMultipartContentType(final HeaderMap headerMap){
        final HeaderValues headerValue = headerMap.get(CONTENT_TYPE);
        // Only a single Content-Type header value is accepted; a missing header or repeated
        // headers give empty. The prefix check is case-sensitive, so "Multipart/Related" is not
        // matched.
        if( (headerValue != null) && (headerValue.size() == 1)){
            final String contentType =  headerValue.get(0);
            if(contentType != null && contentType.startsWith("multipart/related")){
                return Optional.of(contentType);
            }
        }
        return Optional.empty();
    }

    public void parse(NspServletRequest nspServletRequest, NspServletRequestHandler visitors, String contentType, HandlerCallback nspServletHandler) throws IOException, XMLStreamException {
        InputStream multipartInputStream = nspServletRequest.getNspServletInputStream().makeInputStream();
        MimeTokenStream mimeTokenStream = new MimeTokenStream();
        // The HTTP body has no MIME headers of its own, so the given Content-Type supplies the
        // top-level type and boundary.
        mimeTokenStream.parseHeadless(multipartInputStream, contentType);

        // This is null when the Content-Type has no start parameter, and then no part is ever
        // passed to the callback.
        String startContentId = this.getStartContentId(contentType);

        try {
            String currentContentId = null;
            EntityState state = mimeTokenStream.getState();
            while (state != EntityState.T_END_OF_STREAM) {
                switch (state) {
                case T_START_BODYPART:
                    // The id is reset at both part boundaries so that a part without a Content-Id
                    // header never inherits the previous part's id.
                    currentContentId = null;
                    break;
                case T_END_BODYPART:
                    currentContentId = null;
                    break;
                case T_FIELD:
                    Field field = mimeTokenStream.getField();
                    if(field.getName().equalsIgnoreCase("Content-Id")){
                        // Header fields arrive as T_FIELD events before the T_BODY event of the
                        // same part, so the id is already known when the body is reached.
                        currentContentId = field.getBody().trim();
                    }
                    break;
                case T_BODY:
                    BodyDescriptor bodyDescriptor = mimeTokenStream.getBodyDescriptor();
                    String mediaType = bodyDescriptor.getMediaType();
                    String subType = bodyDescriptor.getSubType();
                    if (mediaType != null && mediaType.equals("application") &&
                        subType != null && subType.equals("octet-stream") &&
                        currentContentId != null) {

                        InputStream certificateInputStream = mimeTokenStream.getInputStream();
                        this.parseCertificate(currentContentId, certificateInputStream);
                    }
                    // Ids are compared exactly after trimming, so any angle brackets must match in
                    // both the start parameter and the Content-Id header.
                    if (mediaType != null && mediaType.equals("application") &&
                        subType != null && subType.equals("xop+xml") &&
                        currentContentId != null &&
                        (startContentId != null && startContentId.trim().equals(currentContentId.trim())) ) {

                        InputStream xmlInputStream = mimeTokenStream.getInputStream();
                        // Parts are handled in document order, so certificates from parts placed
                        // after the root part are not yet in the maps while the callback runs.
                        nspServletHandler.handleRequestXML(xmlInputStream, visitors);
                    }
                    break;
                default:
                    break;
                }
                state = mimeTokenStream.next();
            }
        } catch (MimeIOException e) {
            throw new IOException("Could not read MTOM message", e);
        } catch (MimeException e) {
            throw new IOException("Could not read MTOM message", e);
        } catch (XMLStreamException e) {
            // An XMLStreamException from the callback propagates unchanged.
            throw e;
        }
    }

    /**
     * Never throws: every outcome is recorded under the Content-Id in exactly one of the two maps.
     * A non-X.509 certificate fails the cast and is stored as that exception, and a repeated
     * Content-Id overwrites the earlier entry in the same map.
     */
    public void parseCertificate(String currentContentId, InputStream certificateInputStream){
        try {
            X509Certificate certificate = (X509Certificate)this.getCertificateFactory().generateCertificate(certificateInputStream);
            if (certificate != null) {
                certificates.put(currentContentId, certificate);
            } else {
                certificateParseExceptions.put(currentContentId, new NullPointerException("Certificate Factory returned null"));
            }
        } catch (Exception certificateException) {
            certificateParseExceptions.put(currentContentId, certificateException);
        }
    }

    private String getStartContentId(String contentType){
        final RawField rawField = new RawField("Content-Type", contentType);
        // The mime4j parser splits the header value into its type and parameter list.
        final RawBody body = RawFieldParser.DEFAULT.parseRawBody(rawField);
        final Map<String, String> params = new HashMap<>();
        for (NameValuePair nmp : body.getParams()) {
            // Parameter names are lowercased so that "Start" and "START" are also found. If a name
            // repeats, the last value wins.
            final String name = nmp.getName().toLowerCase(Locale.US);
            params.put(name, nmp.getValue());
        }
        final String startContentId = params.get("start");

        if(startContentId != null){
            return startContentId.trim();
        } else {
            return null;
        }
    }

    /**
     * Runs on every certificate. Once the BC provider is registered for the whole JVM, later calls
     * only look it up. If it still cannot be found, the default X.509 factory is used.
     */
    private CertificateFactory getCertificateFactory() throws CertificateException{
        CertificateFactory certificatefactory;
        // Registers BouncyCastle as the lowest prioritized provider if it is not installed
        Provider provider = Security.getProvider("BC");
        if (provider == null){
            Security.addProvider(new BouncyCastleProvider());
        }
        provider = Security.getProvider("BC");
        if (provider != null) {
            certificatefactory = CertificateFactory.getInstance("X.509", provider);
        }
        else {
            certificatefactory = CertificateFactory.getInstance("X.509");
        }
        return certificatefactory;
    }
}
