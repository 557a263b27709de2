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
    "created",
    "createdBySor",
    "closed",
    "closedBySor"
})
@XmlRootElement(name = "GetPregnancyCourseResponse")
public class GetPregnancyCourseResponse {

    @XmlElement(required = true)
    protected String personIdentifier;
    @XmlElement(required = true)
    protected String pregnancyCourseIdentifier;
    // Required in the schema, while closed below is optional, so an open course has a creation
    // time but no closing time.
    @XmlElement(required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar created;
    // Paired with created; both are required, so every returned course names who created it.
    @XmlElement(required = true)
    protected String createdBySor;
    // Null means the element was absent, which for this response marks a course that has not been
    // closed.
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar closed;
    // No annotation, so it maps to an optional element named closedBySor, in order after closed;
    // it is usually null together with closed, though nothing here enforces that.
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
     * Gets the value of the created property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getCreated() {
        // The returned calendar is the stored object itself, so changing it changes this response.
        return created;
    }

    /**
     * Sets the value of the created property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setCreated(XMLGregorianCalendar value) {
        this.created = value;
    }

    /**
     * Gets the value of the createdBySor property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCreatedBySor() {
        return createdBySor;
    }

    /**
     * Sets the value of the createdBySor property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCreatedBySor(String value) {
        this.createdBySor = value;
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
        // Setting null removes the closed element from the marshalled output.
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
