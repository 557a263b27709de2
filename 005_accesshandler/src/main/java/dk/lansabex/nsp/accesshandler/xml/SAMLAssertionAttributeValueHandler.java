/*
 * Copies configured SAML assertion attribute values into the access log entry. On an Attribute
 * start its Name is kept only if the shared configuration maps it. While a name is kept, each
 * AttributeValue's text is gathered across text events and logged under the mapped name when that
 * value ends. The kept name is cleared when the Attribute ends, so an Attribute with several
 * values logs each value separately.
 */
package dk.lansabex.nsp.accesshandler.xml;

import dk.lansabex.nsp.accesshandler.config.Mapping;
import dk.lansabex.nsp.accesshandler.config.SAMLAssertionAttributeValueConfiguration;

import io.undertow.server.HttpServerExchange;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

public class SAMLAssertionAttributeValueHandler extends NspAccessLogContributorHandler {

	private static final QName ATTRIBUTE = new QName("urn:oasis:names:tc:SAML:2.0:assertion", "Attribute");
	private static final QName ATTRIBUTE_VALUE = new QName("urn:oasis:names:tc:SAML:2.0:assertion", "AttributeValue");
	private static final SAMLAssertionAttributeValueConfiguration CONFIG = new SAMLAssertionAttributeValueConfiguration();

	private String attributeName = null;
	private StringBuilder attributeValue = null;
	
	public SAMLAssertionAttributeValueHandler(HttpServerExchange exchange) {
		super(exchange);
	}

	@Override
	public void visit(int event, XMLStreamReader reader, XMLContext context) {
		switch (event){
		case XMLStreamReader.START_ELEMENT:
			if(context.current().equals(ATTRIBUTE)) {
				String attributeName = reader.getAttributeValue(null, "Name");
				if(CONFIG.getMappings().containsKey(attributeName)) {
					this.attributeName = attributeName;
				}
			}
			
			// This reads the field set by an earlier Attribute start, because the local above is
			// scoped to its if block.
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
				// Example: Name 'x' mapped to 'y' with value text 'a' calls
				// addIdCardAttribute('y', 'a').
				getLogEntry().addIdCardAttribute(((Mapping) CONFIG.getMappings().get(attributeName)).getMappedTo(), attributeValue.toString());
				attributeValue = null;
			}
			break;
		}
	}
	
}
