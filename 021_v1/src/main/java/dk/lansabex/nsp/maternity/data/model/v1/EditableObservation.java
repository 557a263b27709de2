/*
 * Models the editable part of an observation as a JSON-mapped object checked by Bean Validation,
 * with the same required and optional rules as the create request but without an activity
 * reference or type. Values go in through setters or chainable methods that return the same
 * instance, and come out through annotated getters that carry the JSON names and null constraints.
 * Equality, hashing and the text form are all built from the same six fields.
 */
package dk.lansabex.nsp.maternity.data.model.v1;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * Mutable and unsynchronized; changing a field after the instance is used as a hash key leaves it
 * stored under its old hash code.
 */
public class EditableObservation {

  @Valid
  private LocalDateTime dateOfMeasurement;

  @Valid
  private List<EditableObservationValues> values = new ArrayList<>();

  @Valid
  private String measuredBy;

  @Valid
  private String enteredBy;

  @Valid
  private Boolean completed;

  @Valid
  private String fetus;


  /**
   * Stores the value and returns this so several fields can be set in one expression.
   */
  public EditableObservation dateOfMeasurement(LocalDateTime dateOfMeasurement) {
    this.dateOfMeasurement = dateOfMeasurement;
    return this;
  }


  /**
   * Validation checks the getter, so a null is tolerated while building and only reported when the
   * object is validated.
   */
  @ApiModelProperty(required = true, value = "")
  @JsonProperty("dateOfMeasurement")
  @NotNull
  public LocalDateTime getDateOfMeasurement() {
    return dateOfMeasurement;
  }

  public void setDateOfMeasurement(LocalDateTime dateOfMeasurement) {
    this.dateOfMeasurement = dateOfMeasurement;
  }


  /**
   * Stores the given list reference directly, so the caller and this object share one list.
   */
  public EditableObservation values(List<EditableObservationValues> values) {
    this.values = values;
    return this;
  }

  @ApiModelProperty(required = true, value = "")
  @JsonProperty("values")
  @NotNull
  public List<EditableObservationValues> getValues() {
    return values;
  }

  public void setValues(List<EditableObservationValues> values) {
    this.values = values;
  }


  public EditableObservation measuredBy(String measuredBy) {
    this.measuredBy = measuredBy;
    return this;
  }


  @ApiModelProperty(required = true, value = "")
  @JsonProperty("measuredBy")
  @NotNull
  public String getMeasuredBy() {
    return measuredBy;
  }

  public void setMeasuredBy(String measuredBy) {
    this.measuredBy = measuredBy;
  }


  public EditableObservation enteredBy(String enteredBy) {
    this.enteredBy = enteredBy;
    return this;
  }


  @ApiModelProperty(required = true, value = "")
  @JsonProperty("enteredBy")
  @NotNull
  public String getEnteredBy() {
    return enteredBy;
  }

  public void setEnteredBy(String enteredBy) {
    this.enteredBy = enteredBy;
  }


  public EditableObservation completed(Boolean completed) {
    this.completed = completed;
    return this;
  }


  @ApiModelProperty(required = true, value = "")
  @JsonProperty("completed")
  @NotNull
  public Boolean getCompleted() {
    return completed;
  }

  public void setCompleted(Boolean completed) {
    this.completed = completed;
  }


  public EditableObservation fetus(String fetus) {
    this.fetus = fetus;
    return this;
  }


  @ApiModelProperty(value = "")
  @JsonProperty("fetus")
  public String getFetus() {
    return fetus;
  }

  public void setFetus(String fetus) {
    this.fetus = fetus;
  }


  /**
   * Two instances are equal only when they have the exact same class and all six fields match
   * under Objects.equals, nulls included; list elements must match in order.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    EditableObservation editableObservation = (EditableObservation) o;
    return Objects.equals(this.dateOfMeasurement, editableObservation.dateOfMeasurement) &&
        Objects.equals(this.values, editableObservation.values) &&
        Objects.equals(this.measuredBy, editableObservation.measuredBy) &&
        Objects.equals(this.enteredBy, editableObservation.enteredBy) &&
        Objects.equals(this.completed, editableObservation.completed) &&
        Objects.equals(this.fetus, editableObservation.fetus);
  }

  @Override
  public int hashCode() {
    // Covers the same six fields as equals, keeping hashing consistent with equality.
    return Objects.hash(dateOfMeasurement, values, measuredBy, enteredBy, completed, fetus);
  }


  @Override
  public String toString() {
    // Builds a multi-line text with one indented line per field, nested values indented further by
    // toIndentedString.
    StringBuilder sb = new StringBuilder();
    sb.append("class EditableObservation {\n");

    sb.append("    dateOfMeasurement: ").append(toIndentedString(dateOfMeasurement)).append("\n");
    sb.append("    values: ").append(toIndentedString(values)).append("\n");
    sb.append("    measuredBy: ").append(toIndentedString(measuredBy)).append("\n");
    sb.append("    enteredBy: ").append(toIndentedString(enteredBy)).append("\n");
    sb.append("    completed: ").append(toIndentedString(completed)).append("\n");
    sb.append("    fetus: ").append(toIndentedString(fetus)).append("\n");
    sb.append("}");
    return sb.toString();
  }


  /**
   * Replaces each newline with a newline plus four spaces, e.g. "x\ny" becomes "x\n    y"; null
   * gives the text null.
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
