/*
 * The ticket shape GET /support/v1 answers with, one entry for each ticket the caller's subject
 * filed, under the JSON names the app reads.
 */
package dk.lansabex.nsp.maternity.jira.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;
import java.util.List;

/**
 * A user's support ticket with its messages, and whether any message came after the user last
 * read the ticket.
 */
public class SupportEntity {

  /**
   * Jira's issue id, which is also the path segment that PUT /support/v1/{id}/markMessagesAsRead
   * takes.
   */
  @JsonProperty("issueId")
  private String issueId;

  @JsonProperty("topic")
  private String topic;

  @JsonProperty("description")
  private String description;

  @JsonProperty("email")
  private String email;

  /**
   * The whole Category object, so the app gets the type's name and not only the id the ticket was
   * created with.
   */
  @JsonProperty("category")
  private Category category;

  /**
   * The Jira comments on the issue, in the Message form.
   */
  @JsonProperty("messages")
  private List<Message> messages;

  /**
   * Boxed, so it can be absent. It is true once a comment has come in since the ticket was last
   * marked read, and back to false after markMessagesAsRead.
   */
  @JsonProperty("unreadMessages")
  private Boolean unreadMessages;

  @JsonProperty("created")
  private LocalDateTime created;

  public String getIssueId() {
    return issueId;
  }

  public void setIssueId(String issueId) {
    this.issueId = issueId;
  }

  public String getTopic() {
    return topic;
  }

  public void setTopic(String topic) {
    this.topic = topic;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public Category getCategory() {
    return category;
  }

  public void setCategory(Category category) {
    this.category = category;
  }

  public List<Message> getMessages() {
    return messages;
  }

  public void setMessages(List<Message> messages) {
    this.messages = messages;
  }

  public Boolean getUnreadMessages() {
    return unreadMessages;
  }

  public void setUnreadMessages(Boolean unreadMessages) {
    this.unreadMessages = unreadMessages;
  }

  public LocalDateTime getCreated() {
    return created;
  }

  public void setCreated(LocalDateTime created) {
    this.created = created;
  }
}
