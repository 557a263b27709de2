/*
 * One article section as a title plus HTML text; LexiconServiceStub searches both, after replacing
 * the text's HTML tags with spaces.
 */
package dk.lansabex.nsp.maternity.lexicon.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One titled section of an article; its content is HTML.
 */
public class PostContent {

  @JsonProperty("title")
  private String title;

  @JsonProperty("content")
  private String content;

  public PostContent title(String title) {
    this.title = title;
    return this;
  }

  public PostContent content(String content) {
    this.content = content;
    return this;
  }

  public String getTitle() {
    return title;
  }

  public String getContent() {
    return content;
  }
}
