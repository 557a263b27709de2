package dk.lansabex.nsp.maternity.jira.service;

import dk.lansabex.nsp.maternity.jira.api.JiraApiSubjectContext;
import dk.lansabex.nsp.maternity.jira.jaxrs.model.requests.CreateIssueBody;
import dk.lansabex.nsp.maternity.jira.jaxrs.model.requests.CreateSupportIssueBody;
import dk.lansabex.nsp.maternity.jira.jaxrs.model.responses.GetCommentsById;
import dk.lansabex.nsp.maternity.jira.jaxrs.model.responses.GetProjectById;
import dk.lansabex.nsp.maternity.jira.jaxrs.model.responses.SearchByQuery;
import dk.lansabex.nsp.maternity.jira.jaxrs.resources.JiraResource;
import dk.lansabex.nsp.maternity.jira.model.Category;
import dk.lansabex.nsp.maternity.jira.model.CreateResponse;
import dk.lansabex.nsp.maternity.jira.model.CreateSupportEntityRequest;
import dk.lansabex.nsp.maternity.jira.model.FeedbackEntity;
import dk.lansabex.nsp.maternity.jira.model.IssueType;
import dk.lansabex.nsp.maternity.jira.model.IssueTypeIdEnum;
import dk.lansabex.nsp.maternity.jira.model.JiraToDomainModelMapper;
import dk.lansabex.nsp.maternity.jira.model.SupportEntity;
import dk.lansabex.nsp.maternity.jira.model.UnreadMessagesResponse;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;

/**
 Provide general feedback and support front-facing endpoints
 */

public class FeedbackAndSupportServiceImpl implements FeedbackAndSupportService {

    private final JiraResource client;
    private final String jiraProjectIdentifier;

    @Autowired
    public FeedbackAndSupportServiceImpl(JiraResource jiraResource, String jiraProjectIdentifier) {
        this.client = jiraResource;
        this.jiraProjectIdentifier = jiraProjectIdentifier;

    }

    public CreateResponse createFeedbackEntity(FeedbackEntity feedbackEntity) {

        CreateIssueBody outgoingBody = new CreateIssueBody()
                .issueTypeId(IssueTypeIdEnum.FEEDBACK.getValue())
                .projectId(jiraProjectIdentifier)
                .summary("RATING SCORE " + feedbackEntity.getRating())
                .description(feedbackEntity.getComment());

        return client.createJiraIssue(outgoingBody);
    }

    public CreateResponse createSupportEntity(CreateSupportEntityRequest incomingBody) {

        CreateSupportIssueBody outgoingBody = new CreateSupportIssueBody()
                .projectId(jiraProjectIdentifier)
                .issueTypeId(incomingBody.getCategoryId())
                .summary(incomingBody.getTopic())
                .description(incomingBody.getDescription())
                .email(incomingBody.getEmail())
                .subjectIdentifier(JiraApiSubjectContext.get());

        CreateResponse response = client.createJiraIssue(outgoingBody);


        return response;

    }

    public List<Category> getSupportCategories() {
        GetProjectById issueTypes = client.getIssueTypes(jiraProjectIdentifier);
        List<IssueType> filtered = JiraToDomainModelMapper.filterIssueTypes(issueTypes.getIssueTypes());
        return filtered.stream().map(JiraToDomainModelMapper::convertIssueTypeToCategory).collect(Collectors.toList());
    }

    public List<SupportEntity> getSupportEntities(String subjectIdentifier) {
        SearchByQuery issuesBySubject = getIssuesBySubject(subjectIdentifier);
        issuesBySubject.getIssues().forEach(issue -> {
            issue.setComments(getCommentsByIssuedId(issue.getId()).getComments());
        });
        return issuesBySubject.mapToSupportEntities();
    }

    public Response markAllMessagesAsRead(String issueId) {
        CreateSupportIssueBody createSupportIssueBody = new CreateSupportIssueBody();
        createSupportIssueBody.getFields().setLastReadTimeStamp(OffsetDateTime.now().toString());
        return client.markAllCommentsAsRead(
                issueId,
                createSupportIssueBody
        );
    }

    public UnreadMessagesResponse getNumberOfUnreadMessages(String subjectIdentifier) {
        List<SupportEntity> supportEntities = getSupportEntities(subjectIdentifier);
        long count = supportEntities.stream().filter(SupportEntity::getUnreadMessages).count();
        UnreadMessagesResponse response = new UnreadMessagesResponse();
        response.setUnreadMessages((int) count);
        return response;
    }

    public SearchByQuery getIssuesBySubject(String subjectIdentifier) {
        String querySubjectIdentifier = creatJQLSearchQuery(subjectIdentifier);
        return client.getByQuery(querySubjectIdentifier);

    }

    private String creatJQLSearchQuery(String value) {
        // quote and escape the value so it cannot alter the JQL query
        String quoted = "\"" + String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        return String.format("cf[%s]~%s","10034",quoted);
    }

    private GetCommentsById getCommentsByIssuedId(String issueId){
        return client.getCommentsById(issueId);
    }

}
