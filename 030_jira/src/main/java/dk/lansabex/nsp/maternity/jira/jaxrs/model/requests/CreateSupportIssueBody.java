package dk.lansabex.nsp.maternity.jira.jaxrs.model.requests;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import dk.lansabex.nsp.maternity.jira.model.IssueType;
import dk.lansabex.nsp.maternity.jira.model.ReferenceByIdField;

public class CreateSupportIssueBody extends CreateIssueBody {

    private IssueFieldsCreateSupport fields = new IssueFieldsCreateSupport();

    @Override
    public CreateSupportIssueBody issueTypeId(String issueTypeId) {
        IssueType issueType = new IssueType();
        issueType.setId(issueTypeId);
        fields.setIssuetype(issueType);
        return this;
    }

    @Override
    public CreateSupportIssueBody projectId(String projectId) {
        fields.setProject(new ReferenceByIdField((projectId)));
        return this;
    }

    @Override
    public CreateSupportIssueBody summary(String summary) {
        fields.setSummary(summary);
        return this;
    }

    @Override
    public CreateSupportIssueBody description(String description) {
        fields.setDescription(description);
        return this;
    }

    public CreateSupportIssueBody email(String email) {
        fields.setEmail(email);
        return this;
    }

    public CreateSupportIssueBody subjectIdentifier(String sub) {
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
