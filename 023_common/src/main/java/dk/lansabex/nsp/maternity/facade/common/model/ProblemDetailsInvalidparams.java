/*
 * Holds one entry of the invalid-params list of a problem body; Jackson writes the three fields
 * under their own names and drops any left null. The fluent setters return this for chaining, as
 * in new ProblemDetailsInvalidparams().name(n).path(p).reason(r). equals and hashCode compare all
 * three fields, so entries take part in ProblemDetails equality.
 */
package dk.lansabex.nsp.maternity.facade.common.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * One invalid parameter of a problem response: its name, where it was given (for example
 * "header:X-NSP-GM-Patient-Identifier") and why it was refused.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProblemDetailsInvalidparams {

  @JsonProperty("name")
  private String name;

  @JsonProperty("path")
  private String path;

  @JsonProperty("reason")
  private String reason;

  public ProblemDetailsInvalidparams name(String name) {
    this.name = name;
    return this;
  }

  /**
   * The path tells where the value came from with a kind prefix; HeadersTest expects "header:"
   * followed by the header name.
   */
  public ProblemDetailsInvalidparams path(String path) {
    this.path = path;
    return this;
  }

  public ProblemDetailsInvalidparams reason(String reason) {
    this.reason = reason;
    return this;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public String getReason() {
    return reason;
  }

  public void setReason(String reason) {
    this.reason = reason;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ProblemDetailsInvalidparams other = (ProblemDetailsInvalidparams) o;
    return Objects.equals(name, other.name) && Objects.equals(path, other.path) && Objects.equals(reason, other.reason);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, path, reason);
  }

  @Override
  public String toString() {
    // Prints all three fields, including the nulls that Jackson leaves out.
    return "class ProblemDetailsInvalidparams {name: " + name + ", path: " + path + ", reason: " + reason + "}";
  }
}
