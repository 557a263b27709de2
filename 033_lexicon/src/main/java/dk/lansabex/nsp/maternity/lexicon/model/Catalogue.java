/*
 * Holds the answer as four JSON properties named by @JsonProperty; chainable setters store the
 * given lists by reference, and nothing is copied or checked, so an unset property stays null.
 */
package dk.lansabex.nsp.maternity.lexicon.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The answer to a lexicon query: the catalogue's version, its categories and tags, and the
 * articles that match the query.
 */
public class Catalogue {

  @JsonProperty("version")
  private Integer version;

  @JsonProperty("categories")
  private List<Category> categories;

  @JsonProperty("tags")
  private List<String> tags;

  @JsonProperty("posts")
  private List<Post> posts;

  /**
   * Each setter returns this, so a catalogue is built in one chain, as LexiconServiceStub does
   * with version, categories, tags and posts.
   */
  public Catalogue version(Integer version) {
    this.version = version;
    return this;
  }

  public Catalogue categories(List<Category> categories) {
    this.categories = categories;
    return this;
  }

  public Catalogue tags(List<String> tags) {
    this.tags = tags;
    return this;
  }

  public Catalogue posts(List<Post> posts) {
    this.posts = posts;
    return this;
  }

  public Integer getVersion() {
    return version;
  }

  public List<Category> getCategories() {
    return categories;
  }

  public List<String> getTags() {
    return tags;
  }

  public List<Post> getPosts() {
    return posts;
  }
}
