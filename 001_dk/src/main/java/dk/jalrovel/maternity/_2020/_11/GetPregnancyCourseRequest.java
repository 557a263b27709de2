package dk.jalrovel.maternity._2020._11;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "personIdentifier",
    "pregnancyCourseIdentifier"
})
@XmlRootElement(name = "GetPregnancyCourseRequest")
public class GetPregnancyCourseRequest {

    // Both identifiers are required, so a lookup names the person and the course together.
    @XmlElement(required = true)
    protected String personIdentifier;
    @XmlElement(required = true)
    protected String pregnancyCourseIdentifier;

    /**
     * Gets the value of the personIdentifier property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPersonIdentifier() {
        // No validation is done here; an empty or null value passes straight to the XML.
        return personIdentifier;
    }

    /**
     * Sets the value of the personIdentifier property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPersonIdentifier(String value) {
        this.personIdentifier = value;
    }

    /**
     * Gets the value of the pregnancyCourseIdentifier property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPregnancyCourseIdentifier() {
        return pregnancyCourseIdentifier;
    }

    /**
     * Sets the value of the pregnancyCourseIdentifier property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPregnancyCourseIdentifier(String value) {
        // Stores the reference as given, replacing any earlier value.
        this.pregnancyCourseIdentifier = value;
    }

}
