/*
 * Holds the body of a request that creates an observation, read and written as JSON through the
 * getter annotations, with Bean Validation deciding which properties must be present. Callers
 * either use the no-argument constructor with setters, as a JSON mapper does, or chain the fluent
 * methods, each of which stores its argument and returns the same instance. Equality, hashing and
 * the text form all cover the same eight fields, so they stay consistent with one another.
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
 * Instances are mutable and unsynchronized; an instance changed after being put in a hash-based
 * set or map is then looked up under its old hash code.
 */
public class CreateObservation1 {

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

  @Valid
  private String activityReference;

  @Valid
  private ObservationType1 type;


  /**
   * Fluent form of the setter: stores the value and returns this, so calls chain, e.g. new
   * CreateObservation1().dateOfMeasurement(t).measuredBy(m).type(k).
   */
  public CreateObservation1 dateOfMeasurement(LocalDateTime dateOfMeasurement) {
    this.dateOfMeasurement = dateOfMeasurement;
    return this;
  }


  /**
   * The constraints sit on the getter, so validation reads the property through it; a null is
   * accepted when set and only reported as a violation when the object is validated.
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
   * Keeps the caller's list reference itself, not a copy, so later changes to that list show up in
   * this object and in its hash code.
   */
  public CreateObservation1 values(List<EditableObservationValues> values) {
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


  public CreateObservation1 measuredBy(String measuredBy) {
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


  public CreateObservation1 enteredBy(String enteredBy) {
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


  public CreateObservation1 completed(Boolean completed) {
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


  public CreateObservation1 fetus(String fetus) {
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
   * the id of the activity this observation is created in context of.
   **/
  public CreateObservation1 activityReference(String activityReference) {
    this.activityReference = activityReference;
    return this;
  }


  @ApiModelProperty(value = "the id of the activity this observation is created in context of.")
  @JsonProperty("activityReference")
  public String getActivityReference() {
    return activityReference;
  }

  public void setActivityReference(String activityReference) {
    this.activityReference = activityReference;
  }


  public CreateObservation1 type(ObservationType1 type) {
    this.type = type;
    return this;
  }


  /**
   * Required like the other annotated getters; only fetus and activityReference may be left null.
   */
  @ApiModelProperty(required = true, value = "")
  @JsonProperty("type")
  @NotNull
  public ObservationType1 getType() {
    return type;
  }

  public void setType(ObservationType1 type) {
    this.type = type;
  }


  /**
   * Compares all eight fields with Objects.equals, so two nulls count as equal; the getClass check
   * means a subclass instance never equals an instance of this class. The values lists must hold
   * equal elements in the same order.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CreateObservation1 createObservation1 = (CreateObservation1) o;
    return Objects.equals(this.dateOfMeasurement, createObservation1.dateOfMeasurement) &&
        Objects.equals(this.values, createObservation1.values) &&
        Objects.equals(this.measuredBy, createObservation1.measuredBy) &&
        Objects.equals(this.enteredBy, createObservation1.enteredBy) &&
        Objects.equals(this.completed, createObservation1.completed) &&
        Objects.equals(this.fetus, createObservation1.fetus) &&
        Objects.equals(this.activityReference, createObservation1.activityReference) &&
        Objects.equals(this.type, createObservation1.type);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields equals compares, so equal objects always get equal hash codes.
    return Objects.hash(dateOfMeasurement, values, measuredBy, enteredBy, completed, fetus, activityReference, type);
  }


  @Override
  public String toString() {
    // Writes one indented "name: value" line per field between a header line and a closing brace.
    StringBuilder sb = new StringBuilder();
    sb.append("class CreateObservation1 {\n");

    sb.append("    dateOfMeasurement: ").append(toIndentedString(dateOfMeasurement)).append("\n");
    sb.append("    values: ").append(toIndentedString(values)).append("\n");
    sb.append("    measuredBy: ").append(toIndentedString(measuredBy)).append("\n");
    sb.append("    enteredBy: ").append(toIndentedString(enteredBy)).append("\n");
    sb.append("    completed: ").append(toIndentedString(completed)).append("\n");
    sb.append("    fetus: ").append(toIndentedString(fetus)).append("\n");
    sb.append("    activityReference: ").append(toIndentedString(activityReference)).append("\n");
    sb.append("    type: ").append(toIndentedString(type)).append("\n");
    sb.append("}");
    return sb.toString();
  }


  /**
   * Indents every line after the first by four spaces so a nested value lines up under its field,
   * e.g. "a\nb" becomes "a\n    b"; null is written as the text null instead of throwing.
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
