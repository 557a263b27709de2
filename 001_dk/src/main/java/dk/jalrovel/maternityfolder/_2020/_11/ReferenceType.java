/*
 * JAXB binding that ties a document id to an activity reference (a pathway id plus an activity
 * id), written in that order; ReferencesType holds a list of these.
 */
package dk.jalrovel.maternityfolder._2020._11;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "referenceType", propOrder = {
        "documentId",
        "activityReference"
})
public class ReferenceType {

    @XmlElement(required = true)
    protected String documentId;
    // The nested object is held by reference, so later changes made to it through the caller's
    // handle show up in this instance too.
    @XmlElement(required = true)
    protected ActivityReferenceType activityReference;

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String value) {
        this.documentId = value;
    }

    public ActivityReferenceType getActivityReference() {
        return activityReference;
    }


    public void setActivityReference(ActivityReferenceType value) {
        this.activityReference = value;
    }

}
