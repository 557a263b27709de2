package dk.lansabex.nsp.maternity.jira.jaxrs.model.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The fields of a support issue: the issue fields plus three custom fields of the Jira project,
 * the user's email, the user's subject identifier (the SUB claim; custom field 10034, which the
 * support search queries as cf[10034]) and when the user last read the ticket (ISO-8601 text).
 */
public class IssueFieldsCreateSupport extends IssueFieldsCreate {

  @JsonProperty("customfield_10034")
  private String sub;

  @JsonProperty("customfield_10035")
  private String email;

  @JsonProperty("customfield_10036")
  private String lastReadTimeStamp;

  public String getSub() {
    return sub;
  }

  public void setSub(String sub) {
    this.sub = sub;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getLastReadTimeStamp() {
    return lastReadTimeStamp;
  }

  public void setLastReadTimeStamp(String lastReadTimeStamp) {
    this.lastReadTimeStamp = lastReadTimeStamp;
  }
}
