package dk.lansabex.nsp.maternity.jira.model;

import dk.lansabex.nsp.maternity.cfg.AppConfiguration;

/**
 * The Jira issue types the service files under. Their ids belong to the Jira project, so they are
 * read from the settings (jiraFeedbackIssueId) when the type is first used.
 */
public enum IssueTypeIdEnum {

  FEEDBACK(new AppConfiguration().getJiraFeedbackIssueId());

  private final String value;

  IssueTypeIdEnum(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
