/*
 * Service-side contract behind the support endpoints. Unlike SupportApi, the listing and
 * unread-count methods take the user id explicitly, and markAllMessagesAsRead returns a raw JAX-RS
 * Response.
 */
package dk.lansabex.nsp.maternity.jira.service;

import dk.lansabex.nsp.maternity.jira.model.Category;
import dk.lansabex.nsp.maternity.jira.model.CreateResponse;
import dk.lansabex.nsp.maternity.jira.model.CreateSupportEntityRequest;
import dk.lansabex.nsp.maternity.jira.model.SupportEntity;
import dk.lansabex.nsp.maternity.jira.model.UnreadMessagesResponse;

import java.net.URISyntaxException;
import java.util.List;

import javax.ws.rs.ClientErrorException;
import javax.ws.rs.core.Response;

public interface SupportService {

    List<Category> getSupportCategories();

    List<SupportEntity> getSupportEntities(String userId) throws ClientErrorException;

    /**
     * URISyntaxException is the only checked exception here, so every caller of
     * createSupportEntity must catch or declare it.
     */
    CreateResponse createSupportEntity(CreateSupportEntityRequest request) throws URISyntaxException, ClientErrorException;

    Response markAllMessagesAsRead(String request) throws ClientErrorException;

    UnreadMessagesResponse getNumberOfUnreadMessages(String userId) throws ClientErrorException;
    
}
