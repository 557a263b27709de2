package dk.lansabex.nsp.maternity.jira.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * How many of the user's tickets have unread messages.
 */
public class UnreadMessagesResponse {

  @JsonProperty("unreadMessages")
  private Integer unreadMessages;

  public Integer getUnreadMessages() {
    return unreadMessages;
  }

  public void setUnreadMessages(Integer unreadMessages) {
    this.unreadMessages = unreadMessages;
  }
}
