package dk.lansabex.nsp.maternity.jira.service;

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
import dk.lansabex.nsp.maternity.jira.model.JiraToDomainMapper;
import dk.lansabex.nsp.maternity.jira.model.SupportEntity;
import dk.lansabex.nsp.maternity.jira.model.UnreadCommentsResponse;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;

public class JiraServiceImpl implements JiraService {

	private final JiraResource client;

	private final String jiraProjectIdentifier;

	@Autowired
	public JiraServiceImpl(JiraResource jiraResource, String jiraProjectIdentifier) {
		this.client = jiraResource;
		this.jiraProjectIdentifier = jiraProjectIdentifier;
	}

	@Override
	public Response createFeedbackEntity(FeedbackEntity feedbackEntity) throws URISyntaxException {

		CreateIssueBody outgoingBody = new CreateIssueBody().issueTypeId(IssueTypeIdEnum.FEEDBACK.getValue())
				.projectId(jiraProjectIdentifier).summary("RATING SCORE " + feedbackEntity.getRating())
				.description(feedbackEntity.getComment());

		return Response.created(new URI(client.createJiraIssue(outgoingBody).getSelf())).build();
	}

	@Override
	public Response createSupportEntity(CreateSupportEntityRequest incomingBody) throws URISyntaxException {

		CreateSupportIssueBody outgoingBody = new CreateSupportIssueBody().projectId(jiraProjectIdentifier)
				.issueTypeId(incomingBody.getCategoryId()).summary(incomingBody.getTopic())
				.description(incomingBody.getDescription()).email(incomingBody.getEmail())
				.subjectIdentifier(incomingBody.getSubjectIdentifier());

		CreateResponse response = client.createJiraIssue(outgoingBody);

		return Response.created(new URI(response.getSelf())).entity(response).build();
	}

	@Override
	public List<Category> getSupportCategories() {
		GetProjectById issueTypes = client.getIssueTypes(jiraProjectIdentifier);

		List<IssueType> filtered = JiraToDomainMapper.filterIssueTypes(issueTypes.getIssueTypes());
		
		return filtered.stream().map(JiraToDomainMapper::convertIssueTypeToCategory).collect(Collectors.toList());
	}
	
	@Override
	public List<SupportEntity> getSupportEntities(String subjectIdentifier) {
		SearchByQuery issuesBySubject = getIssuesBySubject(subjectIdentifier);
		issuesBySubject.getIssues()
			.forEach((issue) -> {
				issue.setComments(getCommentsByIssuedId(issue.getId()).getComments());				
			});
		return issuesBySubject.mapToSupportEntities();
	}
	
	@Override
	public Response markAllMessagesAsRead(String issueId) {
		CreateSupportIssueBody createSupportIssueBody = new CreateSupportIssueBody();
		createSupportIssueBody.getFields().setLastReadTimeStamp(OffsetDateTime.now().toString());
		
		return client.markAllCommentsAsRead(issueId, createSupportIssueBody);
	}
	
	@Override
	public UnreadCommentsResponse getNumberOfUnreadMessages(String subjectIdentifier) {
		List<SupportEntity> supportEntities = getSupportEntities(subjectIdentifier);
		long count = supportEntities.stream().filter((SupportEntity::isUnreadMessages)).count();
		UnreadCommentsResponse unreadCommentsResponse = new UnreadCommentsResponse();
		unreadCommentsResponse.setUnreadComments(count);
		return unreadCommentsResponse;
	}
	
	
	@Override
	public SearchByQuery getIssuesBySubject(String subjectIdentifier) {
		String querySubjectIdentifier = creatJQLSearchQuery(subjectIdentifier);
		return client.getByQuery(querySubjectIdentifier);
	}
	
	// the value is quoted and escaped so it cannot alter the JQL query
	private String creatJQLSearchQuery(String value) {
		String escaped = value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
		return String.format("cf[%s]~\"%s\"", "10034", escaped);
	}
	
	private GetCommentsById getCommentsByIssuedId(String issueId) {
		return this.client.getCommentsById(issueId);
	}
}
