/*
 * Declares a JAX-RS REST contract under /configuration/v1 that stores per-user maternity
 * configuration: which checklist items are checked, and a flag for whether a PDF should be
 * generated. Every operation except the delete reads the X-Episode-Of-Care-Identifier header,
 * marked NotNull, to scope its data. The implementing class supplies the behaviour, while these
 * annotations fix the paths, HTTP methods, media types and Swagger documentation.
 */
package dk.lansabex.nsp.maternity.configuration.api;

import dk.lansabex.nsp.maternity.configuration.model.CheckListItem;
import dk.lansabex.nsp.maternity.configuration.model.PDFIndicator;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

/**
 * Every method path below is relative to this root.
 */
@Path("/configuration/v1")
@Api(description = "the configuration API")
public interface ConfigurationApi {



	@PUT
	@Path("/checklist/{checklistId}")
	@Consumes({ "application/json" })
	@Produces({ "application/json" })
	@ApiOperation(value = "Update or Create a checklist item", notes = "Updates or Created a checklist with the given ID", tags = {})
	@ApiResponses(value = {

			@ApiResponse(code = 200, message = "OK", response = CheckListItem.class),

			@ApiResponse(code = 201, message = "Created", response = CheckListItem.class) })
	public CheckListItem updateOrCreateCheckListItem(
			@HeaderParam("X-Episode-Of-Care-Identifier") @NotNull @ApiParam(value = "The Episode Of Care identifier ") String episodeOfCareIdentifier,
			@PathParam("checklistId") @ApiParam(value = "The the checklist Id created by CMS") String checklistId,
			@Valid CheckListItem checkListItem);

	/**
	 * Shares the /pdf path with the PUT below, and JAX-RS tells them apart by HTTP method.
	 */
	@GET
	@Path("/pdf")
	@Produces({ "application/json" })
	@ApiOperation(value = "Get Pdf indicator", notes = "Get the pdf indicator for whether the user wants a generated pdf or not", tags = {})
	@ApiResponses(value = { @ApiResponse(code = 200, message = "OK", response = PDFIndicator.class) })
	public PDFIndicator getPdfIndicator(
			@HeaderParam("X-Episode-Of-Care-Identifier") @NotNull @ApiParam(value = "The Episode Of Care identifier ") String episodeOfCareIdentifier);

	/**
	 * Sends the whole indicator as a validated JSON body and returns the stored result.
	 */
	@PUT
	@Path("/pdf")
	@Consumes({ "application/json" })
	@Produces({ "application/json" })
	@ApiOperation(value = "Update Pdf indicator", notes = "Update the pdf indicator for whether the user wants a generated pdf or not", tags = {})
	@ApiResponses(value = { @ApiResponse(code = 200, message = "OK", response = PDFIndicator.class) })
	public PDFIndicator updateOrCreatePdfIndicator(
			@HeaderParam("X-Episode-Of-Care-Identifier") @NotNull @ApiParam(value = "The Episode Of Care identifier ") String episodeOfCareIdentifier,
			@Valid PDFIndicator pdfIndicator);

	@DELETE
	@ApiOperation(value = "Deletes saved State", notes = "Deletes all saved state when consent is removed.", tags = {})
	@ApiResponses(value = { @ApiResponse(code = 200, message = "OK", response = Void.class),

			@ApiResponse(code = 400, message = "BAD REQUEST", response = Void.class) })
	public void deleteAllState();

	/**
	 * Returns only the ids of checked items, the same ids used as checklistId in the PUT, as a
	 * JSON array of strings.
	 */
	@GET
	@Path("/checklist")
	@Produces({ "application/json" })
	@ApiOperation(value = "Get checked CheckListItems", notes = "Get a list of ids of the CheckListItem which are checked", tags = {})
	@ApiResponses(value = { @ApiResponse(code = 200, message = "OK", response = String.class, responseContainer = "List") })
	public List<String> getCheckedCheckListEntities(
			@HeaderParam("X-Episode-Of-Care-Identifier") @NotNull @ApiParam(value = "The Episode Of Care identifier ") String episodeOfCareIdentifier);
}
