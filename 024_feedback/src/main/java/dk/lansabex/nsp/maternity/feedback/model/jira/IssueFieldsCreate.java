/*
 * Builds the fields object of a Jira create-issue request, which Jackson serialises with null
 * fields omitted. Single values go through setters. Labels and components can only be added one at
 * a time, and each list is created on its first add, so an issue without labels or components
 * sends neither key.
 */
package dk.lansabex.nsp.maternity.feedback.model.jira;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The "fields" of a Jira create-issue request, under Jira's names; fields never set are left out.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class IssueFieldsCreate {

  @JsonProperty("issuetype")
  private IssueType issuetype;

  /**
   * The project is sent as a reference object of the form {"id": ...} rather than as a plain
   * string.
   */
  @JsonProperty("project")
  private ReferenceByIdField project;

  @JsonProperty("summary")
  private String summary;

  @JsonProperty("description")
  private String description;

  @JsonProperty("labels")
  private List<String> labels;

  @JsonProperty("components")
  private List<ReferenceByIdField> components;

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

  public List<String> getLabels() {
    return labels;
  }

  public void addLabel(String label) {
    // Lazy creation keeps labels null, and so out of the JSON, until the first label is added;
    // duplicate labels are kept as added.
    if (labels == null) {
      labels = new ArrayList<>();
    }
    labels.add(label);
  }

  public List<ReferenceByIdField> getComponents() {
    return components;
  }

  public void addComponent(ReferenceByIdField component) {
    if (components == null) {
      components = new ArrayList<>();
    }
    components.add(component);
  }
}
