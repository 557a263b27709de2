/*
 * Handles feedback posts by first autowiring itself from a Spring application context kept in the
 * servlet context, then passing the platform header and entity to the feedback service. A client
 * error from the downstream call is logged under a fresh error id and rethrown as a bad-gateway
 * problem response.
 */
package dk.lansabex.nsp.api;

import dk.lansabex.nsp.maternity.facade.common.exception.ProblemDetailsException;
import dk.lansabex.nsp.maternity.facade.common.model.ProblemDetails;
import dk.lansabex.nsp.maternity.feedback.api.FeedbackApi;
import dk.lansabex.nsp.maternity.feedback.model.CreateResponse;
import dk.lansabex.nsp.maternity.feedback.model.FeedbackEntity;
import dk.lansabex.nsp.maternity.feedback.service.FeedbackService;

import java.util.UUID;

import javax.servlet.ServletContext;
import javax.ws.rs.ClientErrorException;
import javax.ws.rs.core.Context;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class FeedbackApiImpl implements FeedbackApi {
	private static final Logger LOGGER = Logger.getLogger(FeedbackApiImpl.class);
	@Context
	ServletContext servletContext;
	@Autowired
	private FeedbackService service;

	/**
	 * Autowiring happens only when the attribute holds an AnnotationConfigApplicationContext;
	 * otherwise service keeps whatever value it had, possibly null.
	 */
	private void injectSpringDependencies() {
		Object o = servletContext.getAttribute("ANNOTATION_CONFIG_APPLICATION_CONTEXT_FEEDBACK_SERVICE");
		if (o instanceof AnnotationConfigApplicationContext) {
			((AnnotationConfigApplicationContext) o).getAutowireCapableBeanFactory().autowireBean(this);
		}
	}

	@Override
	public CreateResponse postFeedback(String xPlatform, FeedbackEntity feedbackEntity) {
		// Runs on every request, before service is touched, so the field is filled even when the
		// container never autowires this instance.
		injectSpringDependencies();
		try {
			return service.createFeedbackEntity(xPlatform, feedbackEntity);
		} catch (ClientErrorException e) {
			// The same id goes into both the log line and the debugging field, so a client report
			// can be matched to its logged stack trace.
			String errorId = UUID.randomUUID().toString();
			LOGGER.error(String.format("ERROR_ID=%s Could not post feedback", errorId), e);
			throw new ProblemDetailsException(
					new ProblemDetails().badGateway().title("Der skete en fejl under viderekaldet")
							.detail(String.format("Viderekaldet til Feedback Serveren returnerede en %s: %s",
									e.getResponse().getStatus(), e.getMessage()))
							.debugging(String.format("ERROR_ID=%s", errorId)),
					e);
		}
	}

}
