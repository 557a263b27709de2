/*
 * Issue fields as read back from JIRA: the create-time fields plus the raw created string, with
 * unknown JSON properties skipped during deserialisation instead of raising an error.
 */
package dk.lansabex.nsp.maternity.jira.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import dk.lansabex.nsp.maternity.jira.jaxrs.model.requests.IssueFieldsCreate;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueFieldsGet extends IssueFieldsCreate {

  String created;

  public IssueFieldsGet() {
    super();
  }

  public String getCreated() {
    return created;
  }

  public void setCreated(String created) {
    this.created = created;
  }
}
