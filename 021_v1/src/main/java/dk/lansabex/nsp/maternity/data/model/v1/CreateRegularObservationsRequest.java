/*
 * Holds one request body of routine pregnancy-check observations tied to a single care-plan
 * activity: a timestamp, numeric weight and pubis measurement, text urine and edema readings, a
 * nested blood-pressure object and a list of per-fetus entries. Jackson maps each annotated getter
 * to the JSON key of the same name, and the Swagger annotations only describe the model for API
 * documentation. Each field can be set through a chainable fluent method or a plain setter, in any
 * order. All fields start null except fetuses, which starts as an empty list. equals, hashCode and
 * toString all cover the same eight fields.
 */
package dk.lansabex.nsp.maternity.data.model.v1;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Swagger tooling reads this description for generated API docs; Jackson serialization ignores it.
 */
@ApiModel(description = "Post this to the server to create up to one of each observation type related to an ultrasound scan")
public class CreateRegularObservationsRequest {

  @Valid
  private String activityId;

  @Valid
  private OffsetDateTime date;

  @Valid
  private BigDecimal weight;

  @Valid
  private CreateRegularObservationsRequestBloodPressure bloodPressure;

  @Valid
  private String urine;

  @Valid
  private String edema;

  @Valid
  private BigDecimal pubismeasurement;

  /**
   * Starting with an empty ArrayList lets callers add fetus entries through getFetuses() without a
   * null check. When incoming JSON omits the "fetuses" key, the setter is never called and the
   * list stays empty. An explicit JSON null, or a null passed to fetuses(...) or setFetuses,
   * replaces it with null.
   */
  @Valid
  private List<CreateRegularObservationsRequestFetuses> fetuses = new ArrayList<>();

  /**
   * Each fluent method stores the value and returns this, so calls chain, e.g. new
   * CreateRegularObservationsRequest().activityId("a1").weight(new BigDecimal("72.5")).
   */
  public CreateRegularObservationsRequest activityId(String activityId) {
    this.activityId = activityId;
    return this;
  }

  /**
   * the ID of the careplan activity that these observations are pointing to (using a cross reference)
   * @return activityId
  */
  @ApiModelProperty(value = "the ID of the careplan activity that these observations are pointing to (using a cross reference)")
  @JsonProperty("activityId")
  public String getActivityId() {
    return activityId;
  }

  public void setActivityId(String activityId) {
    this.activityId = activityId;
  }

  public CreateRegularObservationsRequest date(OffsetDateTime date) {
    this.date = date;
    return this;
  }

  /**
   * Get date
   * @return date
  */
  @ApiModelProperty(value = "")
  @JsonProperty("date")
  public OffsetDateTime getDate() {
    return date;
  }

  public void setDate(OffsetDateTime date) {
    this.date = date;
  }

  public CreateRegularObservationsRequest weight(BigDecimal weight) {
    this.weight = weight;
    return this;
  }

  /**
   * Get weight
   * @return weight
  */
  @ApiModelProperty(value = "")
  @JsonProperty("weight")
  public BigDecimal getWeight() {
    return weight;
  }

  public void setWeight(BigDecimal weight) {
    this.weight = weight;
  }

  /**
   * Only the reference is stored, so later changes to the passed blood-pressure object show up in
   * this request and in its equals and hashCode results.
   */
  public CreateRegularObservationsRequest bloodPressure(CreateRegularObservationsRequestBloodPressure bloodPressure) {
    this.bloodPressure = bloodPressure;
    return this;
  }

  /**
   * Get bloodPressure
   * @return bloodPressure
  */
  @ApiModelProperty(value = "")
  @JsonProperty("bloodPressure")
  public CreateRegularObservationsRequestBloodPressure getBloodPressure() {
    return bloodPressure;
  }

  public void setBloodPressure(CreateRegularObservationsRequestBloodPressure bloodPressure) {
    this.bloodPressure = bloodPressure;
  }

  public CreateRegularObservationsRequest urine(String urine) {
    this.urine = urine;
    return this;
  }

  /**
   * Get urine
   * @return urine
  */
  @ApiModelProperty(value = "")
  @JsonProperty("urine")
  public String getUrine() {
    return urine;
  }

  public void setUrine(String urine) {
    this.urine = urine;
  }

  public CreateRegularObservationsRequest edema(String edema) {
    this.edema = edema;
    return this;
  }

  /**
   * Get edema
   * @return edema
  */
  @ApiModelProperty(value = "")
  @JsonProperty("edema")
  public String getEdema() {
    return edema;
  }

  public void setEdema(String edema) {
    this.edema = edema;
  }

  public CreateRegularObservationsRequest pubismeasurement(BigDecimal pubismeasurement) {
    this.pubismeasurement = pubismeasurement;
    return this;
  }

  /**
   * Get pubismeasurement
   * @return pubismeasurement
  */
  @ApiModelProperty(value = "")
  @JsonProperty("pubismeasurement")
  public BigDecimal getPubismeasurement() {
    return pubismeasurement;
  }

  public void setPubismeasurement(BigDecimal pubismeasurement) {
    this.pubismeasurement = pubismeasurement;
  }

  /**
   * The caller's list is kept as-is rather than copied, so later adds or removes on it change this
   * request.
   */
  public CreateRegularObservationsRequest fetuses(List<CreateRegularObservationsRequestFetuses> fetuses) {
    this.fetuses = fetuses;
    return this;
  }

  /**
   * Get fetuses
   * @return fetuses
  */
  @ApiModelProperty(value = "")
  @JsonProperty("fetuses")
  public List<CreateRegularObservationsRequestFetuses> getFetuses() {
    return fetuses;
  }

  public void setFetuses(List<CreateRegularObservationsRequestFetuses> fetuses) {
    this.fetuses = fetuses;
  }


  /**
   * The getClass comparison means an instance of a subclass never equals an instance of this
   * class. Objects.equals treats two nulls as equal. BigDecimal equality includes scale, so a
   * weight of 72.5 does not equal 72.50. The fetuses lists match only if they hold equal elements
   * in the same order.
   */
  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CreateRegularObservationsRequest createRegularObservationsRequest = (CreateRegularObservationsRequest) o;
    return Objects.equals(this.activityId, createRegularObservationsRequest.activityId) &&
        Objects.equals(this.date, createRegularObservationsRequest.date) &&
        Objects.equals(this.weight, createRegularObservationsRequest.weight) &&
        Objects.equals(this.bloodPressure, createRegularObservationsRequest.bloodPressure) &&
        Objects.equals(this.urine, createRegularObservationsRequest.urine) &&
        Objects.equals(this.edema, createRegularObservationsRequest.edema) &&
        Objects.equals(this.pubismeasurement, createRegularObservationsRequest.pubismeasurement) &&
        Objects.equals(this.fetuses, createRegularObservationsRequest.fetuses);
  }

  /**
   * Hashes the same eight fields that equals compares, so equal objects get equal hashes. Every
   * field is mutable, so changing one after the object is placed in a HashSet or used as a HashMap
   * key makes it unfindable there.
   */
  @Override
  public int hashCode() {
    return Objects.hash(activityId, date, weight, bloodPressure, urine, edema, pubismeasurement, fetuses);
  }

  /**
   * Prints one line per field. Nested values go through toIndentedString so their own multi-line
   * output stays aligned under this object.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class CreateRegularObservationsRequest {\n");
    
    sb.append("    activityId: ").append(toIndentedString(activityId)).append("\n");
    sb.append("    date: ").append(toIndentedString(date)).append("\n");
    sb.append("    weight: ").append(toIndentedString(weight)).append("\n");
    sb.append("    bloodPressure: ").append(toIndentedString(bloodPressure)).append("\n");
    sb.append("    urine: ").append(toIndentedString(urine)).append("\n");
    sb.append("    edema: ").append(toIndentedString(edema)).append("\n");
    sb.append("    pubismeasurement: ").append(toIndentedString(pubismeasurement)).append("\n");
    sb.append("    fetuses: ").append(toIndentedString(fetuses)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // Returns the text "null" instead of calling toString on a missing value, which would throw
    // NullPointerException.
    if (o == null) {
      return "null";
    }
    // Indents every line after the first by four spaces. For example, a fetus printing as "class X
    // {\n    id: f1\n}" becomes "class X {\n        id: f1\n    }", one level deeper than this
    // object's own fields.
    return o.toString().replace("\n", "\n    ");
  }

}
