/*
 * Streams a classpath SOAP request through NspSoapRequestContentHandler with this class as the
 * visitor, collecting the text of SAML AttributeValue elements under selected Attribute names.
 * visit runs a small state machine: attributeName is set at the start of a selected Attribute and
 * cleared at its end, attributeValue exists only between an AttributeValue start and end inside
 * such an attribute, and text events are appended to it meanwhile. The test expects exactly two
 * values, in document order, and an empty BufferPool before and after parsing.
 */
package dk.lansabex.nsp.accesshandler;

import dk.lansabex.nsp.accesshandler.io.buffer.BufferPool;
import dk.lansabex.nsp.accesshandler.xml.NspServletRequestHandler;
import dk.lansabex.nsp.accesshandler.xml.XMLContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class VisitorTest extends NspServletRequestHandler {
	private static final QName ATTRIBUTE = new QName("urn:oasis:names:tc:SAML:2.0:assertion", "Attribute");
	private static final QName ATTRIBUTE_VALUE = new QName("urn:oasis:names:tc:SAML:2.0:assertion", "AttributeValue");
	
	/**
	 * Attribute Name values whose values are collected; every other Attribute is skipped.
	 */
	private Set<String> selectedAttributes = new HashSet<String>(Arrays.asList(
		"dk:gov:saml:attribute:SpecVer",
		"dk:gov:saml:attribute:CprNumberIdentifier"
	));
	
	private String attributeName = null;	
	private StringBuilder attributeValue = null;
		
	private XMLContext samlAttributeContext;
	
	private List<String> values = new ArrayList<String>();
	
	@BeforeEach
	public void setup() {
		samlAttributeContext = new XMLContext();
		
		samlAttributeContext.push(new QName("http://schemas.xmlsoap.org/soap/envelope/", "Envelope"));
		samlAttributeContext.push(new QName("http://schemas.xmlsoap.org/soap/envelope/", "Header"));
		samlAttributeContext.push(new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security"));
		samlAttributeContext.push(new QName("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion"));
		samlAttributeContext.push(new QName("urn:oasis:names:tc:SAML:2.0:assertion", "AttributeStatement"));
		samlAttributeContext.push(new QName("urn:oasis:names:tc:SAML:2.0:assertion", "Attribute"));
		samlAttributeContext.push(new QName("urn:oasis:names:tc:SAML:2.0:assertion", "AttributeValue"));
	}
	
	@Test
	public void test() throws XMLStreamException, IOException {
		Assertions.assertEquals(0, BufferPool.instance().getNumActive());
		NspSoapRequestContentHandler handler = new NspSoapRequestContentHandler(null);		
		InputStream xmlStream = getClass().getClassLoader().getResourceAsStream("IDWS-req.xml");
		
		// The checks in visit rely on xmlContext.current() naming the element of each
		// START_ELEMENT and END_ELEMENT event.
		handler.handleRequestXML(xmlStream, this);

		Assertions.assertEquals(2, values.size());
		Assertions.assertEquals("DK-SAML-2.0", values.get(0));
		Assertions.assertEquals("0501792275", values.get(1));
		Assertions.assertEquals(0, BufferPool.instance().getNumActive());
	}
		
	@Override
	public void visit(int event, XMLStreamReader xmlStreamReader, XMLContext xmlContext) {
		switch (event) {
			case XMLStreamReader.START_ELEMENT : {
				if (xmlContext.current().equals(ATTRIBUTE)) {
					// Name is read without a namespace; an Attribute lacking it gives null, which
					// the set never contains.
					String attributeName = xmlStreamReader.getAttributeValue(null, "Name");
					// did we see the attribute? if so, give it a name and start recording values
					if (selectedAttributes.contains(attributeName))
						this.attributeName = attributeName;
				}
				
				// ready to record attribute values
				if (this.attributeName != null) {
					if (xmlContext.current().equals(ATTRIBUTE_VALUE))
						// create builder for the first text event to come ...
						attributeValue = new StringBuilder();
				}
				break;
			}
			case XMLStreamReader.END_ELEMENT : {
				// Leaving the Attribute stops recording, so values of later, unselected attributes
				// are ignored.
				if (xmlContext.current().equals(ATTRIBUTE)) {
					this.attributeName = null;
				}
				// stop gathering the value and add it
				if (attributeValue != null) {
					// Only the closing AttributeValue commits the text; ends of nested elements
					// leave the builder open, so their text is concatenated into the same value.
					if (xmlContext.current().equals(ATTRIBUTE_VALUE)) {
						values.add(attributeValue.toString());
						attributeValue = null;
					}					
				}
				break;
			}			
			// append characters ...
			case XMLStreamReader.CHARACTERS : 
			// Text can arrive split over several events, for example around a CDATA section, which
			// is why each one is appended rather than assigned.
			case XMLStreamReader.SPACE : 
			case XMLStreamReader.ENTITY_REFERENCE : 
			case XMLStreamReader.CDATA : {
				if (attributeValue != null)
					attributeValue.append(xmlStreamReader.getText());
				break;
			}
		}
	}
}
