package dk.lansabex.nsp.maternity.jira.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A Jira issue as a search answers it, with its comments added from a separate call.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Issue {

  @JsonProperty("id")
  private String id;

  @JsonProperty("fields")
  private IssueFields fields;

  private List<JiraMessage> comments;

  public String getId() {
    return id;
  }

  public IssueFields getFields() {
    return fields;
  }

  public List<JiraMessage> getComments() {
    return comments;
  }

  public void setComments(List<JiraMessage> comments) {
    this.comments = comments;
  }
}
