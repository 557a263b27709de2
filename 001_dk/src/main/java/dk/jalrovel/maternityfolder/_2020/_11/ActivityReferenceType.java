/*
 * JAXB binding for an activityReferenceType element: a pathway id and an activity id, written as
 * child elements in that order because of propOrder.
 */
package dk.jalrovel.maternityfolder._2020._11;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "activityReferenceType", propOrder = {
        "pathwayId",
        "activityId"
})
public class ActivityReferenceType {

    // required=true only shapes the schema view of these elements; the setters accept null without
    // any check.
    @XmlElement(required = true)
    protected String pathwayId;
    @XmlElement(required = true)
    protected String activityId;

    public String getPathwayId() {
        return pathwayId;
    }

    public void setPathwayId(String value) {
        this.pathwayId = value;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String value) {
        this.activityId = value;
    }

}
