/*
 * Binds a SAML AttributeStatement for JAXB. Field access maps the list to repeated Attribute child
 * elements, which are read and filled through the getter.
 */
package dk.lansabex.nsp.maternity.facade.common.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The SAML 2.0 AttributeStatement of an assertion: its attributes in document order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AttributeStatementType", propOrder = {"attributes"})
@XmlRootElement(name = "AttributeStatement")
public class AttributeStatement {

  @XmlElement(name = "Attribute")
  protected List<Attribute> attributes;

  public List<Attribute> getAttributes() {
    // The list is created on first access, so a statement unmarshalled without attributes returns
    // an empty live list rather than null, and callers add to that list directly.
    if (attributes == null) {
      attributes = new ArrayList<>();
    }
    return this.attributes;
  }
}
