/*
 * JAXB binding that names one document by three required strings: home community id, repository
 * unique id and document unique id, written in that order. It fills the document lists of the
 * care-plan type and is the payload of the global document element in ObjectFactory.
 */
package dk.jalrovel.maternityfolder._2020._11;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "documentIdType", propOrder = {
        "homeCommunityId",
        "repositoryUniqueId",
        "documentUniqueId"
})
public class DocumentIdType {

    // The three parts only identify a document together; the plain setters do not enforce that, so
    // a half-filled instance marshals with elements missing.
    @XmlElement(required = true)
    protected String homeCommunityId;
    @XmlElement(required = true)
    protected String repositoryUniqueId;
    @XmlElement(required = true)
    protected String documentUniqueId;

    public String getHomeCommunityId() {
        return homeCommunityId;
    }

    public void setHomeCommunityId(String value) {
        this.homeCommunityId = value;
    }

    public String getRepositoryUniqueId() {
        return repositoryUniqueId;
    }

    public void setRepositoryUniqueId(String value) {
        this.repositoryUniqueId = value;
    }

    public String getDocumentUniqueId() {
        return documentUniqueId;
    }

    public void setDocumentUniqueId(String value) {
        this.documentUniqueId = value;
    }

}
