/*
 * Turns a feedback submission into an issue-creation request and posts it through the injected
 * client proxy. createFeedbackEntity builds the body with getCreateIssueBody, which takes the
 * issue type and project from configuration values read once at construction. It also derives the
 * summary from the comment, adds the rating as a label and maps the platform header to a component
 * id. The reply of the remote call is returned unchanged.
 */
package dk.lansabex.nsp.maternity.feedback.service;

import dk.lansabex.nsp.maternity.cfg.AppConfiguration;
import dk.lansabex.nsp.maternity.facade.common.util.Headers;
import dk.lansabex.nsp.maternity.feedback.jaxrs.resources.JiraResource;
import dk.lansabex.nsp.maternity.feedback.model.CreateResponse;
import dk.lansabex.nsp.maternity.feedback.model.FeedbackEntity;
import dk.lansabex.nsp.maternity.feedback.model.jira.CreateIssueBody;
import dk.lansabex.nsp.maternity.feedback.model.jira.ReferenceByIdField;

import javax.validation.constraints.NotNull;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class FeedbackServiceImpl implements FeedbackService {

    private final JiraResource client;
    /**
     * Fetched once in the constructor, whereas the component ids are read from appConfiguration on
     * every request.
     */
    private final String jiraProjectIdentifier;
    private final String feedbackIssueId;
    private final AppConfiguration appConfiguration;
    private static final  Logger LOGGER = org.apache.log4j.Logger.getLogger(FeedbackServiceImpl.class);

    @Autowired
    public FeedbackServiceImpl(JiraResource jiraResource, AppConfiguration appConfiguration) {
        this.client = jiraResource;
        this.appConfiguration = appConfiguration;
        this.feedbackIssueId = appConfiguration.getJiraFeedbackIssueId();
        this.jiraProjectIdentifier = appConfiguration.getJiraProjectIdentifier();
    }

    @Override
    public CreateResponse createFeedbackEntity(@NotNull String xPlatform, FeedbackEntity feedbackEntity) {
        CreateIssueBody outgoingBody = getCreateIssueBody(xPlatform, feedbackEntity);
        // toJsonString runs even when debug logging is off, because the format argument is built
        // before the call.
        LOGGER.debug(String.format("Posting feedback : %s", outgoingBody.toJsonString()));
        return client.createJiraIssue(outgoingBody);
    }

    private CreateIssueBody getCreateIssueBody(String xPlatform, FeedbackEntity feedbackEntity) {
        LOGGER.debug(String.format("creating Jira Post Body from Platform: %s, rating: %s, comment: %s", xPlatform, feedbackEntity.getRating(), feedbackEntity.getComment()));
        // A null comment makes convertCommentToJiraSummary throw a NullPointerException when it
        // calls split.
        String jiraSummary = convertCommentToJiraSummary(feedbackEntity.getComment());

        CreateIssueBody outgoingBody = new CreateIssueBody().issueTypeId(feedbackIssueId).projectId(jiraProjectIdentifier).summary(jiraSummary).description(feedbackEntity.getComment());

        // The rating is optional; when present its toString becomes one label, so a rating that
        // prints as 4 gives the label "4".
        if (feedbackEntity.getRating() != null) {
            outgoingBody.getFields().addLabel(feedbackEntity.getRating().toString());
        }

        String jiraComponentId = convertPlatformHeaderToJiraComponentId(xPlatform);
        outgoingBody.getFields().addComponent(new ReferenceByIdField(jiraComponentId));
        return outgoingBody;
    }

    /**
     * Uses the first line when the comment splits on "\n" into several parts, else the whole
     * comment. Either is capped at 255 by keeping 251 chars and adding "...", so a 300-char line
     * becomes 254 chars. split drops trailing empty parts, so "abc\n" yields one part and the
     * whole text, newline included, is used.
     */
    private String convertCommentToJiraSummary(String comment) {
        String[] lines = comment.split("\n");
        if (lines.length > 1) {
            return lines[0].length()  > 255 ? lines[0].substring(0,251)+"..." : lines[0];
        }
        return comment.length()  > 255 ? comment.substring(0,251)+"..." : comment;

    }

    /**
     * IOS and IPADOS share one component id. Any other platform reaching default throws an
     * IllegalArgumentException carrying the header name, which propagates out of
     * createFeedbackEntity.
     */
    private String convertPlatformHeaderToJiraComponentId(String xPlatform) {
        Headers.Platform platform = Headers.getPlatform(xPlatform);
        switch (platform) {
            case IOS:
                case IPADOS:
                return appConfiguration.getJiraIOSComponentId();
            case ANDROID:
                return appConfiguration.getJiraAndroidComponentId();
            case WEB:
                return appConfiguration.getJiraWebComponentId();
            default:
                throw new IllegalArgumentException("X-NSP-GM-Platform");
        }
    }


}
