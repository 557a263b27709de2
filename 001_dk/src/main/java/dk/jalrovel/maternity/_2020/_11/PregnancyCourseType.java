/*
 * Binds one pregnancy course as a required identifier, then an optional closing timestamp and an
 * optional closedBySor string, in that element order. The accessors are plain, with no checks.
 * Optional fields left null are omitted when marshalled.
 */
package dk.jalrovel.maternity._2020._11;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "pregnancyCourseType", propOrder = {
        "pregnancyCourseIdentifier",
        "closed",
        "closedBySor"
})
public class PregnancyCourseType {

    // Marked required in the schema, but the setter accepts null and nothing here rejects it.
    @XmlElement(required = true)
    protected String pregnancyCourseIdentifier;

    // Typed as xs:dateTime, so the time of day and any timezone offset in the calendar are
    // written, unlike TemplateType's date-only offsetDate.
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar closed;

    protected String closedBySor;

    public String getPregnancyCourseIdentifier() {
        return pregnancyCourseIdentifier;
    }

    public void setPregnancyCourseIdentifier(String value) {
        this.pregnancyCourseIdentifier = value;
    }

    public XMLGregorianCalendar getClosed() {
        return closed;
    }

    public void setClosed(XMLGregorianCalendar value) {
        this.closed = value;
    }

    public String getClosedBySor() {
        return closedBySor;
    }

    public void setClosedBySor(String value) {
        this.closedBySor = value;
    }

}
