package dk.lansabex.nsp.maternity.feedback.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The feedback a user sends: an optional rating and a comment.
 */
public class FeedbackEntity {

  @JsonProperty("rating")
  private Integer rating;

  @JsonProperty("comment")
  private String comment;

  public Integer getRating() {
    return rating;
  }

  public void setRating(Integer rating) {
    this.rating = rating;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }
}
