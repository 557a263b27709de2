package dk.lansabex.nsp.maternity.jira.jaxrs.model.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import dk.lansabex.nsp.maternity.jira.model.IssueType;

import java.util.List;

/**
 * Jira's answer for a project; only its issue types are read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GetProjectById {

  @JsonProperty("issueTypes")
  private List<IssueType> issueTypes;

  public List<IssueType> getIssueTypes() {
    return issueTypes;
  }
}
