/*
 * Serves a JAX-RS feedback endpoint that hands each request to a Spring-managed service, which is
 * wired in after construction from an application context stored on the servlet context. A missing
 * platform header, or an IllegalArgumentException from the service, becomes a 400 problem
 * response. A ClientErrorException from the downstream call becomes a 502 problem response
 * carrying the upstream status and message.
 */
package dk.lansabex.nsp.maternity.feedback.api;

import dk.lansabex.nsp.maternity.facade.common.exception.ProblemDetailsException;
import dk.lansabex.nsp.maternity.facade.common.exception.ProblemDetailsExceptions;
import dk.lansabex.nsp.maternity.facade.common.model.ProblemDetails;
import dk.lansabex.nsp.maternity.facade.common.model.ProblemDetailsInvalidparams;
import dk.lansabex.nsp.maternity.facade.common.util.Logging;
import dk.lansabex.nsp.maternity.feedback.model.CreateResponse;
import dk.lansabex.nsp.maternity.feedback.model.FeedbackEntity;
import dk.lansabex.nsp.maternity.feedback.service.FeedbackService;

import javax.annotation.PostConstruct;
import javax.servlet.ServletContext;
import javax.ws.rs.ClientErrorException;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.ClassPathXmlApplicationContext;

@Path("/feedback/v1")
public class FeedbackApiImpl implements FeedbackApi {
    private static final Logger LOGGER = Logger.getLogger(FeedbackApiImpl.class);

    @Context
    ServletContext servletContext;

    @Autowired
    private FeedbackService service;

    /**
     * Runs after JAX-RS has injected servletContext, so the attribute lookup can work. If the
     * attribute is absent or of another type, nothing is autowired and service stays unset.
     */
    @PostConstruct
    private void injectSpringDependencies() {
        Object o = servletContext.getAttribute("APPLICATION_CONTEXT_WEB_FACADE");
        if (o instanceof ClassPathXmlApplicationContext) {
            ClassPathXmlApplicationContext ctx = (ClassPathXmlApplicationContext) o;
            ctx.getAutowireCapableBeanFactory().autowireBean(this);
        }
    }

    @Override
    public CreateResponse postFeedback(String xPlatform, FeedbackEntity feedbackEntity) {
        // A null header is rejected before the service is called.
        if (xPlatform == null) {
            throw createBadHeaderException();
        }
        try {
            return service.createFeedbackEntity(xPlatform, feedbackEntity);
        } catch (ClientErrorException e) {
            // The logging helper both logs the exception and returns the debug text that is
            // attached to the 502 body.
            String debugMessage = Logging.logExceptionAndCreateDebugMessage(LOGGER, e, "Fejl fra jira klient");
            throw new ProblemDetailsException(new ProblemDetails().badGateway()
                    .title("Der skete en fejl under viderekaldet")
                    .detail(String.format("Viderekaldet til Feedback Serveren returnerede en %s: %s", e.getResponse().getStatus(), e.getMessage()))
                    .debugging(debugMessage), e);

        } catch (IllegalArgumentException e){
            // The service signals an unrecognised platform value this way, so it gets the same 400
            // as a missing header.
            throw createBadHeaderException();
        }
    }

    /**
     * Each call builds a fresh 400 exception whose single invalid-param entry points at the
     * X-Platform header.
     */
    private ProblemDetailsException createBadHeaderException() {
        ProblemDetailsException exception = ProblemDetailsExceptions.badRequest();
        exception.getDetails().detail("Bad header or missing header").addInvalidParamsItem(new ProblemDetailsInvalidparams()
                .name("Platform")
                .path("header:X-Platform")
                .reason("Bad header provided. Must match ios, android or web")
        );
        return exception;
    }
}
