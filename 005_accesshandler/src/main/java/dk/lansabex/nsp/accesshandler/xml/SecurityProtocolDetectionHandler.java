/*
 * Detects the security protocol of a request from version attributes in the SAML assertion and
 * records it in the security context attached to the exchange. It tracks an Attribute whose Name
 * is the DGWS or IDWS version attribute, buffers the text of its AttributeValue children, and
 * compares the whole text when each value ends. DGWS values 1.0 or 1.0.1 set DGWS and the IDWS
 * value sets OIO_IDWS; any other value leaves the protocol unchanged.
 */
package dk.lansabex.nsp.accesshandler.xml;

import dk.lansabex.nsp.accesshandler.HttpServerExchangeAttachments;
import dk.lansabex.nsp.accesshandler.security.NspSecurityContext;
import dk.lansabex.nsp.accesshandler.security.SecurityProtocol;

import io.undertow.server.HttpServerExchange;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

public class SecurityProtocolDetectionHandler extends NspServletRequestHandler {

	private static final QName ATTRIBUTE = new QName("urn:oasis:names:tc:SAML:2.0:assertion", "Attribute");
	private static final QName ATTRIBUTE_VALUE = new QName("urn:oasis:names:tc:SAML:2.0:assertion", "AttributeValue");
	private static final String DGWS_VERSION_ATTRIBUTE = "sosi:IDCardVersion";
	private static final String DGWS_VERSION_10_ATTRIBUTE_VALUE = "1.0";
	private static final String DGWS_VERSION_101_ATTRIBUTE_VALUE = "1.0.1";
	private static final String IDWS_VERSION_ATTRIBUTE = "dk:gov:saml:attribute:SpecVer";
	private static final String IDWS_VERSION_ATTRIBUTE_VALUE = "DK-SAML-2.0";

	private final NspSecurityContext securityContext;
	
	private String attributeName = null;
	private StringBuilder attributeValue = null;
	
	public SecurityProtocolDetectionHandler(HttpServerExchange exchange) {
		// Read from the exchange once; the security context must be attached under SECURITY_ENTRY
		// before this handler is built, since visit dereferences it directly.
		securityContext = exchange.getAttachment(HttpServerExchangeAttachments.SECURITY_ENTRY);
	}

	@Override
	public void visit(int event, XMLStreamReader reader, XMLContext context) {
		switch (event){
		case XMLStreamReader.START_ELEMENT:
			if(context.current().equals(ATTRIBUTE)) {
				String attributeName = reader.getAttributeValue(null, "Name");
				if(DGWS_VERSION_ATTRIBUTE.equals(attributeName) || IDWS_VERSION_ATTRIBUTE.equals(attributeName)) {
					this.attributeName = attributeName;
				}
			}
			
			if(attributeName != null && context.current().equals(ATTRIBUTE_VALUE)) {
				attributeValue = new StringBuilder();
			}
			break;

		case XMLStreamReader.CHARACTERS:
		case XMLStreamReader.SPACE:
		case XMLStreamReader.ENTITY_REFERENCE:
		case XMLStreamReader.CDATA:
			if(attributeValue != null) {
				attributeValue.append(reader.getText());
			}
			break;

		case XMLStreamReader.END_ELEMENT:
			if(context.current().equals(ATTRIBUTE)) {
				this.attributeName = null;
			}
			if(attributeValue != null && context.current().equals(ATTRIBUTE_VALUE)) {
				// The comparison is exact on the concatenated text, so surrounding whitespace such
				// as ' 1.0 ' matches neither DGWS value.
				if(DGWS_VERSION_ATTRIBUTE.equals(attributeName) && DGWS_VERSION_10_ATTRIBUTE_VALUE.equals(attributeValue.toString())) {
					securityContext.setSecurityProtocol(SecurityProtocol.DGWS);
				}
				else if(DGWS_VERSION_ATTRIBUTE.equals(attributeName) && DGWS_VERSION_101_ATTRIBUTE_VALUE.equals(attributeValue.toString())) {
					securityContext.setSecurityProtocol(SecurityProtocol.DGWS);
				}
				else if(IDWS_VERSION_ATTRIBUTE.equals(attributeName) && IDWS_VERSION_ATTRIBUTE_VALUE.equals(attributeValue.toString())) {
					securityContext.setSecurityProtocol(SecurityProtocol.OIO_IDWS);
				}
				// Cleared for every value, matched or not, so later text is not appended to it.
				attributeValue = null;
			}
			break;
		}
	}
}
