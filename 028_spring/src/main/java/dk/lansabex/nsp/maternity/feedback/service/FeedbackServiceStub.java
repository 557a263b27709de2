package dk.lansabex.nsp.maternity.feedback.service;

import dk.lansabex.nsp.maternity.facade.common.util.Headers;
import dk.lansabex.nsp.maternity.feedback.model.CreateResponse;
import dk.lansabex.nsp.maternity.feedback.model.FeedbackEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Feedback kept in memory instead of in Jira. Like the real service it accepts only the platforms
 * the header names (ios, ipados, android, web) and answers with the new entry's id and key.
 */
public class FeedbackServiceStub implements FeedbackService {

  private final List<FeedbackEntity> feedback = new ArrayList<>();

  @Override
  public synchronized CreateResponse createFeedbackEntity(String platform, FeedbackEntity feedbackEntity) {
    Headers.getPlatform(platform);
    feedback.add(feedbackEntity);
    CreateResponse response = new CreateResponse();
    response.setId(String.valueOf(feedback.size()));
    response.setKey("FEEDBACK-" + feedback.size());
    return response;
  }
}
