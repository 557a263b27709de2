/*
 * JAXB binds the fields directly. The list is created lazily, and the three XML attributes go
 * through plain getters and setters.
 */
package dk.lansabex.nsp.maternity.facade.common.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A SAML 2.0 Attribute: its name, name format and friendly name, and its AttributeValue elements
 * (xsd:anyType, so a value is text or an element such as a UserAuthorizationList).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AttributeType", propOrder = {"attributeValues"})
public class Attribute {

  // There is no setter, so callers add values through the list that getAttributeValues returns.
  @XmlElement(name = "AttributeValue")
  protected List<Object> attributeValues;

  @XmlAttribute(name = "Name", required = true)
  protected String name;

  @XmlAttribute(name = "NameFormat")
  protected String nameFormat;

  @XmlAttribute(name = "FriendlyName")
  protected String friendlyName;

  // Never returns null. An unset list is created empty on first call, and changes to the returned
  // list change this attribute.
  public List<Object> getAttributeValues() {
    if (attributeValues == null) {
      attributeValues = new ArrayList<>();
    }
    return this.attributeValues;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getNameFormat() {
    return nameFormat;
  }

  public void setNameFormat(String nameFormat) {
    this.nameFormat = nameFormat;
  }

  public String getFriendlyName() {
    return friendlyName;
  }

  public void setFriendlyName(String friendlyName) {
    this.friendlyName = friendlyName;
  }
}
