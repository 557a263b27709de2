/*
 * Holds one fetus entry inside a routine-observation request: a string id, a presentation text, a
 * weight estimate as BigDecimal and a list of activity strings. It uses the same pattern as its
 * parent, with chainable fluent methods, plain setters and getters whose @JsonProperty names give
 * the JSON keys. equals, hashCode and toString cover all four fields. When the parent prints
 * itself, this object's output is indented one level inside it.
 */
package dk.lansabex.nsp.maternity.data.model.v1;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.Valid;

public class CreateRegularObservationsRequestFetuses {

  @Valid
  private String id;

  @Valid
  private String fetusPresentation;

  @Valid
  private BigDecimal fetusWeightEstimate;

  /**
   * Starts as an empty list, so a JSON entry without "fetusActivity" still yields an empty list,
   * not null. A JSON array fills the list in array order. An explicit null clears it to null.
   */
  @Valid
  private List<String> fetusActivity = new ArrayList<>();

  public CreateRegularObservationsRequestFetuses id(String id) {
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

  public CreateRegularObservationsRequestFetuses fetusPresentation(String fetusPresentation) {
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

  public CreateRegularObservationsRequestFetuses fetusWeightEstimate(BigDecimal fetusWeightEstimate) {
    this.fetusWeightEstimate = fetusWeightEstimate;
    return this;
  }

  /**
   * Get fetusWeightEstimate
   * @return fetusWeightEstimate
  */
  @ApiModelProperty(value = "")
  @JsonProperty("fetusWeightEstimate")
  public BigDecimal getFetusWeightEstimate() {
    return fetusWeightEstimate;
  }

  public void setFetusWeightEstimate(BigDecimal fetusWeightEstimate) {
    this.fetusWeightEstimate = fetusWeightEstimate;
  }

  /**
   * The given list reference is kept, not copied, so changes the caller makes to that list
   * afterwards appear here.
   */
  public CreateRegularObservationsRequestFetuses fetusActivity(List<String> fetusActivity) {
    this.fetusActivity = fetusActivity;
    return this;
  }

  /**
   * Get fetusActivity
   * @return fetusActivity
  */
  @ApiModelProperty(value = "")
  @JsonProperty("fetusActivity")
  public List<String> getFetusActivity() {
    return fetusActivity;
  }

  public void setFetusActivity(List<String> fetusActivity) {
    this.fetusActivity = fetusActivity;
  }


  /**
   * Subclass instances never match because of the getClass test. The fetusActivity lists compare
   * element by element in order, so ["a","b"] does not equal ["b","a"]. A fetusWeightEstimate of
   * 3000 does not equal 3000.0, because BigDecimal equality includes scale.
   */
  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CreateRegularObservationsRequestFetuses createRegularObservationsRequestFetuses = (CreateRegularObservationsRequestFetuses) o;
    return Objects.equals(this.id, createRegularObservationsRequestFetuses.id) &&
        Objects.equals(this.fetusPresentation, createRegularObservationsRequestFetuses.fetusPresentation) &&
        Objects.equals(this.fetusWeightEstimate, createRegularObservationsRequestFetuses.fetusWeightEstimate) &&
        Objects.equals(this.fetusActivity, createRegularObservationsRequestFetuses.fetusActivity);
  }

  /**
   * Hashes the same four fields that equals compares, which keeps the two consistent. Changing a
   * field after using the object as a hash key breaks lookups.
   */
  @Override
  public int hashCode() {
    return Objects.hash(id, fetusPresentation, fetusWeightEstimate, fetusActivity);
  }

  /**
   * The layout matches the parent's toString, so a printed fetus list reads as nested blocks.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class CreateRegularObservationsRequestFetuses {\n");
    
    sb.append("    id: ").append(toIndentedString(id)).append("\n");
    sb.append("    fetusPresentation: ").append(toIndentedString(fetusPresentation)).append("\n");
    sb.append("    fetusWeightEstimate: ").append(toIndentedString(fetusWeightEstimate)).append("\n");
    sb.append("    fetusActivity: ").append(toIndentedString(fetusActivity)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // Prints a missing field as the text "null" instead of throwing.
    if (o == null) {
      return "null";
    }
    // Shifts each line after the first right by four spaces, so nested objects print one level
    // deeper.
    return o.toString().replace("\n", "\n    ");
  }

}
