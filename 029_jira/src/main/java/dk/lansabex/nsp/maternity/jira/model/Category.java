/*
 * Holds the two values the category list sends: the issue type id, which a new ticket gives back
 * as its categoryId, and the type's display name.
 */
package dk.lansabex.nsp.maternity.jira.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A support category: a Jira issue type shown in the app.
 */
public class Category {

  @JsonProperty("id")
  private String id;

  @JsonProperty("name")
  private String name;

  /**
   * Fluent setters return this for chaining.
   */
  public Category id(String id) {
    this.id = id;
    return this;
  }

  public Category name(String name) {
    this.name = name;
    return this;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
