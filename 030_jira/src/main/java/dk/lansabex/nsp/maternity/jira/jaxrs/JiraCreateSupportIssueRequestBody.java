/*
 * Builds the body for creating a support issue. It repeats the parent's chained setters against
 * its own IssueFieldsCreateSupport holder and adds email and subject identifier. Because getFields
 * is overridden, Jackson serializes this holder under "fields", and the parent's holder is neither
 * filled by these setters nor written out.
 */
package dk.lansabex.nsp.maternity.jira.jaxrs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import dk.lansabex.nsp.maternity.jira.model.IssueFieldsCreateSupport;
import dk.lansabex.nsp.maternity.jira.model.IssueType;
import dk.lansabex.nsp.maternity.jira.model.ReferenceByIdField;

public class JiraCreateSupportIssueRequestBody extends JiraCreateRequestBody {
    // Hides the parent's fields so the serialized "fields" also carries email and subject identifier
    private IssueFieldsCreateSupport fields = new IssueFieldsCreateSupport();

    /**
     * Each override returns the subclass type so a chain can go on into email and
     * subjectIdentifier. Calling the parent's version instead would fill the hidden parent holder,
     * which is never serialized.
     */
    @Override
    public JiraCreateSupportIssueRequestBody issueTypeId(String issueTypeId) {
        IssueType issueType = new IssueType();
        issueType.setId(issueTypeId);
        fields.setIssuetype(issueType);
        return this;
    }

    @Override
    public JiraCreateSupportIssueRequestBody projectId(String projectId) {
        fields.setProject(new ReferenceByIdField(projectId));
        return this;
    }

    @Override
    public JiraCreateSupportIssueRequestBody summary(String summary) {
        fields.setSummary(summary);
        return this;
    }

    @Override
    public JiraCreateSupportIssueRequestBody description(String description) {
        fields.setDescription(description);
        return this;
    }

    public JiraCreateSupportIssueRequestBody email(String email) {
        fields.setEmail(email);
        return this;
    }

    public JiraCreateSupportIssueRequestBody subjectIdentifier(String sub) {
        fields.setSub(sub);
        return this;
    }

    @Override
    public String toJsonString() throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.writeValueAsString(this);
    }

    @Override
    public IssueFieldsCreateSupport getFields() {
        return fields;
    }
}
