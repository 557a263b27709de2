package dk.lansabex.nsp.maternity.jira.jaxrs.model.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import dk.lansabex.nsp.maternity.jira.model.Issue;
import dk.lansabex.nsp.maternity.jira.model.JiraToDomainModelMapper;
import dk.lansabex.nsp.maternity.jira.model.SupportEntity;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Jira's answer to a JQL search: the issues found.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchByQuery {

  @JsonProperty("issues")
  private List<Issue> issues;

  public List<Issue> getIssues() {
    return issues;
  }

  /** The issues as support tickets; each issue's comments must have been added first. */
  public List<SupportEntity> mapToSupportEntities() {
    return issues.stream().map(JiraToDomainModelMapper::convertJiraIssueToSupportEntity).collect(Collectors.toList());
  }
}
