/*
 * Holds a category as five JSON properties, set through chainable setters that return the same
 * instance and read through getters, with no checks.
 */
package dk.lansabex.nsp.maternity.lexicon.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A category of lexicon articles, with its picture and the number of articles in it.
 */
public class Category {

  /**
   * Articles list these ids in their categories, and a query's category filter compares requested
   * ids with them by equals.
   */
  @JsonProperty("id")
  private String id;

  @JsonProperty("name")
  private String name;

  @JsonProperty("description")
  private String description;

  @JsonProperty("imageUrl")
  private String imageUrl;

  /**
   * An Integer, so it stays null unless count(...) is called; nothing here keeps it in step with
   * the articles.
   */
  @JsonProperty("count")
  private Integer count;

  public Category id(String id) {
    this.id = id;
    return this;
  }

  public Category name(String name) {
    this.name = name;
    return this;
  }

  public Category description(String description) {
    this.description = description;
    return this;
  }

  public Category imageUrl(String imageUrl) {
    this.imageUrl = imageUrl;
    return this;
  }

  public Category count(Integer count) {
    this.count = count;
    return this;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public Integer getCount() {
    return count;
  }
}
