package dk.lansabex.nsp.maternity.configuration.model.v1;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

import java.time.LocalDate;

import javax.validation.Valid;

/**
 * The date of birth saved for an episode of care; empty when none is saved.
 */
public class DateOfBirth {

  @Valid
  private LocalDate dateOfBirth;


  public DateOfBirth dateOfBirth(LocalDate dateOfBirth) {
    this.dateOfBirth = dateOfBirth;
    return this;
  }


  @ApiModelProperty(value = "")
  @JsonProperty("dateOfBirth")
  public LocalDate getDateOfBirth() {
    return dateOfBirth;
  }

  public void setDateOfBirth(LocalDate dateOfBirth) {
    this.dateOfBirth = dateOfBirth;
  }
}
