/*
 * Binds a template request as a required template name and a required offset date, with plain
 * accessors and no checks.
 */
package dk.jalrovel.maternity._2020._11;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "templateType", propOrder = {
    "templateName",
    "offsetDate"
})
public class TemplateType {

    @XmlElement(required = true)
    protected String templateName;
    // Declared as xs:date rather than dateTime, so the value is meant to carry a day with no time
    // of day, unlike closed in PregnancyCourseType.
    @XmlElement(required = true)
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar offsetDate;

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String value) {
        this.templateName = value;
    }

    public XMLGregorianCalendar getOffsetDate() {
        return offsetDate;
    }

    public void setOffsetDate(XMLGregorianCalendar value) {
        this.offsetDate = value;
    }

}
