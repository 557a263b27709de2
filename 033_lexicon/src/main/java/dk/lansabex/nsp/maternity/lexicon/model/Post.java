/*
 * Holds an article as JSON properties built through chainable setters. Tags and category ids start
 * as empty lists and grow only through the add methods, so they are never null, while the other
 * properties stay null until set.
 */
package dk.lansabex.nsp.maternity.lexicon.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * A lexicon article: its sections, excerpt, tags and the ids of its categories.
 */
public class Post {

  @JsonProperty("id")
  private String id;

  @JsonProperty("title")
  private String title;

  @JsonProperty("excerpt")
  private String excerpt;

  /**
   * Has no empty default, unlike tags and categories, so it is null until content(...) is called.
   */
  @JsonProperty("content")
  private List<PostContent> content;

  @JsonProperty("tags")
  private List<String> tags = new ArrayList<>();

  /**
   * Category ids as strings, not Category objects; the lexicon's category filter keeps a post when
   * any of these equals a requested id.
   */
  @JsonProperty("categories")
  private List<String> categories = new ArrayList<>();

  /**
   * A LocalDateTime, so it carries no time zone or offset.
   */
  @JsonProperty("publicationDate")
  private LocalDateTime publicationDate;

  @JsonProperty("lastUpdateDate")
  private LocalDateTime lastUpdateDate;

  public Post id(String id) {
    this.id = id;
    return this;
  }

  public Post title(String title) {
    this.title = title;
    return this;
  }

  public Post excerpt(String excerpt) {
    this.excerpt = excerpt;
    return this;
  }

  public Post content(List<PostContent> content) {
    this.content = content;
    return this;
  }

  /**
   * Appends without checking, so adding the same tag twice keeps both copies.
   */
  public Post addTagsItem(String tag) {
    this.tags.add(tag);
    return this;
  }

  public Post addCategoriesItem(String categoryId) {
    this.categories.add(categoryId);
    return this;
  }

  public Post publicationDate(LocalDateTime publicationDate) {
    this.publicationDate = publicationDate;
    return this;
  }

  public Post lastUpdateDate(LocalDateTime lastUpdateDate) {
    this.lastUpdateDate = lastUpdateDate;
    return this;
  }

  public String getId() {
    return id;
  }

  public String getTitle() {
    return title;
  }

  public String getExcerpt() {
    return excerpt;
  }

  public List<PostContent> getContent() {
    return content;
  }

  /**
   * Returns the stored list itself, so adding to it changes the post.
   */
  public List<String> getTags() {
    return tags;
  }

  public List<String> getCategories() {
    return categories;
  }

  public LocalDateTime getPublicationDate() {
    return publicationDate;
  }

  public LocalDateTime getLastUpdateDate() {
    return lastUpdateDate;
  }
}
