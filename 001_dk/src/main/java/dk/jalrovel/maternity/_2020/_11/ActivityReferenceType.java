package dk.jalrovel.maternity._2020._11;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for activityReferenceType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="activityReferenceType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="pregnancy" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="activity" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "activityReferenceType", propOrder = {
    "pregnancy",
    "activity"
})
public class ActivityReferenceType {

    // Both elements are marked required in the schema. The setters still accept null, so callers
    // must fill in pregnancy and activity themselves.
    @XmlElement(required = true)
    protected String pregnancy;
    @XmlElement(required = true)
    protected String activity;

    public String getPregnancy() {
        return pregnancy;
    }

    public void setPregnancy(String value) {
        this.pregnancy = value;
    }

    public String getActivity() {
        return activity;
    }

    public void setActivity(String value) {
        this.activity = value;
    }
}
