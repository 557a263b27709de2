package dk.jalrovel.maternity._2020._11;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "personIdentifier",
    "pregnancyCourseIdentifier",
    "closed",
    "closedBySor"
})
@XmlRootElement(name = "ClosePregnancyCourseRequest")
public class ClosePregnancyCourseRequest {

    // Required means the element must appear in the XML, but a schema-unaware marshaller still
    // writes nothing if this field is null, so callers must set it.
    @XmlElement(required = true)
    protected String personIdentifier;
    @XmlElement(required = true)
    protected String pregnancyCourseIdentifier;
    // Unlike the other three fields this one is optional, so it may be null both when sent and
    // when read back; it is written in xsd:dateTime form.
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar closed;
    // Required even though closed is optional, so a request can name who closed the course while
    // leaving the time unset.
    @XmlElement(required = true)
    protected String closedBySor;

    /**
     * Gets the value of the personIdentifier property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPersonIdentifier() {
        // Returns whatever was last set or unmarshalled, with no check, so null is possible.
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
        this.pregnancyCourseIdentifier = value;
    }

    /**
     * Gets the value of the closed property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getClosed() {
        return closed;
    }

    /**
     * Sets the value of the closed property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setClosed(XMLGregorianCalendar value) {
        // The calendar object is stored as given, so later changes to it by the caller show up in
        // this request.
        this.closed = value;
    }

    /**
     * Gets the value of the closedBySor property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getClosedBySor() {
        return closedBySor;
    }

    /**
     * Sets the value of the closedBySor property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setClosedBySor(String value) {
        this.closedBySor = value;
    }

}
