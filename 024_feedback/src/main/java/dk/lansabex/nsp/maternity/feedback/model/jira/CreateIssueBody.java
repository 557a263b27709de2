/*
 * Builds the JSON request body for issue creation. Each chained setter fills the shared fields
 * object and returns the same instance, so calls can be strung together, and toJsonString renders
 * the whole object with Jackson.
 */
package dk.lansabex.nsp.maternity.feedback.model.jira;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class CreateIssueBody {

    /**
     * Created eagerly, so every builder method and getFields can write into it without a null
     * check.
     */
    private IssueFieldsCreate fields = new IssueFieldsCreate();


    public CreateIssueBody issueTypeId(String issueTypeId) {
        IssueType issueType = new IssueType();
        issueType.setId(issueTypeId);
        fields.setIssuetype(issueType);
        return this;
    }

    public CreateIssueBody projectId(String projectId) {
        this.fields.setProject(new ReferenceByIdField(projectId));
        return this;
    }

    public CreateIssueBody summary(String summary) {
        this.fields.setSummary(summary);
        return this;
    }

    public CreateIssueBody description(String description) {
        this.fields.setDescription(description);
        return this;
    }

    public String toJsonString() {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            return objectMapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        // Reached only when Jackson fails: the error is printed and an empty string is returned
        // rather than thrown.
        return "";
    }

    public IssueFieldsCreate getFields() {
        return fields;
    }
}
