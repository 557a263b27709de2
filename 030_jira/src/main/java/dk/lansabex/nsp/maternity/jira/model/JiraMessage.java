/*
 * Read-only view of one comment; Jackson fills the private fields through their annotations.
 */
package dk.lansabex.nsp.maternity.jira.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A Jira comment as Jira writes it; the times are Jira's text (yyyy-MM-dd'T'HH:mm:ss.SSS+hhmm).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JiraMessage {

  @JsonProperty("id")
  private String id;

  @JsonProperty("author")
  private Author author;

  @JsonProperty("body")
  private String body;

  /**
   * Kept as a string. Its +hhmm offset has no colon, which java.time's ISO_OFFSET_DATE_TIME does
   * not accept, so a parser needs its own pattern.
   */
  @JsonProperty("created")
  private String created;

  @JsonProperty("updated")
  private String updated;

  public String getId() {
    return id;
  }

  public Author getAuthor() {
    return author;
  }

  public String getBody() {
    return body;
  }

  public String getCreated() {
    return created;
  }

  public String getUpdated() {
    return updated;
  }
}
