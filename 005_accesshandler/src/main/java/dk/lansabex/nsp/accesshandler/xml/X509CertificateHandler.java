/*
 * Collects the X.509 certificates carried in the assertion signature's KeyInfo of SOAP 1.1 or 1.2
 * requests. The constructor attaches three lists to the exchange at once, so later code reads them
 * by reference and sees every addition made while events are visited. Text is buffered from the
 * start of an X509Certificate element whose full path matches one of the two prebuilt contexts. At
 * the next element end the buffer is Base64-decoded and parsed, and the certificate or the
 * exception is appended to its list. xop:Include children inside a buffered element become MIME
 * content-ID references instead.
 */
package dk.lansabex.nsp.accesshandler.xml;

import dk.lansabex.nsp.accesshandler.HttpServerExchangeAttachments;

import io.undertow.server.HttpServerExchange;

import java.io.ByteArrayInputStream;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

/**
 * A X509CertificateHandler this class parses an incoming SOAP Security Header, waiting for X509 Certificates, which will be parsed, and put into the {@link HttpServerExchange} context under a known key.
 * <p>
 * At the beginning an empty list is added to the context, 
 * and when new certificates are parsed, they will be appended to the list. 
 * 
 * @see X509Certificate
 * 
 */
public class X509CertificateHandler extends NspServletRequestHandler {

	private static final Logger LOG = Logger.getLogger(X509CertificateHandler.class.getName());

	private static final QName CERTIFICATE = new QName("http://www.w3.org/2000/09/xmldsig#", "X509Certificate");
	/**
	 * Only this XOP element is accepted as a child of a buffered certificate element.
	 */
	private static final QName INCLUDE = new QName("http://www.w3.org/2004/08/xop/include", "Include");

	// 	/Envelope/Header/Security/Assertion/Signature/KeyInfo/X509Data/X509Certificate
	private static final XMLContext SOAP11_CERTIFICATE_CONTEXT;
	static {
		// Each push appends one element level, root first, so the context ends with
		// X509Certificate and matches only that exact eight-level nesting.
		XMLContext soap11x509CertificatePath = new XMLContext();
		soap11x509CertificatePath.push(new QName("http://schemas.xmlsoap.org/soap/envelope/", "Envelope"));
		soap11x509CertificatePath.push(new QName("http://schemas.xmlsoap.org/soap/envelope/", "Header"));
		soap11x509CertificatePath.push(new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security"));
		soap11x509CertificatePath.push(new QName("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion"));
		soap11x509CertificatePath.push(new QName("http://www.w3.org/2000/09/xmldsig#", "Signature"));
		soap11x509CertificatePath.push(new QName("http://www.w3.org/2000/09/xmldsig#", "KeyInfo"));
		soap11x509CertificatePath.push(new QName("http://www.w3.org/2000/09/xmldsig#", "X509Data"));
		soap11x509CertificatePath.push(new QName("http://www.w3.org/2000/09/xmldsig#", "X509Certificate"));
		SOAP11_CERTIFICATE_CONTEXT = soap11x509CertificatePath;
	}
	
	//  /soap:Envelope/soap:Header/o:Security/saml:Assertion/dsig:Signature/dsig:KeyInfo/dsig:X509Data/dsig:X509Certificate
	private static final XMLContext SOAP12_CERTIFICATE_CONTEXT;
	static { 
		// Same eight levels as the SOAP 1.1 path; only the envelope namespace differs, so one
		// handler covers both SOAP versions.
		XMLContext soap12x509CertificatePath = new XMLContext();
		soap12x509CertificatePath.push(new QName("http://www.w3.org/2003/05/soap-envelope", "Envelope"));
		soap12x509CertificatePath.push(new QName("http://www.w3.org/2003/05/soap-envelope", "Header"));
		soap12x509CertificatePath.push(new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security"));
		soap12x509CertificatePath.push(new QName("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion"));
		soap12x509CertificatePath.push(new QName("http://www.w3.org/2000/09/xmldsig#", "Signature"));
		soap12x509CertificatePath.push(new QName("http://www.w3.org/2000/09/xmldsig#", "KeyInfo"));
		soap12x509CertificatePath.push(new QName("http://www.w3.org/2000/09/xmldsig#", "X509Data"));
		soap12x509CertificatePath.push(new QName("http://www.w3.org/2000/09/xmldsig#", "X509Certificate"));
		SOAP12_CERTIFICATE_CONTEXT = soap12x509CertificatePath;
	}
	
	/**
	 * Non-null only while inside a matched certificate element; it doubles as the flag that turns
	 * on text buffering and Include handling.
	 */
	private StringBuilder base64EncodedCertificateText;
	
	/**
	 * For each X509 Certificate successfully parsed, create a {@link X509Certificate} and store the result here.  
	 * Initially populated with an empty list into the {@link HttpServerExchange} context, and further updates are done directly on the same provided list.  
	 */
	private List<X509Certificate> certificatesInRequest = new LinkedList<>();
	
	/**
	 * For each X509 Certificate not parsed is the thrown exception stored in this list.
	 * By default an empty list will be created in the {@link HttpServerExchange} context, and will be extended with parse error. 
	 */
	private List<Exception> certificateParseExceptionsInRequest = new LinkedList<>();
	
	/**
	 * Extracts the certificate references from XOP Include elements found under /Envelope/Header/Security/Assertion/Signature/KeyInfo/X509Data/X509Certificate/xop:Include where 'cid:' is trimmed off and the cid is wrapped in angle brackets.
	 * By default an empty list will be created in the {@link HttpServerExchange} context, and will be extended with the found references.
	 */
	private List<String> certificateReferencesInRequest = new LinkedList<>();

	/**
	 * X509CertificateHandler will parse the values of the X509Certificate in 
	 * the DGWS security header of incoming service requests.
	 * <p>
	 * The parser will populate the provided {@link HttpServerExchange} context
	 * with a number of List implementations: 
	 * <ul>
	 * <li>certificatesInRequest: {@link HttpServerExchangeAttachments#CERTIFICATES_IN_REQUEST}
	 * <li>certificateParseExceptionsInRequest: {@link HttpServerExchangeAttachments#CERTIFICATE_PARSE_EXCEPTIONS_IN_REQUEST}
	 * <li>certificateReferencesInRequest: {@link HttpServerExchangeAttachments#CERTIFICATE_REFERENCES_IN_REQUEST}
	 * </ul>
	 * These List can then later be populated with all certificates in the request.
	 * 
	 * @param exchange HTTP Exchange
	 */
	public X509CertificateHandler(HttpServerExchange exchange) {
		// Attached before any event is visited, so the lists exist even when the request has no
		// certificate; an attachment already stored under the same key is replaced.
		exchange.putAttachment(HttpServerExchangeAttachments.CERTIFICATES_IN_REQUEST, certificatesInRequest);
		exchange.putAttachment(HttpServerExchangeAttachments.CERTIFICATE_PARSE_EXCEPTIONS_IN_REQUEST, certificateParseExceptionsInRequest);
		exchange.putAttachment(HttpServerExchangeAttachments.CERTIFICATE_REFERENCES_IN_REQUEST, certificateReferencesInRequest);
	}

	@Override
	public void visit(int event, XMLStreamReader reader, XMLContext context) {
		switch (event) {
		case XMLStreamReader.START_ELEMENT:
			// A certificate element at any other path leaves the buffer untouched, so its text is
			// ignored.
			if (context.current().equals(CERTIFICATE)) {
				if (context.equals(SOAP11_CERTIFICATE_CONTEXT) || context.equals(SOAP12_CERTIFICATE_CONTEXT)) {
					base64EncodedCertificateText = new StringBuilder();
				}
			}
			else if (base64EncodedCertificateText != null) {
				// Only XOP Include references are accepted inside the certificate element.
				if (context.current().equals(INCLUDE)) {
					// Found include make reference
					String href = reader.getAttributeValue(null, "href");
					LOG.fine("Found XOP Include with href: " + href);
					if (href != null) {
						if(href.startsWith("cid:")) {
							// Example: href 'cid:abc@x ' becomes '<abc@x>', the Content-ID header
							// form, by dropping the four-character prefix and trimming.
							certificateReferencesInRequest.add("<"+href.substring(4).trim()+">");
						}
						else {
							LOG.warning("xop:Inlcude found in message, but the 'href' attribute is invalid: " + href);
						}
					}
					else {
						LOG.warning("xop:Inlcude found in message, but no 'href' attribute was found on the element");
					}
				}
				else {
					// Any other child is only logged; its text still goes into the buffer, which
					// is then decoded when that child ends.
					LOG.warning("Only xop:Inlcude is allowed instead of inlined certificate, found " + reader.getName());
				}
			}
			break;

		case XMLStreamReader.CHARACTERS:
		case XMLStreamReader.SPACE:
		case XMLStreamReader.ENTITY_REFERENCE:
		case XMLStreamReader.CDATA:
			// Text may arrive in several events, for example split around an entity, so the pieces
			// are concatenated before decoding.
			if (base64EncodedCertificateText != null) {
				base64EncodedCertificateText.append(reader.getText());
			}
			break;

		case XMLStreamReader.END_ELEMENT:
			// Any element end while buffering closes the buffer, so for an xop:Include child it is
			// the Include's own end that triggers this.
			if (base64EncodedCertificateText != null) {
				// Only a zero-length buffer is skipped; whitespace-only text still goes through
				// decoding and parsing.
				if (base64EncodedCertificateText.length() > 0) {
					try {
						ByteArrayInputStream certificateStream = new ByteArrayInputStream(Base64.decode(base64EncodedCertificateText.toString()));
						// The factory is looked up again for every certificate; the cast relies on
						// the X.509 factory returning X509Certificate instances.
						X509Certificate certificate = (X509Certificate) getCertificateFactory().generateCertificate(certificateStream);
						certificatesInRequest.add(certificate);
					}
					catch (Exception e) {
						// Failures from decoding or parsing are recorded, not rethrown, so the
						// event walk goes on and later certificates are still read.
						certificateParseExceptionsInRequest.add(e);
					}
				}
				// Reset after every element end so text outside the certificate is never appended.
				base64EncodedCertificateText = null;
			}
			break;
		}
	}
	
	/**
	 * Lookup or create the CertificateFactory using the Java security extensions.
	 * 
	 * @return CertificateFactory
	 * @throws CertificateException is thrown on errors.
	 */
	private CertificateFactory getCertificateFactory() throws CertificateException {
		// Lookup Bouncy Castle
		Provider provider = Security.getProvider("BC");
		
		// Check Security Provider
		if (provider == null) {
			// Add Bouncy Castle security provider
			LOG.info("Adding Bouncycastle security provider at runtime.");
			// Registers the provider JVM-wide at the lowest priority, so it affects every later
			// lookup in the process, not just this handler.
			Security.addProvider(new BouncyCastleProvider());
		}
		
		// Lookup Bouncy Castle
		provider = Security.getProvider("BC");
		
		// Create Certificate Factory
		CertificateFactory certificatefactory;
		
		// Re-read after registration; if still absent, the JDK's default X.509 provider is used
		// instead of failing.
		if (provider != null) {
			// Provider found
			certificatefactory = CertificateFactory.getInstance("X.509", provider);
		}
		else {
			LOG.warning("No Bouncy Castle Security Provider found - Trying default Java Security Provider");
			// Try built-in provider
			certificatefactory = CertificateFactory.getInstance("X.509");
		}
		
		// Any CertificateException from getInstance propagates to visit, where it is stored like a
		// parse failure.
		return certificatefactory;
	}

}
