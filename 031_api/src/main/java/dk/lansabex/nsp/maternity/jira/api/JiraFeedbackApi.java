/*
 * Accepts feedback as a JSON POST under /feedback, passes it to a Spring-managed FeedbackService
 * and returns that service's Response unchanged. JAX-RS creates this resource, not Spring, so init
 * fetches the Spring context from a servlet-context attribute and autowires the service field
 * before any request is handled. A ClientErrorException from the service is logged and rethrown as
 * a ProblemDetailsException with the same HTTP status, and a URISyntaxException becomes an empty
 * 500.
 */
package dk.lansabex.nsp.maternity.jira.api;

import dk.lansabex.nsp.maternity.facade.common.exception.ProblemDetailsException;
import dk.lansabex.nsp.maternity.facade.common.model.ProblemDetails;
import dk.lansabex.nsp.maternity.jira.model.FeedbackEntity;
import dk.lansabex.nsp.maternity.jira.service.FeedbackService;

import java.net.URISyntaxException;

import javax.annotation.PostConstruct;
import javax.servlet.ServletContext;
import javax.ws.rs.ClientErrorException;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

@Path("/feedback")
@Produces(MediaType.APPLICATION_JSON)
public class JiraFeedbackApi {

    private static final Logger LOGGER = Logger.getLogger(JiraFeedbackApi.class);

    @Context
    ServletContext servletContext;

    @Autowired
    private FeedbackService service;

    // Injects Spring beans from the application context stored on the servlet context
    @PostConstruct
    public void init() {
        final Object o = servletContext.getAttribute("ANNOTATION_CONFIG_APPLICATION_CONTEXT_FEEDBACK_SERVICE");
        // If the attribute is absent or of another type, nothing is injected and service stays
        // null for every later request.
        if (o instanceof AnnotationConfigApplicationContext) {
            ((AnnotationConfigApplicationContext) o).getAutowireCapableBeanFactory().autowireBean(this);
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createFeedback(FeedbackEntity feedbackEntity) {
        try {
            return service.createFeedbackEntity(feedbackEntity);
        } catch (final ClientErrorException e) {
            LOGGER.error("Could not post feedback", e);
            // The upstream status is copied, so a 404 from the service call yields problem details
            // with status 404.
            throw new ProblemDetailsException(new ProblemDetails().status(e.getResponse().getStatus()), e);
        } catch (URISyntaxException e) {
            // Returns an empty 500 without logging the exception.
            return Response.status(500).build();
        }

    }
}
