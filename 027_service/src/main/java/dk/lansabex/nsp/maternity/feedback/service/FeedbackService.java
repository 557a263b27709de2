/*
 * Contract for storing a feedback entity under a caller-supplied id and returning a
 * CreateResponse.
 */
package dk.lansabex.nsp.maternity.feedback.service;

import dk.lansabex.nsp.maternity.feedback.model.CreateResponse;
import dk.lansabex.nsp.maternity.feedback.model.FeedbackEntity;

import javax.ws.rs.ClientErrorException;

public interface FeedbackService {
    /**
     * ClientErrorException is an unchecked JAX-RS exception, so callers are not forced to catch
     * it.
     */
    CreateResponse createFeedbackEntity(String id, FeedbackEntity feedbackEntity) throws ClientErrorException;
}
