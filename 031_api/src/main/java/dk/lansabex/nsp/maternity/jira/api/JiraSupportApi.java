/*
 * Serves the /support endpoints, which create a support entity, list support entities, count
 * unread messages, mark one issue's messages as read and list support categories, each by
 * delegating to a Spring-managed SupportService. The subject identifier is never read from the
 * request; create, list and unread-count calls take it from JiraApiSubjectContext. The service is
 * injected after construction in the same way as in JiraFeedbackApi, using the same
 * servlet-context attribute. A ClientErrorException from any endpoint is logged and rethrown as a
 * ProblemDetailsException whose status is always 502, whatever status the upstream call returned.
 */
package dk.lansabex.nsp.maternity.jira.api;

import static javax.ws.rs.core.Response.Status.BAD_GATEWAY;

import dk.lansabex.nsp.maternity.facade.common.exception.ProblemDetailsException;
import dk.lansabex.nsp.maternity.facade.common.model.ProblemDetails;
import dk.lansabex.nsp.maternity.jira.model.CreateSupportEntityRequest;
import dk.lansabex.nsp.maternity.jira.service.SupportService;

import java.net.URISyntaxException;

import javax.annotation.PostConstruct;
import javax.servlet.ServletContext;
import javax.ws.rs.ClientErrorException;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

@Path("/support")
@Produces(MediaType.APPLICATION_JSON)
public class JiraSupportApi {

    private static final Logger LOGGER = Logger.getLogger(JiraFeedbackApi.class);

    @Context
    ServletContext servletContext;

    @Autowired
    private SupportService service;

    // Injects Spring beans from the application context stored on the servlet context
    @PostConstruct
    public void init() {
        // Uses the same attribute name as JiraFeedbackApi, so both resources are wired from one
        // Spring context.
        final Object o = servletContext.getAttribute("ANNOTATION_CONFIG_APPLICATION_CONTEXT_FEEDBACK_SERVICE");
        if (o instanceof AnnotationConfigApplicationContext) {
            ((AnnotationConfigApplicationContext) o).getAutowireCapableBeanFactory().autowireBean(this);
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createSupportEntity(final CreateSupportEntityRequest body) {
        try {
            // Any subject identifier the client put in the body is replaced by the one from
            // JiraApiSubjectContext before the service sees it.
            body.setSubjectIdentifier(JiraApiSubjectContext.get());
            return service.createSupportEntity(body);
        } catch (final ClientErrorException e) {
            LOGGER.error("Could not post Jira issue", e);
            // The upstream status is dropped, so a 400 and a 404 from the service call both become
            // 502.
            throw new ProblemDetailsException(new ProblemDetails().status(BAD_GATEWAY.getStatusCode()), e);
        } catch (URISyntaxException e) {
            // Only this endpoint handles URISyntaxException, and it returns an empty 500 without
            // logging.
            return Response.status(500).build();
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSupportEntities() {
        try {
            // Whatever the service returns for the current subject is sent as the body of a 200
            // response.
            return Response.ok(service.getSupportEntities(JiraApiSubjectContext.get())).build();
        } catch (final ClientErrorException e) {
            LOGGER.error("Could not post Jira issue", e);
            throw new ProblemDetailsException(new ProblemDetails().status(BAD_GATEWAY.getStatusCode()), e);
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/unreadMessages")
    public Response getNumberOfUnreadComments() {
        try {
            // The unread count is computed for the current subject and sent as the body of a 200
            // response.
            return Response.ok(service.getNumberOfUnreadMessages(JiraApiSubjectContext.get())).build();
        } catch (final ClientErrorException e) {
            LOGGER.error("Could not post Jira issue", e);
            throw new ProblemDetailsException(new ProblemDetails().status(BAD_GATEWAY.getStatusCode()), e);
        }
    }

    @PUT
    @Path("/{id}/markMessagesAsRead")
    public Response markCommentAsRead(@PathParam("id") final String issueId) {
        try {
            // The path id goes to the service unchanged, and the service's Response is returned as
            // built, so its status and body form the reply.
            return service.markAllMessagesAsRead(issueId);
        } catch (final ClientErrorException e) {
            LOGGER.error("Could not post Jira issue", e);
            throw new ProblemDetailsException(new ProblemDetails().status(BAD_GATEWAY.getStatusCode()), e);
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/category")
    public Response getSupportCategories() {
        try {
            // Categories are fetched without a subject identifier, so every caller gets the same
            // list.
            return Response.ok(service.getSupportCategories()).build();
        } catch (final ClientErrorException e) {
            LOGGER.error("Could not post Jira issue", e);
            throw new ProblemDetailsException(new ProblemDetails().status(BAD_GATEWAY.getStatusCode()), e);
        }
    }

}
