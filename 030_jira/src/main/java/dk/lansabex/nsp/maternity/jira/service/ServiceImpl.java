package dk.lansabex.nsp.maternity.jira.service;

import com.fasterxml.jackson.core.JsonProcessingException;

import dk.lansabex.nsp.maternity.jira.jaxrs.JiraCreateIssueRequestBody;
import dk.lansabex.nsp.maternity.jira.jaxrs.JiraCreateIssueResponse;
import dk.lansabex.nsp.maternity.jira.jaxrs.JiraGetCommentsByIdResponse;
import dk.lansabex.nsp.maternity.jira.jaxrs.JiraGetProjectByIdResponse;
import dk.lansabex.nsp.maternity.jira.jaxrs.JiraSearchByQueryResponse;
import dk.lansabex.nsp.maternity.jira.jaxrs.Resources.JiraResource;
import dk.lansabex.nsp.maternity.jira.model.Category;
import dk.lansabex.nsp.maternity.jira.model.CreateSupportEntityRequest;
import dk.lansabex.nsp.maternity.jira.model.Feedback;
import dk.lansabex.nsp.maternity.jira.model.FeedbackResponse;
import dk.lansabex.nsp.maternity.jira.model.IssueType;
import dk.lansabex.nsp.maternity.jira.model.SupportEntity;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Serves both feedback and support calls against one Jira project through the injected client.
 */
public class ServiceImpl implements FeedbackService, SupportService {

  private final JiraResource client;

  private static final String JIRA_PROJECT_ID = "10000";

  @Autowired
  public ServiceImpl(JiraResource jiraResource) {
    this.client = jiraResource;
  }

  @Override
  public FeedbackResponse create(Feedback feedback) {
    return null;
  }

  /**
   * Create a new Help And Support Request in JIRA
   *
   * @param incomingBody request body
   * @return Response from JIRA containing self URL for the requested Ticket
   * @throws URISyntaxException self parameter from JIRA resource
   */
  @Override
  public Response createSupportTicket(CreateSupportEntityRequest incomingBody) throws URISyntaxException {

    // The subject identifier fills both the email field and the sub field.
    JiraCreateIssueRequestBody outgoingBody =
        new JiraCreateIssueRequestBody()
            .projectId(JIRA_PROJECT_ID)
            .issueTypeId(incomingBody.getCategoryId())
            .summary(incomingBody.getTopic())
            .description(incomingBody.getDescription())
            .email(incomingBody.getSubjectIdentifier())
            .subjectIdentifier(incomingBody.getSubjectIdentifier());

    // Serialising here only checks the body; a failure is printed and the request is still sent.
    try {
      outgoingBody.toJsonString();
    } catch (JsonProcessingException e) {
      e.printStackTrace();
    }

    final JiraCreateIssueResponse response = client.createJiraIssue(outgoingBody);
    System.out.println(response);

    // The 201 Location header comes from the self link Jira returns; a malformed link throws
    // URISyntaxException.
    return Response.created(new URI(response.getSelf()))
        .entity(response)
        .build();
  }

  /**
   * Retrieves all Ticket Categories from JIRA and sends them back to the Facade
   *
   * @return List of Ticket Categories
   */
  @Override
  public List<Category> getSupportCategories() {

    final JiraGetProjectByIdResponse issueTypes = client.getIssueTypes(JIRA_PROJECT_ID);

    return issueTypes.getSupportCategories()
        .stream()
        .map(IssueType::toCategory)
        .collect(Collectors.toList());
  }

  @Override
  public List<SupportEntity> getSupportEntities(String subjectIdentifier) {

    final JiraSearchByQueryResponse issuesByEmail = getIssuesBySubject(subjectIdentifier);
    // Makes one extra comments request per issue found, so cost grows with the number of matches.
    issuesByEmail.getIssues().forEach(issue -> issue.setComments(getCommentsByIssuedId(issue.getId()).getComments()));

    return issuesByEmail.mapToSupportEntities();
  }

  @Override
  public JiraSearchByQueryResponse getIssuesBySubject(String subjectIdentifier) {
    // Searches the custom field with id 10034 for the subject identifier.
    final String querySubjectIdentifier = creatJQLSearchQuery(subjectIdentifier, "10034");
    return client.getByQuery(querySubjectIdentifier);
  }

  /**
   * Builds a JQL text-contains clause on a custom field, e.g. field 10034 and value a"b gives
   * cf[10034]~"a\"b". Backslashes are escaped before quotes so the added escapes are not doubled.
   * A null value is formatted as the text null.
   */
  private String creatJQLSearchQuery(final String value, final String fieldID) {
    // quote and escape the value so it is treated as a single search term
    final String escaped = value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
    return String.format("cf[%s]~\"%s\"", fieldID, escaped);
  }

  private String mapEmailToUnicode(final String mail) {
    return mail.replace("@", "\\u0040");
  }

  private JiraGetCommentsByIdResponse getCommentsByIssuedId(String issueId) {
    return client.getCommentsById(issueId);
  }
}
