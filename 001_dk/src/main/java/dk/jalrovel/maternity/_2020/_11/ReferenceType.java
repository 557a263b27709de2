/*
 * Binds one reference pairing a document id string with an ActivityReferenceType, both marked
 * required and written in that order; ReferencesType collects these in a list.
 */
package dk.jalrovel.maternity._2020._11;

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

    // required only shapes the schema; both setters accept null, and nothing here rejects it
    // before marshalling.
    @XmlElement(required = true)
    protected String documentId;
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
