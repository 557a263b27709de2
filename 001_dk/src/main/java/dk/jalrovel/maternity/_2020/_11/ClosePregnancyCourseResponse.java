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
    "pregnancyCourseIdentifier"
})
@XmlRootElement(name = "ClosePregnancyCourseResponse")
public class ClosePregnancyCourseResponse {

    // Echoes the identifier of the course that was closed; required, so the response element must
    // carry it.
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
        // May be null if the response was built by hand and never set.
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
