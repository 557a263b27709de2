/*
 * Builds the body of a problem response, which Jackson serialises with null fields left out, so
 * only what a caller set reaches the client. Callers chain the fluent setters, or use a status
 * shortcut that fills status and title together from the JAX-RS status enum. The plain getters and
 * setters serve Jackson and other code. equals, hashCode and toString cover all six fields.
 */
package dk.lansabex.nsp.maternity.facade.common.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.ws.rs.core.Response;

/**
 * A problem response body in the form of RFC 7807 (media type application/problem+json), with the
 * facade's two additions: a debugging text (the error id to look up in the log) and the list of
 * invalid parameters. The fluent setters return this object, so callers can fill it in one
 * expression; the status shortcuts set the status and its title.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProblemDetails {

  @JsonProperty("type")
  private String type;

  @JsonProperty("title")
  private String title;

  @JsonProperty("status")
  private Integer status;

  @JsonProperty("detail")
  private String detail;

  @JsonProperty("debugging")
  private String debugging;

  /**
   * Written under the hyphenated JSON name invalid-params. It stays null, and so absent from the
   * JSON, until a list is set or an item is added.
   */
  @JsonProperty("invalid-params")
  private List<ProblemDetailsInvalidparams> invalidParams;

  public ProblemDetails type(String type) {
    this.type = type;
    return this;
  }

  public ProblemDetails title(String title) {
    this.title = title;
    return this;
  }

  public ProblemDetails status(Integer status) {
    this.status = status;
    return this;
  }

  public ProblemDetails detail(String detail) {
    this.detail = detail;
    return this;
  }

  public ProblemDetails debugging(String debugging) {
    this.debugging = debugging;
    return this;
  }

  /**
   * Stores the caller's list reference as given, so a later addInvalidParamsItem adds to the
   * caller's own list, and an unmodifiable list makes that add throw.
   */
  public ProblemDetails invalidParams(List<ProblemDetailsInvalidparams> invalidParams) {
    this.invalidParams = invalidParams;
    return this;
  }

  public ProblemDetails addInvalidParamsItem(ProblemDetailsInvalidparams invalidParamsItem) {
    // Creating the list only on the first add keeps a problem without invalid parameters free of
    // an empty invalid-params array.
    if (this.invalidParams == null) {
      this.invalidParams = new ArrayList<>();
    }
    this.invalidParams.add(invalidParamsItem);
    return this;
  }

  public ProblemDetails badRequest() {
    return withStatus(Response.Status.BAD_REQUEST);
  }

  public ProblemDetails unAuthorized() {
    return withStatus(Response.Status.UNAUTHORIZED);
  }

  public ProblemDetails notFound() {
    return withStatus(Response.Status.NOT_FOUND);
  }

  public ProblemDetails internalServerError() {
    return withStatus(Response.Status.INTERNAL_SERVER_ERROR);
  }

  public ProblemDetails badGateway() {
    return withStatus(Response.Status.BAD_GATEWAY);
  }

  /**
   * Both values come from the same Response.Status, so code and phrase stay in step: BAD_REQUEST
   * gives status 400 and title Bad Request. Any title set earlier is overwritten.
   */
  private ProblemDetails withStatus(Response.Status status) {
    return status(status.getStatusCode()).title(status.getReasonPhrase());
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public Integer getStatus() {
    return status;
  }

  public void setStatus(Integer status) {
    this.status = status;
  }

  public String getDetail() {
    return detail;
  }

  public void setDetail(String detail) {
    this.detail = detail;
  }

  public String getDebugging() {
    return debugging;
  }

  public void setDebugging(String debugging) {
    this.debugging = debugging;
  }

  public List<ProblemDetailsInvalidparams> getInvalidParams() {
    return invalidParams;
  }

  public void setInvalidParams(List<ProblemDetailsInvalidparams> invalidParams) {
    this.invalidParams = invalidParams;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ProblemDetails other = (ProblemDetails) o;
    // The list is compared with Objects.equals, so two problems with the same items in the same
    // order are equal, while a null list and an empty list are not.
    return Objects.equals(type, other.type) && Objects.equals(title, other.title) && Objects.equals(status, other.status)
        && Objects.equals(detail, other.detail) && Objects.equals(debugging, other.debugging)
        && Objects.equals(invalidParams, other.invalidParams);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, title, status, detail, debugging, invalidParams);
  }

  @Override
  public String toString() {
    return "class ProblemDetails {type: " + type + ", title: " + title + ", status: " + status + ", detail: " + detail
        + ", debugging: " + debugging + ", invalidParams: " + invalidParams + "}";
  }
}
