package dk.jalrovel.maternity._2020._11;

import java.util.ArrayList;
import java.util.List;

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
    "pregnancyCourse"
})
@XmlRootElement(name = "GetPregnancyCoursesResponse")
public class GetPregnancyCoursesResponse {

    // No annotation, so each list entry is written as a repeated pregnancyCourse element; null and
    // empty both give no elements.
    protected List<PregnancyCourse> pregnancyCourse;

    /**
     * Gets the value of the pregnancyCourse property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the pregnancyCourse property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPregnancyCourse().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link PregnancyCourse }
     * 
     * 
     */
    public List<PregnancyCourse> getPregnancyCourse() {
        // Created on first access so callers always get a list to add to; an unmarshalled response
        // with no entries also ends up with an empty list here.
        if (pregnancyCourse == null) {
            pregnancyCourse = new ArrayList<PregnancyCourse>();
        }
        // Returns the live list, so anything added or removed changes what is marshalled.
        return this.pregnancyCourse;
    }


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
    public static class PregnancyCourse {

        // Each entry has the same fields and rules as GetPregnancyCourseResponse, but is a nested
        // type, so the two classes cannot be used in place of each other.
        @XmlElement(required = true)
        protected String personIdentifier;
        @XmlElement(required = true)
        protected String pregnancyCourseIdentifier;
        @XmlElement(required = true)
        @XmlSchemaType(name = "dateTime")
        protected XMLGregorianCalendar created;
        @XmlElement(required = true)
        protected String createdBySor;
        // Optional, so open courses in the list have null here and no closed element.
        @XmlSchemaType(name = "dateTime")
        protected XMLGregorianCalendar closed;
        // Optional like closed; nothing here stops only one of the two from being set.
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
            // Stores the given calendar object itself, not a copy.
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

}
