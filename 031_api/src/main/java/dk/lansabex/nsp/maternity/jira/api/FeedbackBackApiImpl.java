/*
 * Forwards posted feedback to FeedbackService and returns its CreateResponse as JSON. The resource
 * wires its own service field on every call, from a Spring context kept under a fixed
 * servlet-context attribute. A ClientErrorException from the forwarded call becomes a bad-gateway
 * ProblemDetailsException tagged with a fresh error id. Any other exception passes through
 * unchanged.
 */
package dk.lansabex.nsp.maternity.jira.api;

import dk.lansabex.nsp.maternity.facade.common.exception.ProblemDetailsException;
import dk.lansabex.nsp.maternity.facade.common.model.ProblemDetails;
import dk.lansabex.nsp.maternity.jira.model.CreateResponse;
import dk.lansabex.nsp.maternity.jira.model.FeedbackEntity;
import dk.lansabex.nsp.maternity.jira.service.FeedbackService;

import java.util.UUID;

import javax.servlet.ServletContext;
import javax.ws.rs.ClientErrorException;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

@Produces(MediaType.APPLICATION_JSON)
public class FeedbackBackApiImpl implements FeedbackApi {

  private static final Logger LOGGER = Logger.getLogger(FeedbackBackApiImpl.class);

  @Context
  ServletContext servletContext;

  @Autowired
  private FeedbackService service;

  @Override
  public CreateResponse postFeedback(FeedbackEntity feedbackEntity)
  {
    // Must run before the service is used, since the field is only set here; if the attribute is
    // missing or of another type, nothing is injected.
    injectSpringDependencies();
    try {

      return service.createFeedbackEntity(feedbackEntity);

    } catch (ClientErrorException e) {

      // A new UUID per failure goes into both the log line and the problem's debugging field, so
      // an id a client reports can be matched to the logged stack trace.
      String errorId = UUID.randomUUID().toString();

      LOGGER.error(String.format("ERROR_ID=%s Could not post feedback", errorId), e);
      // The detail carries the downstream HTTP status and exception message, e.g. a 404 reply
      // yields a detail containing "404" followed by the message.
      throw new ProblemDetailsException(
          new ProblemDetails()
              .badGateway()
              .title("Der skete en fejl under viderekaldet")
              .detail(String.format("Viderekaldet til Feedback Serveren returnerede en %s: %s", e.getResponse().getStatus(), e.getMessage()))
              .debugging(String.format("ERROR_ID=%s", errorId)), e);
    }
  }

  // Autowires this resource from the Spring context stored on the servlet context, if present.
  private void injectSpringDependencies()
  {
    // SupportApiImpl reads this same attribute key, so both resources are wired from one context.
    Object context = servletContext.getAttribute("ANNOTATION_CONFIG_APPLICATION_CONTEXT_FEEDBACK_SERVICE");
    if (context instanceof AnnotationConfigApplicationContext) {
      AutowireCapableBeanFactory factory = ((AnnotationConfigApplicationContext) context).getAutowireCapableBeanFactory();
      factory.autowireBean(this);
    }
  }

}
