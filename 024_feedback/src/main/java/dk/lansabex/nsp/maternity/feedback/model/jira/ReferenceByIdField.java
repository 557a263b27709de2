package dk.lansabex.nsp.maternity.feedback.model.jira;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A reference to a Jira object (project, component) by its id: {"id": "..."}.
 */
public class ReferenceByIdField {

  @JsonProperty("id")
  private final String id;

  public ReferenceByIdField(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
