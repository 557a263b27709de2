package dk.jalrovel.maternity._2020._11;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for callContextType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="callContextType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="patientId" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="callerSor" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="consentOverride" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "callContextType", propOrder = {
    "patientId",
    "callerSor",
    "consentOverride"
})
public class CallContextType {

    // patientId and callerSor are required in the schema. Nothing here checks that they are set
    // before the object is sent.
    @XmlElement(required = true)
    protected String patientId;
    @XmlElement(required = true)
    protected String callerSor;
    // Optional element held as a Boolean. Null means the element is left out. isConsentOverride
    // can return null, so unboxing it straight to boolean throws NullPointerException.
    protected Boolean consentOverride;

    /**
     * Gets the value of the patientId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPatientId() {
        return patientId;
    }

    /**
     * Sets the value of the patientId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPatientId(String value) {
        this.patientId = value;
    }

    /**
     * Gets the value of the callerSor property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCallerSor() {
        return callerSor;
    }

    /**
     * Sets the value of the callerSor property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCallerSor(String value) {
        this.callerSor = value;
    }

    /**
     * Gets the value of the consentOverride property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isConsentOverride() {
        return consentOverride;
    }

    /**
     * Sets the value of the consentOverride property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setConsentOverride(Boolean value) {
        this.consentOverride = value;
    }
}
