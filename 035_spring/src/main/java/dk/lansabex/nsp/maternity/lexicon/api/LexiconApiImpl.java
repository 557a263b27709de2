/*
 * Serves GET /lexicon/v1 and /lexicon/v1/categories as JSON, passing the query parameters
 * unchanged to the LexiconService. JAX-RS does not set the service: after the servlet context is
 * injected, the @PostConstruct hook autowires this resource from the Spring context stored under a
 * fixed attribute, so that hook must run before any request. The query's checked exceptions become
 * problem-details exceptions: an illegal parameter value becomes a bad request that carries its
 * message, and a lost connection becomes a 502.
 */
package dk.lansabex.nsp.maternity.lexicon.api;

import dk.lansabex.nsp.maternity.facade.common.exception.ProblemDetailsException;
import dk.lansabex.nsp.maternity.facade.common.exception.ProblemDetailsExceptions;
import dk.lansabex.nsp.maternity.lexicon.exceptions.IllegalParameterValueException;
import dk.lansabex.nsp.maternity.lexicon.exceptions.NoConnectionToServiceException;
import dk.lansabex.nsp.maternity.lexicon.model.Catalogue;
import dk.lansabex.nsp.maternity.lexicon.model.Category;
import dk.lansabex.nsp.maternity.lexicon.service.LexiconService;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.servlet.ServletContext;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The lexicon of the facades: the catalogue of articles and its categories, from the
 * LexiconService of the context that the lexicon's SpringContext stores in the servlet context.
 */
@Path("/lexicon/v1")
@Produces(MediaType.APPLICATION_JSON)
public class LexiconApiImpl {
    /**
     * Handed to createProblemDetailsException in the 502 case.
     */
    private static final Logger LOGGER = Logger.getLogger(LexiconApiImpl.class);

    @Context
    ServletContext servletContext;

    /**
     * Filled by the autowireBean call in the hook below.
     */
    @Autowired
    private LexiconService service;

    @PostConstruct
    private void injectSpringDependencies() {
        // The attribute name must match the one the lexicon's SpringContext stores its context
        // under; if the attribute is missing or of another type, nothing is autowired and service
        // stays null.
        Object o = servletContext.getAttribute("ANNOTATION_CONFIG_APPLICATION_CONTEXT_LEXICON_SERVICE");
        if (o instanceof AnnotationConfigApplicationContext) {
            ((AnnotationConfigApplicationContext) o).getAutowireCapableBeanFactory().autowireBean(this);
        }
    }

    @GET
    public Catalogue query(@QueryParam("version") Integer version, @QueryParam("query") String query,
                           @QueryParam("codes") List<String> codes, @QueryParam("categories") List<String> categories,
                           @QueryParam("language") String language) {
        try {
            return service.query(version, query, codes, categories, language);
        } catch (IllegalParameterValueException e) {
            // The exception's message, such as "language en is not offered", becomes the problem's
            // detail.
            ProblemDetailsException exception = ProblemDetailsExceptions.badRequest();
            exception.getDetails().detail(e.getMessage());
            throw exception;
        } catch (NoConnectionToServiceException e) {
            // Reports status 502 with this title and detail and passes on the cause.
            throw ProblemDetailsException.createProblemDetailsException(LOGGER, "No connection to the lexicon service",
                    "The lexicon service could not be reached", e, 502);
        }
    }

    @GET
    @Path("/categories")
    public List<Category> getCategories() {
        // Passes the service's list through; no exception is translated here.
        return service.getCategories();
    }
}
