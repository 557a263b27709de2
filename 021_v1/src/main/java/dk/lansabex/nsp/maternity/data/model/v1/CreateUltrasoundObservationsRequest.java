/*
 * Holds one request body of ultrasound observations tied to a single care-plan activity: text
 * fields for amniotic fluid, flow and conclusion, BigDecimal cervix and dvp measurements, and a
 * list of per-fetus entries. Unlike the routine-observation request, it has no date field. Fields
 * are set through chainable fluent methods or plain setters in any order, and Jackson maps each
 * annotated getter to the JSON key of the same name. All fields start null except fetuses, which
 * starts empty. equals, hashCode and toString cover all seven fields.
 */
package dk.lansabex.nsp.maternity.data.model.v1;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Swagger reads this description only for generated API documentation. It does not affect JSON
 * mapping.
 */
@ApiModel(description = "Post this to the server to create up to one of each observation type related to an ultrasound scan")
public class CreateUltrasoundObservationsRequest {

  @Valid
  private String activityId;

  @Valid
  private String amnioticFluid;

  @Valid
  private String flow;

  /**
   * cervix and dvp use BigDecimal, so JSON numbers such as 32.5 are kept as exact decimals without
   * binary floating-point rounding.
   */
  @Valid
  private BigDecimal cervix;

  @Valid
  private BigDecimal dvp;

  @Valid
  private String conclusion;

  /**
   * The empty default lets callers add entries through getFetuses() directly. An omitted JSON key
   * keeps this empty list, while an explicit null replaces it with null.
   */
  @Valid
  private List<CreateUltrasoundObservationsRequestFetuses> fetuses = new ArrayList<>();

  /**
   * Stores the value and returns this so the setup can be chained, e.g. new
   * CreateUltrasoundObservationsRequest().activityId("a1").cervix(new BigDecimal("32.5")).
   */
  public CreateUltrasoundObservationsRequest activityId(String activityId) {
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

  public CreateUltrasoundObservationsRequest amnioticFluid(String amnioticFluid) {
    this.amnioticFluid = amnioticFluid;
    return this;
  }

  /**
   * Get amnioticFluid
   * @return amnioticFluid
  */
  @ApiModelProperty(value = "")
  @JsonProperty("amnioticFluid")
  public String getAmnioticFluid() {
    return amnioticFluid;
  }

  public void setAmnioticFluid(String amnioticFluid) {
    this.amnioticFluid = amnioticFluid;
  }

  public CreateUltrasoundObservationsRequest flow(String flow) {
    this.flow = flow;
    return this;
  }

  /**
   * Get flow
   * @return flow
  */
  @ApiModelProperty(value = "")
  @JsonProperty("flow")
  public String getFlow() {
    return flow;
  }

  public void setFlow(String flow) {
    this.flow = flow;
  }

  public CreateUltrasoundObservationsRequest cervix(BigDecimal cervix) {
    this.cervix = cervix;
    return this;
  }

  /**
   * Get cervix
   * @return cervix
  */
  @ApiModelProperty(value = "")
  @JsonProperty("cervix")
  public BigDecimal getCervix() {
    return cervix;
  }

  public void setCervix(BigDecimal cervix) {
    this.cervix = cervix;
  }

  public CreateUltrasoundObservationsRequest dvp(BigDecimal dvp) {
    this.dvp = dvp;
    return this;
  }

  /**
   * Get dvp
   * @return dvp
  */
  @ApiModelProperty(value = "")
  @JsonProperty("dvp")
  public BigDecimal getDvp() {
    return dvp;
  }

  public void setDvp(BigDecimal dvp) {
    this.dvp = dvp;
  }

  /**
   * conclusion is plain text set like any other field. Nothing in this class treats it differently
   * from the other observations.
   */
  public CreateUltrasoundObservationsRequest conclusion(String conclusion) {
    this.conclusion = conclusion;
    return this;
  }

  /**
   * may be removed later if underlying datamodel does not support - basically this is a note cleverly disguised as an observation
   * @return conclusion
  */
  @ApiModelProperty(value = "may be removed later if underlying datamodel does not support - basically this is a note cleverly disguised as an observation")
  @JsonProperty("conclusion")
  public String getConclusion() {
    return conclusion;
  }

  public void setConclusion(String conclusion) {
    this.conclusion = conclusion;
  }

  /**
   * Keeps the caller's list reference without copying it, so changes made through either reference
   * affect both.
   */
  public CreateUltrasoundObservationsRequest fetuses(List<CreateUltrasoundObservationsRequestFetuses> fetuses) {
    this.fetuses = fetuses;
    return this;
  }

  /**
   * Get fetuses
   * @return fetuses
  */
  @ApiModelProperty(value = "")
  @JsonProperty("fetuses")
  public List<CreateUltrasoundObservationsRequestFetuses> getFetuses() {
    return fetuses;
  }

  public void setFetuses(List<CreateUltrasoundObservationsRequestFetuses> fetuses) {
    this.fetuses = fetuses;
  }


  /**
   * The getClass check means subclass instances are never equal. Null fields match only other
   * nulls. BigDecimal comparison includes scale, so a dvp of 5 differs from 5.0. The fetus lists
   * must match element by element in order.
   */
  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CreateUltrasoundObservationsRequest createUltrasoundObservationsRequest = (CreateUltrasoundObservationsRequest) o;
    return Objects.equals(this.activityId, createUltrasoundObservationsRequest.activityId) &&
        Objects.equals(this.amnioticFluid, createUltrasoundObservationsRequest.amnioticFluid) &&
        Objects.equals(this.flow, createUltrasoundObservationsRequest.flow) &&
        Objects.equals(this.cervix, createUltrasoundObservationsRequest.cervix) &&
        Objects.equals(this.dvp, createUltrasoundObservationsRequest.dvp) &&
        Objects.equals(this.conclusion, createUltrasoundObservationsRequest.conclusion) &&
        Objects.equals(this.fetuses, createUltrasoundObservationsRequest.fetuses);
  }

  /**
   * Uses exactly the fields that equals compares, so equal requests hash alike. Mutating any field
   * after storing the object in a hash-based collection makes it unreachable there.
   */
  @Override
  public int hashCode() {
    return Objects.hash(activityId, amnioticFluid, flow, cervix, dvp, conclusion, fetuses);
  }

  /**
   * Writes one labelled line per field. The fetuses list goes through toIndentedString so each
   * nested fetus block sits one level deeper.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class CreateUltrasoundObservationsRequest {\n");
    
    sb.append("    activityId: ").append(toIndentedString(activityId)).append("\n");
    sb.append("    amnioticFluid: ").append(toIndentedString(amnioticFluid)).append("\n");
    sb.append("    flow: ").append(toIndentedString(flow)).append("\n");
    sb.append("    cervix: ").append(toIndentedString(cervix)).append("\n");
    sb.append("    dvp: ").append(toIndentedString(dvp)).append("\n");
    sb.append("    conclusion: ").append(toIndentedString(conclusion)).append("\n");
    sb.append("    fetuses: ").append(toIndentedString(fetuses)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // Avoids a NullPointerException from o.toString() by printing the text "null" for unset
    // fields.
    if (o == null) {
      return "null";
    }
    // Each line break in the nested output gets four extra spaces. For example, "a\nb" becomes
    // "a\n    b", which aligns child lines under the parent's field label.
    return o.toString().replace("\n", "\n    ");
  }

}
