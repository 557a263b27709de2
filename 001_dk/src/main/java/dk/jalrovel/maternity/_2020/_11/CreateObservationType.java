package dk.jalrovel.maternity._2020._11;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for createObservationType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="createObservationType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="activityReference" type="{http://jalrovel.dk/maternity/2020/11/}activityReferenceType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "createObservationType", propOrder = {
    "activityReference"
})
public class CreateObservationType {

    // This is the only content of the type, and it is required. An observation request with a null
    // reference does not match the schema.
    @XmlElement(required = true)
    protected ActivityReferenceType activityReference;

    /**
     * Gets the value of the activityReference property.
     * 
     * @return
     *     possible object is
     *     {@link ActivityReferenceType }
     *     
     */
    public ActivityReferenceType getActivityReference() {
        return activityReference;
    }

    /**
     * Sets the value of the activityReference property.
     * 
     * @param value
     *     allowed object is
     *     {@link ActivityReferenceType }
     *     
     */
    public void setActivityReference(ActivityReferenceType value) {
        this.activityReference = value;
    }
}
