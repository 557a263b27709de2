/*
 * A comment author as Jira sends it; only displayName is kept and any other property in the JSON
 * is skipped.
 */
package dk.lansabex.nsp.maternity.jira.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Who wrote a message, by the name Jira shows.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Author {

  @JsonProperty("displayName")
  private String displayName;

  /**
   * Fluent setter that returns this so calls can be chained.
   */
  public Author displayName(String displayName) {
    this.displayName = displayName;
    return this;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }
}
