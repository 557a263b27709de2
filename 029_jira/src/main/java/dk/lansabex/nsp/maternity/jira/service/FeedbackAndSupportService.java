/*
 * Joins the feedback and support service contracts, so one implementation can serve both.
 */
package dk.lansabex.nsp.maternity.jira.service;

public interface FeedbackAndSupportService extends FeedbackService, SupportService {
}
