package dk.lansabex.nsp.maternity.jira.jaxrs.model.requests;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import dk.lansabex.nsp.maternity.jira.model.IssueType;
import dk.lansabex.nsp.maternity.jira.model.ReferenceByIdField;

/**
This model represents the body that is send to jira.
 It thus has fields that represent the fields in the JIRA api
 */

public class CreateIssueBody {

    private IssueFieldsCreate fields = new IssueFieldsCreate();

    public CreateIssueBody() {

    }

    public CreateIssueBody issueTypeId(String issueTypeId){
        IssueType issueType = new IssueType();
        issueType.setId(issueTypeId);
        fields.setIssuetype(issueType);
        return this;
    }

    public CreateIssueBody projectId(String projectId){
        fields.setProject(new ReferenceByIdField((projectId)));
        return this;
    }

    public CreateIssueBody summary(String summary){
        fields.setSummary(summary);
        return this;
    }

    public CreateIssueBody description(String description){
        fields.setDescription(description);
        return this;
    }

    public String toJsonString() throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.writeValueAsString(this);
    }


    public IssueFieldsCreate getFields() {
        return fields;
    }
}
