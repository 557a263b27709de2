package dk.jalrovel.maternity._2020._11;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for createMaternitycareplanType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="createMaternitycareplanType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="pregnancy" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="template" type="{http://jalrovel.dk/maternity/2020/11/}templateType" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "createMaternitycareplanType", propOrder = {
    "pregnancy",
    "template"
})
public class CreateMaternitycareplanType {

    // Both fields are optional (minOccurs 0). When a field is null, its element is omitted from
    // the XML, so a request may carry neither pregnancy nor template.
    protected String pregnancy;
    protected TemplateType template;

    /**
     * Gets the value of the pregnancy property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPregnancy() {
        return pregnancy;
    }

    /**
     * Sets the value of the pregnancy property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPregnancy(String value) {
        this.pregnancy = value;
    }

    /**
     * Gets the value of the template property.
     * 
     * @return
     *     possible object is
     *     {@link TemplateType }
     *     
     */
    public TemplateType getTemplate() {
        return template;
    }

    /**
     * Sets the value of the template property.
     * 
     * @param value
     *     allowed object is
     *     {@link TemplateType }
     *     
     */
    public void setTemplate(TemplateType value) {
        this.template = value;
    }
}
