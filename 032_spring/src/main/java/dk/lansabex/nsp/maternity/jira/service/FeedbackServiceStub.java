/*
 * Every method except getSupportCategories is synchronized on the stub, so the feedback list, the
 * ticket map and the ticket counter change together. Feedback is only appended, and its key number
 * is the list's size after the append. Support tickets are numbered from one counter shared by all
 * subjects. They are stored under the subject JiraApiSubjectContext gives when they are created,
 * and read back by the userId the caller passes, so a ticket is found only when the two are equal.
 * createResponse turns each key into the id and key pair that is returned.
 */
package dk.lansabex.nsp.maternity.jira.service;

import dk.lansabex.nsp.maternity.jira.api.JiraApiSubjectContext;
import dk.lansabex.nsp.maternity.jira.model.Category;
import dk.lansabex.nsp.maternity.jira.model.CreateResponse;
import dk.lansabex.nsp.maternity.jira.model.CreateSupportEntityRequest;
import dk.lansabex.nsp.maternity.jira.model.FeedbackEntity;
import dk.lansabex.nsp.maternity.jira.model.SupportEntity;
import dk.lansabex.nsp.maternity.jira.model.UnreadMessagesResponse;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.core.Response;

/**
 * Feedback and support tickets kept in memory instead of in Jira, for a fixed list of categories.
 * Tickets are filed under the caller's subject, as the real service files them; a ticket of an
 * unknown category, or marking an unknown ticket read, fails as the Jira call would (400, 404).
 * No one answers tickets here, so they never have unread messages.
 */
public class FeedbackServiceStub implements FeedbackAndSupportService {

  /**
   * A fixed-size list that getSupportCategories hands out as is, so every caller gets this same
   * instance; ids "1" and "2" are the only values createSupportEntity accepts.
   */
  private static final List<Category> CATEGORIES = Arrays.asList(
      new Category().id("1").name("Teknisk problem"),
      new Category().id("2").name("Spørgsmål om graviditeten"));

  /**
   * Its size after an add is the number in the feedback key, so the first feedback gets
   * "FEEDBACK-1" and the third gets "FEEDBACK-3".
   */
  private final List<FeedbackEntity> feedback = new ArrayList<>();
  /**
   * Keyed by subject; LinkedHashMap keeps subjects in the order their first ticket came, which is
   * the order markAllMessagesAsRead searches them in.
   */
  private final Map<String, List<SupportEntity>> ticketsBySubject = new LinkedHashMap<>();
  /**
   * Starts at 0 and is pre-incremented, so ids run 1, 2, 3 across all subjects; this makes each
   * issue id unique in the stub.
   */
  private int lastTicketId;

  @Override
  public synchronized CreateResponse createFeedbackEntity(FeedbackEntity request) {
    feedback.add(request);
    return createResponse("FEEDBACK-" + feedback.size());
  }

  @Override
  public List<Category> getSupportCategories() {
    return CATEGORIES;
  }

  @Override
  public synchronized List<SupportEntity> getSupportEntities(String userId) {
    // Returns a copy, so callers cannot add to or remove from the stored list, but the tickets in
    // it are the stored objects; an unknown userId gives an empty list.
    return new ArrayList<>(ticketsBySubject.getOrDefault(userId, new ArrayList<>()));
  }

  @Override
  public synchronized CreateResponse createSupportEntity(CreateSupportEntityRequest request) {
    // Matches by id with equals, so a null or unknown category id finds nothing and ends in the
    // 400.
    Category category = CATEGORIES.stream().filter(c -> c.getId().equals(request.getCategoryId())).findFirst()
        .orElseThrow(() -> new BadRequestException("Unknown category " + request.getCategoryId()));
    SupportEntity ticket = new SupportEntity();
    ticket.setIssueId(String.valueOf(++lastTicketId));
    ticket.setTopic(request.getTopic());
    ticket.setDescription(request.getDescription());
    ticket.setEmail(request.getEmail());
    ticket.setCategory(category);
    ticket.setMessages(new ArrayList<>());
    ticket.setUnreadMessages(false);
    ticket.setCreated(LocalDateTime.now(ZoneOffset.UTC));
    // computeIfAbsent creates the subject's list on its first ticket.
    ticketsBySubject.computeIfAbsent(JiraApiSubjectContext.get(), s -> new ArrayList<>()).add(ticket);
    // The fourth ticket overall, for any subject, gets key "SUPPORT-4" and id "4".
    return createResponse("SUPPORT-" + lastTicketId);
  }

  @Override
  public synchronized Response markAllMessagesAsRead(String issueId) {
    // Searches the tickets of every subject, not just the caller's, and takes the first ticket
    // whose issue id matches.
    SupportEntity ticket = ticketsBySubject.values().stream().flatMap(List::stream)
        .filter(t -> t.getIssueId().equals(issueId)).findFirst()
        .orElseThrow(() -> new NotFoundException("Unknown ticket " + issueId));
    ticket.setUnreadMessages(false);
    // Answers 204 No Content with no body.
    return Response.noContent().build();
  }

  @Override
  public synchronized UnreadMessagesResponse getNumberOfUnreadMessages(String userId) {
    UnreadMessagesResponse response = new UnreadMessagesResponse();
    // Reuses getSupportEntities, which is also synchronized; Java monitors are reentrant, so the
    // nested call does not block.
    response.setUnreadMessages((int) getSupportEntities(userId).stream().filter(SupportEntity::getUnreadMessages).count());
    return response;
  }

  private static CreateResponse createResponse(String key) {
    CreateResponse response = new CreateResponse();
    // The id is the text after the first dash, so "SUPPORT-12" gives "12"; a key with no dash
    // would give the whole key, because indexOf returns -1.
    response.setId(key.substring(key.indexOf('-') + 1));
    response.setKey(key);
    return response;
  }
}
