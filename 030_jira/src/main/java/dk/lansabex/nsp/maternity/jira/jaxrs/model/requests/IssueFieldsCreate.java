/*
 * Serialized as the fields object of a Jira create request; subclasses add project custom fields
 * alongside these four standard ones.
 */
package dk.lansabex.nsp.maternity.jira.jaxrs.model.requests;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import dk.lansabex.nsp.maternity.jira.model.IssueType;
import dk.lansabex.nsp.maternity.jira.model.ReferenceByIdField;

/**
 * The "fields" of a Jira issue, under Jira's names. Fields never set are left out, so an update
 * sends only what it changes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class IssueFieldsCreate {

  /**
   * IssueType also drops null properties, so a type with only its id set goes out as {"id": ...}.
   */
  @JsonProperty("issuetype")
  private IssueType issuetype;

  /**
   * The project by id only, in the form ReferenceByIdField writes.
   */
  @JsonProperty("project")
  private ReferenceByIdField project;

  /**
   * Jira's one-line title of the issue; description holds the full text.
   */
  @JsonProperty("summary")
  private String summary;

  @JsonProperty("description")
  private String description;

  public IssueType getIssuetype() {
    return issuetype;
  }

  public void setIssuetype(IssueType issuetype) {
    this.issuetype = issuetype;
  }

  public ReferenceByIdField getProject() {
    return project;
  }

  public void setProject(ReferenceByIdField project) {
    this.project = project;
  }

  public String getSummary() {
    return summary;
  }

  public void setSummary(String summary) {
    this.summary = summary;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }
}
