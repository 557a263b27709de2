package dk.lansabex.nsp.maternity.facade.common.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binds the fields directly, so getters and setters are not used during unmarshalling;
 * renaming a field changes its binding.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AssertionType", propOrder = {"attributeStatementsAndAnies"})
@XmlRootElement(name = "Assertion")
public class Assertion {

  // Elements named AttributeStatement in the SAML assertion namespace become AttributeStatement
  // objects. Any other child element is kept in the same list as a DOM element, in document order.
  @XmlElementRef(name = "AttributeStatement", namespace = "urn:oasis:names:tc:SAML:2.0:assertion", type = AttributeStatement.class, required = false)
  @XmlAnyElement()
  protected List<Object> attributeStatementsAndAnies;

  /**
   * Gets the value of the attributeStatementsAndAnies property.
   * <p>
   * <p>
   * This accessor method returns a reference to the live list,
   * not a snapshot. Therefore any modification you make to the
   * returned list will be present inside the JAXB object.
   * This is why there is no add method for the attributeStatementsAndAnies property.
   * <p>
   * For example, to add a new item, do as follows:
   * <pre>
   *    getAttributeStatementsAndAnies().add(newItem);
   * </pre>
   * <p>
   * <p>
   * Objects of the following type(s) are allowed in the list
   * {@link AttributeStatement }
   * {@link Element }
   * {@link Object }
   */
  public List<Object> getAttributeStatementsAndAnies() {
    // The list is created on first access, so this getter never returns null, even when no child
    // elements were present.
    if (attributeStatementsAndAnies == null) {
      attributeStatementsAndAnies = new ArrayList<>();
    }
    return this.attributeStatementsAndAnies;
  }

}
