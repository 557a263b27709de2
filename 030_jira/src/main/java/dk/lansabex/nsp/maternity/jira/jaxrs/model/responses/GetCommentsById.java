/*
 * Read from Jira's comment listing; only the comments array is kept and other properties are
 * skipped.
 */
package dk.lansabex.nsp.maternity.jira.jaxrs.model.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import dk.lansabex.nsp.maternity.jira.model.JiraMessage;

import java.util.List;

/**
 * Jira's answer for the comments of an issue.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GetCommentsById {

  /**
   * No setter: Jackson fills the field through its annotation.
   */
  @JsonProperty("comments")
  private List<JiraMessage> comments;

  public List<JiraMessage> getComments() {
    return comments;
  }
}
