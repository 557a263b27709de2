/*
 * JAX-RS resource that serves the current patient's checklists as JSON under
 * /configuration/check-lists and delegates all data work to ChecklistService. The JAX-RS runtime
 * creates the instance, so init must first pull the Spring service in from an application context
 * stored on the servlet context; both list and update rely on that wiring. The patient is always
 * taken from the HTTP session through SessionContext, never from request parameters. update turns
 * a ResourceNotFoundException into a 404 problem-details body whose random error id is also
 * logged.
 */
package dk.lansabex.nsp.maternity.configuration.api;

import dk.lansabex.nsp.maternity.configuration.exceptions.ResourceNotFoundException;
import dk.lansabex.nsp.maternity.configuration.service.ChecklistService;
import dk.lansabex.nsp.maternity.facade.common.jaxrs.PATCH;
import dk.lansabex.nsp.maternity.facade.common.model.ProblemDetails;
import dk.lansabex.nsp.maternity.facade.common.util.Problems;
import dk.lansabex.nsp.maternity.facade.common.util.SessionContext;

import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

@Path("/configuration/check-lists")
@Produces(MediaType.APPLICATION_JSON)
public class ChecklistApi {

    private static final Logger LOGGER = Logger.getLogger(ChecklistApi.class);

    @Context
    ServletContext servletContext;

    /**
     * Filled only by init's autowireBean call; if the servlet attribute is missing, the field
     * stays unset.
     */
    @Autowired
    private ChecklistService service;

    @PostConstruct
    public void init() {

        Object context = servletContext.getAttribute("ANNOTATION_CONFIG_APPLICATION_CONTEXT_CONFIGURATION_SERVICE");
        // The instanceof test also covers a null attribute, so a missing context is skipped
        // silently rather than failing at startup.
        if (context instanceof AnnotationConfigApplicationContext) {
            ((AnnotationConfigApplicationContext)context).getAutowireCapableBeanFactory().autowireBean(this);
        }

    }

    /**
     * Get the checklists of the patient
     *
     * @param httpServletRequest the request
     * @return HTTP 200 with the checklists as payload
     */
    @GET
    @Path("/list")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response list(@Context HttpServletRequest httpServletRequest) {
        // The session supplies the patient identifier, so the list is scoped to whoever owns the
        // session.
        return Response.ok(service.list(SessionContext.extractPatientIdentifierFromSession(httpServletRequest))).build();
    }

    /**
     * Update a checkbox item
     *
     * @param httpServletRequest the request
     * @param checklistId the id of the checklist
     * @param itemId the id of the checkbox item you want to update
     * @param value the value (state) you want to set
     * @return HTTP 200 with the updated item as payload,
     * or HTTP 404 if the checklist could not be found.
     */
    @PATCH
    @Path("/{checklistId}/items/{itemId}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response update(
            @Context HttpServletRequest httpServletRequest,
            @PathParam("checklistId") String checklistId,
            @PathParam("itemId") String itemId,
            @QueryParam("value") boolean value) {

        // Only ResourceNotFoundException is mapped here; any other exception propagates to the
        // JAX-RS runtime.
        try {
            // value is a primitive query parameter, so a request without ?value= arrives as false
            // rather than failing.
            return Response.ok(service.update(
                    SessionContext.extractPatientIdentifierFromSession(httpServletRequest),
                            checklistId,
                            itemId,
                            value))
                    .build();
        } catch (ResourceNotFoundException e) {
            // The same random UUID goes into the log line and the response detail, letting a
            // reported error be matched to its log entry.
            String errorId = UUID.randomUUID().toString();
            LOGGER.warn(String.format("ERROR_ID=%s Failed to find the checklist", errorId), e);
            // The 404 body is a ProblemDetails with a Danish title and detail, typed with the
            // not-found.html problem page.
            return Response
                    .status(Status.NOT_FOUND)
                    .entity(new ProblemDetails()
                            .notFound()
                            .title("Checklisten kunne ikke findes")
                            .detail(String.format(
                                    "Vi kunne ikke finde en checkliste med indhold som matcher parametrene. Fejl-id'et er '%s'",
                                    errorId))
                            .type(Problems.typeFor("not-found.html")))
                    .build();
        }
    }
}
