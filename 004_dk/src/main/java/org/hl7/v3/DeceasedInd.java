/*
 * JAXB binding for the sdtc deceasedInd element, whose boolean is carried in a value attribute and
 * mapped straight from the field.
 */
package org.hl7.v3;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(value = XmlAccessType.FIELD)
@XmlType(name = "BL")
@XmlRootElement(name = "deceasedInd", namespace = "urn:hl7-org:sdtc")
public class DeceasedInd
extends ANY
implements Serializable {

    /**
     * Boxed Boolean: when it is null, JAXB writes no value attribute.
     */
    @XmlAttribute(name = "value")
    protected Boolean value;

    /**
     * Returns the Boolean as stored, so callers must handle null.
     */
    public Boolean isValue() {
        return this.value;
    }

    public void setValue(Boolean value) {
        this.value = value;
    }
}
