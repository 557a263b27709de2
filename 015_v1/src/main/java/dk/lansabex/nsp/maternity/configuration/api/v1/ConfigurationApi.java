/*
 * Declares a JAX-RS resource contract for per-pregnancy configuration, with Swagger annotations
 * that describe each operation for generated API docs. Every operation except the delete names its
 * episode of care through the same required request header. Date of birth is written with a PUT
 * and read with a GET on one shared path. Checklist items are upserted one at a time by id, and
 * read back only as a list of the ids that are checked.
 */
package dk.lansabex.nsp.maternity.configuration.api.v1;

import dk.lansabex.nsp.maternity.configuration.model.v1.CheckListItem;
import dk.lansabex.nsp.maternity.configuration.model.v1.DateOfBirth;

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
 * Every method path is relative to this prefix, so moving it moves every endpoint.
 */
@Path("/configuration/v1")
@Api(description = "the configuration API")
public interface ConfigurationApi {

    @DELETE
	@ApiOperation(value = "Deletes saved State", notes = "Deletes all saved state when consent is removed.", tags = { })
	@ApiResponses(value = {
		@ApiResponse(code = 200, message = "OK", response = Void.class),
		@ApiResponse(code = 400, message = "BAD REQUEST", response = Void.class) })
    void deleteAllState();

    @PUT
	@Path("/dateOfBirth")
	@Consumes({ "application/json" })
	@Produces({ "application/json" })
	@ApiOperation(value = "update date of birth", notes = "update the date of birth for for a given episode of care specified by the header.", tags = { })
	@ApiResponses(value = {
		@ApiResponse(code = 200, message = "OK", response = DateOfBirth.class) })
    DateOfBirth updateDateOfBirth(@HeaderParam("X-NSP-GM-Episode-Of-Care-Identifier") @NotNull @ApiParam(value = "The Episode Of Care identifier " ) String episodeOfCareId
                                  ,@Valid DateOfBirth dateOfBirth);
                  

    /**
     * This shares "/dateOfBirth" with the PUT, and JAX-RS tells the two apart by HTTP method.
     */
    @GET
	@Path("/dateOfBirth")
	@Produces({ "application/json" })
	@ApiOperation(value = "Get date of birth", notes = "get date of birth for for a given episode of care specified by the header.", tags = { })
	@ApiResponses(value = {
		@ApiResponse(code = 200, message = "OK", response = DateOfBirth.class) })
	DateOfBirth getDateOfBirth(@HeaderParam("X-NSP-GM-Episode-Of-Care-Identifier") @NotNull @ApiParam(value = "The Episode Of Care identifier " ) String episodeOfCareId);
	

    /**
     * The checklistId comes from the URL segment, so a PUT to "/checklist/abc" targets the item
     * "abc".
     */
    @PUT
	@Path("/checklist/{checklistId}")
    @Consumes({ "application/json" })
    @Produces({ "application/json" })
    @ApiOperation(value = "Update or Create a checklist item", notes = "Updates or Created a checklist with the given ID", tags={  })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "OK", response = CheckListItem.class),
        @ApiResponse(code = 201, message = "Created", response = CheckListItem.class) })
    CheckListItem updateOrCreateCheckListItem(@HeaderParam("X-NSP-GM-Episode-Of-Care-Identifier") @NotNull @ApiParam(value = "The Episode Of Care identifier ") String episodeOfCareId
                ,@PathParam("checklistId") @ApiParam(value = "The the checklist Id created by CMS") String checklistId
                ,@Valid CheckListItem checkListItem);
	                

    /**
     * "/checklist" has no id segment, so it does not collide with the PUT route. The result is
     * serialized as a JSON array of id strings.
     */
    @GET
	@Path("/checklist")
    @Produces({ "application/json" })
    @ApiOperation(value = "Get checked CheckListItems", notes = "Get a list of ids of the CheckListItem which are checked", tags={  })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "OK", response = String.class, responseContainer = "List") })
    List<String> getCheckedCheckListEntities(@HeaderParam("X-NSP-GM-Episode-Of-Care-Identifier") @NotNull @ApiParam(value = "The Episode Of Care identifier ") String episodeOfCareId);

}
