/*
 * Builds the JSON body for creating an issue. Chained setters fill one IssueFieldsCreate holder
 * with the issue type, project, summary and description. toJsonString then serializes the object,
 * whose only getter exposes that holder as "fields".
 */
package dk.lansabex.nsp.maternity.jira.jaxrs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import dk.lansabex.nsp.maternity.jira.model.IssueFieldsCreate;
import dk.lansabex.nsp.maternity.jira.model.IssueType;
import dk.lansabex.nsp.maternity.jira.model.ReferenceByIdField;

public class JiraCreateRequestBody {
    /**
     * Created eagerly, so each builder method can write into it without a null check, and every
     * call changes this same instance.
     */
    private IssueFieldsCreate fields = new IssueFieldsCreate();

    public JiraCreateRequestBody issueTypeId(String issueTypeId) {
        IssueType issueType = new IssueType();
        issueType.setId(issueTypeId);
        fields.setIssuetype(issueType);
        return this;
    }

    public JiraCreateRequestBody projectId(String projectId) {
        fields.setProject(new ReferenceByIdField(projectId));
        return this;
    }

    public JiraCreateRequestBody summary(String summary) {
        fields.setSummary(summary);
        return this;
    }

    public JiraCreateRequestBody description(String description) {
        fields.setDescription(description);
        return this;
    }

    public String toJsonString() throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        // A new ObjectMapper is made on each call. Jackson finds properties through getters, so
        // the output is an object with a single "fields" entry.
        return objectMapper.writeValueAsString(this);
    }

    public IssueFieldsCreate getFields() {
        return fields;
    }
}
