/*
 * A JSON model with fluent setters that return this for chaining, alongside plain bean setters.
 * Both properties are marked required for Swagger and @NotNull on their getters, so bean
 * validation rejects an item that lacks either one. The JSON names are id and checked.
 */
package dk.lansabex.nsp.maternity.configuration.model.v1;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * One item of a checklist from the CMS: its id and whether the citizen has checked it.
 */
public class CheckListItem {

  @Valid
  private String id;

  @Valid
  private Boolean checked;


  public CheckListItem id(String id) {
    this.id = id;
    return this;
  }


  @ApiModelProperty(required = true, value = "The id of the checklist item, as the CMS names it")
  @JsonProperty("id")
  @NotNull
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }


  public CheckListItem checked(Boolean checked) {
    this.checked = checked;
    return this;
  }


  @ApiModelProperty(required = true, value = "")
  @JsonProperty("checked")
  @NotNull
  public Boolean getChecked() {
    return checked;
  }

  public void setChecked(Boolean checked) {
    this.checked = checked;
  }
}
