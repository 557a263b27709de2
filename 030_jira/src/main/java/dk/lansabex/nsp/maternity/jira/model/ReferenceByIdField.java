package dk.lansabex.nsp.maternity.jira.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A reference to a Jira object (the project) by its id: {"id": "..."}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReferenceByIdField {

  @JsonProperty("id")
  private final String id;

  @JsonCreator
  public ReferenceByIdField(@JsonProperty("id") String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
