/*
 * The API's form of a ticket message. Unlike JiraMessage, whose times are Jira's offset text, its
 * times are LocalDateTime values with no offset, so they read as UTC only if they were converted
 * before being set.
 */
package dk.lansabex.nsp.maternity.jira.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;

/**
 * A message on a support ticket (a Jira comment). Times are UTC; sortDate is the time the message
 * is ordered by.
 */
public class Message {

  @JsonProperty("id")
  private String id;

  /**
   * A nested object; the app reads the writer's name under author.displayName.
   */
  @JsonProperty("author")
  private Author author;

  @JsonProperty("body")
  private String body;

  /**
   * No offset is stored, so two messages compare correctly only if both times were converted to
   * UTC.
   */
  @JsonProperty("created")
  private LocalDateTime created;

  @JsonProperty("updated")
  private LocalDateTime updated;

  @JsonProperty("sortDate")
  private LocalDateTime sortDate;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public Author getAuthor() {
    return author;
  }

  public void setAuthor(Author author) {
    this.author = author;
  }

  public String getBody() {
    return body;
  }

  public void setBody(String body) {
    this.body = body;
  }

  public LocalDateTime getCreated() {
    return created;
  }

  public void setCreated(LocalDateTime created) {
    this.created = created;
  }

  public LocalDateTime getUpdated() {
    return updated;
  }

  public void setUpdated(LocalDateTime updated) {
    this.updated = updated;
  }

  public LocalDateTime getSortDate() {
    return sortDate;
  }

  public void setSortDate(LocalDateTime sortDate) {
    this.sortDate = sortDate;
  }
}
