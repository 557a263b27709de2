/*
 * JAXB binding wrapping one required pathway id string; its instances fill the pathway lists of
 * the care-plan type and back the global pathwayId element.
 */
package dk.jalrovel.maternityfolder._2020._11;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "pathwayIdType", propOrder = {
        "pathwayId"
})
public class PathwayIdType {

    @XmlElement(required = true)
    protected String pathwayId;


    public String getPathwayId() {
        return pathwayId;
    }

    public void setPathwayId(String value) {
        this.pathwayId = value;
    }

}
