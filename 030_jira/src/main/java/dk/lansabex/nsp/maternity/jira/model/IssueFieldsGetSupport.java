/*
 * Extends the support-issue create fields with a created value and ignores JSON properties it has
 * no setter for.
 */
package dk.lansabex.nsp.maternity.jira.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import dk.lansabex.nsp.maternity.jira.jaxrs.model.requests.IssueFieldsCreateSupport;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueFieldsGetSupport extends IssueFieldsCreateSupport {
    String created;

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }
}
