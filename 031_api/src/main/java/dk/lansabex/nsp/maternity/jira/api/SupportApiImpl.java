/*
 * Serves support operations: marking an issue's messages as read, listing categories, listing
 * support entities, creating one, and counting unread messages. Each method first autowires the
 * resource from the Spring context on the servlet context, then delegates to SupportService. A
 * ClientErrorException from the service is logged and rethrown as a ProblemDetailsException with
 * status 502 only. The entity list and unread count are taken for the subject returned by
 * JiraApiSubjectContext.get() at call time. createSupportEntity also maps URISyntaxException to
 * 500.
 */
package dk.lansabex.nsp.maternity.jira.api;

import dk.lansabex.nsp.maternity.facade.common.exception.ProblemDetailsException;
import dk.lansabex.nsp.maternity.facade.common.model.ProblemDetails;
import dk.lansabex.nsp.maternity.jira.model.Category;
import dk.lansabex.nsp.maternity.jira.model.CreateResponse;
import dk.lansabex.nsp.maternity.jira.model.CreateSupportEntityRequest;
import dk.lansabex.nsp.maternity.jira.model.SupportEntity;
import dk.lansabex.nsp.maternity.jira.model.UnreadMessagesResponse;
import dk.lansabex.nsp.maternity.jira.service.SupportService;

import java.net.URISyntaxException;
import java.util.List;

import javax.servlet.ServletContext;
import javax.ws.rs.ClientErrorException;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

@Produces(MediaType.APPLICATION_JSON)
public class SupportApiImpl implements SupportApi {

  private static final Logger LOGGER = Logger.getLogger(SupportApiImpl.class);

  @Context
  ServletContext servletContext;

  @Autowired
  private SupportService service;

  // Autowires this resource from the Spring context stored on the servlet context, if present.
  public void injectSpringDependencies()
  {
    // Same attribute key as in FeedbackBackApiImpl. Unlike there, this method is public, and a
    // context of another type leaves the service field untouched.
    Object context = servletContext.getAttribute("ANNOTATION_CONFIG_APPLICATION_CONTEXT_FEEDBACK_SERVICE");
    if (context instanceof AnnotationConfigApplicationContext) {
      AutowireCapableBeanFactory factory = ((AnnotationConfigApplicationContext) context).getAutowireCapableBeanFactory();
      factory.autowireBean(this);
    }
  }

  /**
   * Returns nothing on success; the only signal to the caller is the absence of an exception.
   */
  public void markMessagesAsReadPut(String issueId) {

    injectSpringDependencies();

    try {

      service.markAllMessagesAsRead(issueId);
      return;

    } catch (ClientErrorException e) {
      // Every method here logs this same text, so only the attached stack trace shows which
      // service call failed.
      LOGGER.error("Could not post Jira issue", e);
      // Only the status is set: no title, detail or error id, unlike the feedback resource's
      // problem.
      throw new ProblemDetailsException(new ProblemDetails().status(Response.Status.BAD_GATEWAY.getStatusCode()), e);
    }
  }

  public List<Category> getSupportCategories() {

    injectSpringDependencies();

    try {

      return service.getSupportCategories();

     } catch (ClientErrorException e) {
      LOGGER.error("Could not post Jira issue", e);
      throw new ProblemDetailsException(new ProblemDetails().status(Response.Status.BAD_GATEWAY.getStatusCode()), e);

    }
  }

  public List<SupportEntity> getSupportEntities() {

    injectSpringDependencies();

    try {

      // The list is scoped to whatever subject JiraApiSubjectContext holds for the current call
      // rather than to a request parameter.
      return service.getSupportEntities(JiraApiSubjectContext.get());

    } catch (ClientErrorException e) {
      LOGGER.error("Could not post Jira issue", e);
      throw new ProblemDetailsException(new ProblemDetails().status(Response.Status.BAD_GATEWAY.getStatusCode()), e);
    }
  }

  public CreateResponse createSupportEntity(CreateSupportEntityRequest createSupportEntityRequest) {

    injectSpringDependencies();

    try {

      return service.createSupportEntity(createSupportEntityRequest);

    } catch (ClientErrorException e) {

      LOGGER.error("Could not post Jira issue", e);
      throw new ProblemDetailsException(new ProblemDetails().status(Response.Status.BAD_GATEWAY.getStatusCode()), e);

    } catch (URISyntaxException e) {

      // Not logged here; a URISyntaxException maps to 500, while client errors map to 502.
      throw new ProblemDetailsException(new ProblemDetails().status(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()), e);
    }
  }

  public UnreadMessagesResponse getUnreadMessages() {

    injectSpringDependencies();

    try {

      // The unread count uses the same subject lookup as getSupportEntities.
      return service.getNumberOfUnreadMessages(JiraApiSubjectContext.get());

    } catch (ClientErrorException e) {
      LOGGER.error("Could not post Jira issue", e);
      throw new ProblemDetailsException(new ProblemDetails().status(Response.Status.BAD_GATEWAY.getStatusCode()), e);
    }
  }
}
