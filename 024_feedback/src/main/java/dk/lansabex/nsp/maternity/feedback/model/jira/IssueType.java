package dk.lansabex.nsp.maternity.feedback.model.jira;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A Jira issue type, named by its id.
 */
public class IssueType {

  @JsonProperty("id")
  private String id;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }
}
