package dk.jalrovel.maternity._2020._11;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="pregnancyCourseIdentifier" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "pregnancyCourseIdentifier"
})
@XmlRootElement(name = "CreatePregnancyCourseResponse")
public class CreatePregnancyCourseResponse {

    // The element is required, but a response read without schema validation can still leave this
    // field null.
    @XmlElement(required = true)
    protected String pregnancyCourseIdentifier;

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
        this.pregnancyCourseIdentifier = value;
    }
}
