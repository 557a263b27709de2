/*
 * Assembles the request body for creating a JIRA issue. Each chained setter writes one value into
 * a single IssueFieldsCreate and returns this. toJsonString then has Jackson serialise the
 * builder, which through getFields nests every value under a "fields" key.
 */
package dk.lansabex.nsp.maternity.jira.jaxrs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import dk.lansabex.nsp.maternity.jira.model.IssueFieldsCreate;
import dk.lansabex.nsp.maternity.jira.model.IssueType;
import dk.lansabex.nsp.maternity.jira.model.ReferenceByIdField;

public class JiraCreateIssueRequestBody {

  private IssueFieldsCreate fields;

  /**
   * The fields object is created up front so the setters can be called in any order without a null
   * check; any value never set keeps whatever IssueFieldsCreate starts with.
   */
  public JiraCreateIssueRequestBody() {
    this.fields = new IssueFieldsCreate();
  }

  /**
   * Only the id of the new IssueType is set, and calling this again replaces the earlier type.
   */
  public JiraCreateIssueRequestBody issueTypeId(final String issueTypeId) {
    final IssueType issueType = new IssueType();
    issueType.setId(issueTypeId);
    this.fields.setIssuetype(issueType);
    return this;
  }

  public JiraCreateIssueRequestBody projectId(final String projectId) {
    this.fields.setProject(new ReferenceByIdField(projectId));
    return this;
  }

  public JiraCreateIssueRequestBody summary(final String summary) {
    this.fields.setSummary(summary);
    return this;
  }

  public JiraCreateIssueRequestBody description(final String description) {
    this.fields.setDescription(description);
    return this;
  }

  public JiraCreateIssueRequestBody email(final String email) {
    this.fields.setEmail(email);
    return this;
  }

  public JiraCreateIssueRequestBody subjectIdentifier(final String sub) {
    this.fields.setSub(sub);
    return this;
  }

public String toJsonString() throws JsonProcessingException {
  final ObjectMapper objectMapper = new ObjectMapper();
  return objectMapper.writeValueAsString(this);
}

public IssueFieldsCreate getFields() {
    return fields;
}
}
