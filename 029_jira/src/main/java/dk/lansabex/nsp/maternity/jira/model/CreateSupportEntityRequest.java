package dk.lansabex.nsp.maternity.jira.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A new support ticket: its category (a Jira issue type id), topic, description and the email to
 * answer to.
 */
public class CreateSupportEntityRequest {

  @JsonProperty("categoryId")
  private String categoryId;

  @JsonProperty("topic")
  private String topic;

  @JsonProperty("description")
  private String description;

  @JsonProperty("email")
  private String email;

  public String getCategoryId() {
    return categoryId;
  }

  public void setCategoryId(String categoryId) {
    this.categoryId = categoryId;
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
}
