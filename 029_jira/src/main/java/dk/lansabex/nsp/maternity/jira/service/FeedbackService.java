/*
 * Service-side contract that stores a FeedbackEntity and returns a CreateResponse; the listed
 * ClientErrorException is unchecked.
 */
package dk.lansabex.nsp.maternity.jira.service;

import dk.lansabex.nsp.maternity.jira.model.CreateResponse;
import dk.lansabex.nsp.maternity.jira.model.FeedbackEntity;

import javax.ws.rs.ClientErrorException;

public interface FeedbackService {

    CreateResponse createFeedbackEntity(FeedbackEntity request) throws ClientErrorException;
}
