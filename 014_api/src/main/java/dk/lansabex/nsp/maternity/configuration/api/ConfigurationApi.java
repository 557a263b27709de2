/*
 * Serves REST endpoints under /configuration that read and write per-episode checklist items and a
 * PDF indicator, and clear all stored state. Each handler picks an episode id from the
 * X-Episode-Of-Care-Identifier header and passes it to ConfigurationService. The service builds
 * the HTTP Response itself. The service is wired in by init from a Spring context kept in the
 * servlet context, so init has to run before any request reaches a handler.
 */
package dk.lansabex.nsp.maternity.configuration.api;

import dk.lansabex.nsp.maternity.configuration.model.CheckListItem;
import dk.lansabex.nsp.maternity.configuration.model.PDFIndicator;
import dk.lansabex.nsp.maternity.configuration.service.ConfigurationService;

import javax.annotation.PostConstruct;
import javax.servlet.ServletContext;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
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

@Path("/configuration")
public class ConfigurationApi {

    private static final Logger LOGGER = Logger.getLogger(ConfigurationApi.class);

    /**
     * Injected by the JAX-RS runtime; init reads the Spring context from it.
     */
    @Context
    ServletContext servletContext;


    @Autowired
    private ConfigurationService service;

    @PostConstruct
    public void init() {
        Object o = servletContext.getAttribute("ANNOTATION_CONFIG_APPLICATION_CONTEXT_CONFIGURATION_SERVICE");
        if (o instanceof AnnotationConfigApplicationContext) {
            ((AnnotationConfigApplicationContext) o).getAutowireCapableBeanFactory().autowireBean(this);
        }

    }

    @Path("/checklist")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCheckedCheckListEntities(@HeaderParam("X-Episode-Of-Care-Identifier") String episodeOfCareIdentifier) {
        // A missing header falls back to the fixed id "development", so header-less requests all
        // share one episode's state.
        String id = episodeOfCareIdentifier != null ? episodeOfCareIdentifier : "development";
        return service.getCheckedCheckListEntities(id);
    }

    @Path("/checklist/{checklistId}")
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateOrCreateCheckListItem(@HeaderParam("X-Episode-Of-Care-Identifier") String episodeOfCareIdentifier,
                                                @PathParam("checklistId") String checklistId, CheckListItem checkListItem) {
        // Same header fallback as the GET; the service receives the episode id and the request
        // body only.
        String id = episodeOfCareIdentifier != null ? episodeOfCareIdentifier : "development";
        return service.updateOrCreateCheckListItem(id, checkListItem);
    }


    // PDF
    @Path("/pdf")
    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateOrCreatePdfIndicator(@HeaderParam("X-Episode-Of-Care-Identifier") String episodeOfCareIdentifier, PDFIndicator pdfIndicator) {
        String id = episodeOfCareIdentifier != null ? episodeOfCareIdentifier : "development";
        return service.updateOrCreatePdfFlag(id, pdfIndicator);

    }


    // PDF
    @Path("/pdf")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getPdfIndicator(@HeaderParam("X-Episode-Of-Care-Identifier") String episodeOfCareIdentifier) {
        String id = episodeOfCareIdentifier != null ? episodeOfCareIdentifier : "development";
        return service.getPdfFlag(id);
    }


    /**
     * Bound to the /configuration root path. No episode id is passed, so the service call is not
     * limited to one episode.
     */
    @DELETE
    public Response deleteAllState() {
        return service.deleteAllState();
    }

}
