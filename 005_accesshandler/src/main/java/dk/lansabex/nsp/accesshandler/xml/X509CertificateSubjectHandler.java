/*
 * Logs the subject of the certificate held in the assertion's SubjectConfirmation KeyInfo of SOAP
 * 1.1 or 1.2 requests. Text of an X509Certificate element is buffered only when the full element
 * path equals one of the two prebuilt ten-level contexts. At the next element end the text is
 * Base64-decoded and parsed as X.509, and its subject name is added to the access log entry as an
 * ID card attribute named X509Subject. Unlike X509CertificateHandler, failures are only logged and
 * nothing is attached to the exchange.
 */
package dk.lansabex.nsp.accesshandler.xml;

import dk.lansabex.nsp.accesshandler.config.SAMLAssertionAttributeValueConfiguration;

import io.undertow.server.HttpServerExchange;

import java.io.ByteArrayInputStream;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

public class X509CertificateSubjectHandler extends NspAccessLogContributorHandler {

	private static final Logger LOG = Logger.getLogger(X509CertificateSubjectHandler.class.getName());
	
	private static final QName CERTIFICATE = new QName("http://www.w3.org/2000/09/xmldsig#", "X509Certificate");

	// 	/Envelope/Header/Security/Assertion/Subject/SubjectConfirmation/SubjectConfirmationData/KeyInfo/X509Data/X509Certificate
	private static final XMLContext SOAP11_CERTIFICATE_CONTEXT;
	static { 
		// Ten levels, root first; the certificate must sit under Subject, SubjectConfirmation and
		// SubjectConfirmationData, so signature certificates elsewhere in the assertion never
		// match.
		XMLContext soap11x509CertificateSubjectPath = new XMLContext();
		soap11x509CertificateSubjectPath.push(new QName("http://schemas.xmlsoap.org/soap/envelope/", "Envelope"));
		soap11x509CertificateSubjectPath.push(new QName("http://schemas.xmlsoap.org/soap/envelope/", "Header"));
		soap11x509CertificateSubjectPath.push(new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security"));
		soap11x509CertificateSubjectPath.push(new QName("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion"));
		soap11x509CertificateSubjectPath.push(new QName("urn:oasis:names:tc:SAML:2.0:assertion", "Subject"));
		soap11x509CertificateSubjectPath.push(new QName("urn:oasis:names:tc:SAML:2.0:assertion", "SubjectConfirmation"));
		soap11x509CertificateSubjectPath.push(new QName("urn:oasis:names:tc:SAML:2.0:assertion", "SubjectConfirmationData"));
		soap11x509CertificateSubjectPath.push(new QName("http://www.w3.org/2000/09/xmldsig#", "KeyInfo"));
		soap11x509CertificateSubjectPath.push(new QName("http://www.w3.org/2000/09/xmldsig#", "X509Data"));
		soap11x509CertificateSubjectPath.push(new QName("http://www.w3.org/2000/09/xmldsig#", "X509Certificate"));
		SOAP11_CERTIFICATE_CONTEXT = soap11x509CertificateSubjectPath;
	}
		
	//  /soap:Envelope/soap:Header/o:Security/saml:Assertion/saml:Subject/saml:SubjectConfirmation/saml:SubjectConfirmationData/dsig:KeyInfo/dsig:X509Data/dsig:X509Certificate
	private static final XMLContext SOAP12_CERTIFICATE_CONTEXT;
	static { 
		// Same path under the SOAP 1.2 envelope namespace.
		XMLContext soap12x509CertificateSubjectPath = new XMLContext();
		soap12x509CertificateSubjectPath.push(new QName("http://www.w3.org/2003/05/soap-envelope", "Envelope"));
		soap12x509CertificateSubjectPath.push(new QName("http://www.w3.org/2003/05/soap-envelope", "Header"));
		soap12x509CertificateSubjectPath.push(new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security"));
		soap12x509CertificateSubjectPath.push(new QName("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion"));
		soap12x509CertificateSubjectPath.push(new QName("urn:oasis:names:tc:SAML:2.0:assertion", "Subject"));
		soap12x509CertificateSubjectPath.push(new QName("urn:oasis:names:tc:SAML:2.0:assertion", "SubjectConfirmation"));
		soap12x509CertificateSubjectPath.push(new QName("urn:oasis:names:tc:SAML:2.0:assertion", "SubjectConfirmationData"));
		soap12x509CertificateSubjectPath.push(new QName("http://www.w3.org/2000/09/xmldsig#", "KeyInfo"));
		soap12x509CertificateSubjectPath.push(new QName("http://www.w3.org/2000/09/xmldsig#", "X509Data"));
		soap12x509CertificateSubjectPath.push(new QName("http://www.w3.org/2000/09/xmldsig#", "X509Certificate"));
		SOAP12_CERTIFICATE_CONTEXT = soap12x509CertificateSubjectPath;
	}
	
	/**
	 * Non-null only between a matched certificate start and the next element end; it is the sole
	 * switch for text buffering.
	 */
	private StringBuilder base64EncodedCertificateText;
	
	private static final SAMLAssertionAttributeValueConfiguration CONFIG = new SAMLAssertionAttributeValueConfiguration();

	public X509CertificateSubjectHandler(HttpServerExchange exchange) {
		super(exchange);
	}

	@Override
	public void visit(int event, XMLStreamReader reader, XMLContext context) {
		switch (event) {
		case XMLStreamReader.START_ELEMENT:
			if (context.current().equals(CERTIFICATE)) {
				// Matching the whole path, not just the name, keeps certificates from the
				// signature's KeyInfo out of the log.
				if (context.equals(SOAP11_CERTIFICATE_CONTEXT) || context.equals(SOAP12_CERTIFICATE_CONTEXT)) {
					base64EncodedCertificateText = new StringBuilder();
				}
			}
			break;

		case XMLStreamReader.CHARACTERS:
		case XMLStreamReader.SPACE:
		case XMLStreamReader.ENTITY_REFERENCE:
		case XMLStreamReader.CDATA:
			// Text can arrive in several events, so it is concatenated before decoding.
			if (base64EncodedCertificateText != null) {
				base64EncodedCertificateText.append(reader.getText());
			}
			break;

		case XMLStreamReader.END_ELEMENT:
			// Any element end closes the buffer, whether or not it is the certificate's own.
			if (base64EncodedCertificateText != null) {
				// A zero-length buffer skips decoding and logs nothing.
				if (base64EncodedCertificateText.length() > 0) {
					try {
						ByteArrayInputStream certificateStream = new ByteArrayInputStream(Base64.decode(base64EncodedCertificateText.toString()));
						X509Certificate certificate = (X509Certificate) getCertificateFactory().generateCertificate(certificateStream);
						// Called once per matched certificate element, always under the fixed key
						// X509Subject rather than a configured mapping.
						getLogEntry().addIdCardAttribute("X509Subject",certificate.getSubjectDN().toString());
					}
					catch (Exception e) {
						// The failure is logged together with the raw buffered text, and the
						// request carries on without a subject entry.
						LOG.log(Level.WARNING, "An error occurred when parsing the subject certificate \n Base64 Encoded Certificate:"+base64EncodedCertificateText,e);
					}
				}
				// Reset even after a failure so later text is not appended to a bad buffer.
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
			// Registers the provider for the whole JVM at the lowest priority, so every later
			// lookup in the process can use it.
			Security.addProvider(new BouncyCastleProvider());
		}
		
		// Lookup Bouncy Castle
		provider = Security.getProvider("BC");
		
		// Create Certificate Factory
		CertificateFactory certificatefactory;
		
		// Re-read after registration; if still absent, the default X.509 provider is tried
		// instead.
		if (provider != null) {
			// Provider found
			certificatefactory = CertificateFactory.getInstance("X.509", provider);
		}
		else {
			LOG.warning("No Bouncy Castle Security Provider found - Trying default Java Security Provider");
			// Try built-in provider
			certificatefactory = CertificateFactory.getInstance("X.509");
		}
		
		// A CertificateException from getInstance reaches the catch in visit and is logged like a
		// parse failure.
		return certificatefactory;
	}

}
