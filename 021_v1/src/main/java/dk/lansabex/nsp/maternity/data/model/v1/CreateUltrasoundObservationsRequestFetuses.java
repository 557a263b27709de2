/*
 * Holds one fetus entry inside an ultrasound request: a string id, an ultrasound weight and a
 * weight deviation as BigDecimal, and a presentation text. Unlike the routine-observation fetus
 * entry, it has no list field, so all four fields start null. Values are set by chainable fluent
 * methods or setters, and Jackson maps each annotated getter to its JSON key. equals, hashCode and
 * toString all use the same four fields.
 */
package dk.lansabex.nsp.maternity.data.model.v1;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;
import java.util.Objects;

import javax.validation.Valid;

public class CreateUltrasoundObservationsRequestFetuses {

  @Valid
  private String id;

  /**
   * BigDecimal keeps the JSON number exactly as sent, e.g. 2450.5 stays 2450.5, and its scale
   * later matters for equals.
   */
  @Valid
  private BigDecimal ulWeight;

  @Valid
  private BigDecimal weightDeviation;

  @Valid
  private String fetusPresentation;

  /**
   * Returns this after storing the id, so entries can be built in one chain, e.g. new
   * CreateUltrasoundObservationsRequestFetuses().id("f1").ulWeight(new BigDecimal("2450")).
   */
  public CreateUltrasoundObservationsRequestFetuses id(String id) {
    this.id = id;
    return this;
  }

  /**
   * Get id
   * @return id
  */
  @ApiModelProperty(value = "")
  @JsonProperty("id")
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public CreateUltrasoundObservationsRequestFetuses ulWeight(BigDecimal ulWeight) {
    this.ulWeight = ulWeight;
    return this;
  }

  /**
   * Get ulWeight
   * @return ulWeight
  */
  @ApiModelProperty(value = "")
  @JsonProperty("ulWeight")
  public BigDecimal getUlWeight() {
    return ulWeight;
  }

  public void setUlWeight(BigDecimal ulWeight) {
    this.ulWeight = ulWeight;
  }

  public CreateUltrasoundObservationsRequestFetuses weightDeviation(BigDecimal weightDeviation) {
    this.weightDeviation = weightDeviation;
    return this;
  }

  /**
   * Get weightDeviation
   * @return weightDeviation
  */
  @ApiModelProperty(value = "")
  @JsonProperty("weightDeviation")
  public BigDecimal getWeightDeviation() {
    return weightDeviation;
  }

  public void setWeightDeviation(BigDecimal weightDeviation) {
    this.weightDeviation = weightDeviation;
  }

  public CreateUltrasoundObservationsRequestFetuses fetusPresentation(String fetusPresentation) {
    this.fetusPresentation = fetusPresentation;
    return this;
  }

  /**
   * Get fetusPresentation
   * @return fetusPresentation
  */
  @ApiModelProperty(value = "")
  @JsonProperty("fetusPresentation")
  public String getFetusPresentation() {
    return fetusPresentation;
  }

  public void setFetusPresentation(String fetusPresentation) {
    this.fetusPresentation = fetusPresentation;
  }


  /**
   * Instances of a subclass never match because of the getClass test. Fields compare with
   * Objects.equals, so two nulls are equal. A ulWeight of 2450 does not equal 2450.0, because
   * BigDecimal equality checks scale.
   */
  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CreateUltrasoundObservationsRequestFetuses createUltrasoundObservationsRequestFetuses = (CreateUltrasoundObservationsRequestFetuses) o;
    return Objects.equals(this.id, createUltrasoundObservationsRequestFetuses.id) &&
        Objects.equals(this.ulWeight, createUltrasoundObservationsRequestFetuses.ulWeight) &&
        Objects.equals(this.weightDeviation, createUltrasoundObservationsRequestFetuses.weightDeviation) &&
        Objects.equals(this.fetusPresentation, createUltrasoundObservationsRequestFetuses.fetusPresentation);
  }

  /**
   * Hashes the four fields that equals uses, which keeps equal entries in the same hash bucket.
   * Changing a field afterwards breaks lookups in hash collections.
   */
  @Override
  public int hashCode() {
    return Objects.hash(id, ulWeight, weightDeviation, fetusPresentation);
  }

  /**
   * Output follows the same labelled, four-space layout as the parent request, so it nests cleanly
   * when the parent prints its fetus list.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class CreateUltrasoundObservationsRequestFetuses {\n");
    
    sb.append("    id: ").append(toIndentedString(id)).append("\n");
    sb.append("    ulWeight: ").append(toIndentedString(ulWeight)).append("\n");
    sb.append("    weightDeviation: ").append(toIndentedString(weightDeviation)).append("\n");
    sb.append("    fetusPresentation: ").append(toIndentedString(fetusPresentation)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // Unset fields print as the text "null" rather than causing a NullPointerException.
    if (o == null) {
      return "null";
    }
    // Adds four spaces after every line break, so multi-line values stay aligned one level deeper.
    return o.toString().replace("\n", "\n    ");
  }

}
