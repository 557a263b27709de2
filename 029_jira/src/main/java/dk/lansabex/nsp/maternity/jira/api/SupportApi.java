/*
 * Declares the JAX-RS contract for support issues under /support/v1: creating an issue, listing
 * categories, listing issues, counting unread messages and marking one issue's messages as read.
 * Each method produces JSON or problem+json, and the Swagger annotations pair a success type with
 * ProblemDetails error bodies. No method takes a user identifier, and the create operation's notes
 * say the user comes from the SUB claim in the auth header.
 */
package dk.lansabex.nsp.maternity.jira.api;

import dk.lansabex.nsp.maternity.jira.model.Category;
import dk.lansabex.nsp.maternity.jira.model.CreateResponse;
import dk.lansabex.nsp.maternity.jira.model.CreateSupportEntityRequest;
import dk.lansabex.nsp.maternity.jira.model.ProblemDetails;
import dk.lansabex.nsp.maternity.jira.model.SupportEntity;
import dk.lansabex.nsp.maternity.jira.model.UnreadMessagesResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.List;

import javax.validation.Valid;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

@Path("/support/v1")
@Api(description = "the support API")
public interface SupportApi {

    @POST
    @Consumes({"application/json"})
    @Produces({"application/json", "application/problem+json"})
    @ApiOperation(value = "Create support entity", notes = "Post support entity for the current user identified by the SUB claim in the auth header ", tags={ })
    @ApiResponses(value = {
        @ApiResponse(code = 201, message = "Created", response = CreateResponse.class),
        @ApiResponse(code = 400, message = "Bad Request", response = ProblemDetails.class),
        @ApiResponse(code = 500, message = "Internal Server Error ", response = ProblemDetails.class),
        @ApiResponse(code = 502, message = "Bad Gateway ", response = ProblemDetails.class) })
    public CreateResponse createSupportEntity(@Valid CreateSupportEntityRequest createSupportEntityRequest);

    @GET
    @Path("/category")
    @Produces({"application/json", "application/problem+json"})
    @ApiOperation(value = "Get List of Support Categories", notes = "", tags={ })
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "OK", response = Category.class, responseContainer = "List"),
        @ApiResponse(code = 400, message = "Bad Request", response = ProblemDetails.class, responseContainer = "List"),
        @ApiResponse(code = 500, message = "Internal Server Error - ", response = ProblemDetails.class, responseContainer = "List"),
        @ApiResponse(code = 502, message = "Bad Gateway - ", response = ProblemDetails.class, responseContainer = "List") })
    public List<Category> getSupportCategories();

    /**
     * Has no parameters, so whose entities are listed is not carried in the path or query, unlike
     * SupportService.getSupportEntities, which takes a userId.
     */
    @GET
    @Produces({"application/json", "application/problem+json"})
    @ApiOperation(value = "Get List of support entities", notes = "Get list of support entities ", tags={ })
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "ok", response = SupportEntity.class, responseContainer = "List"),
        @ApiResponse(code = 500, message = "Internal Server Error ", response = ProblemDetails.class, responseContainer = "List"),
        @ApiResponse(code = 502, message = "Bad Gateway ", response = ProblemDetails.class, responseContainer = "List") })
    public List<SupportEntity> getSupportEntities();

    /**
     * Like getSupportEntities, this takes no user argument, while the matching service method
     * getNumberOfUnreadMessages needs a userId.
     */
    @GET
    @Path("/unreadMessages")
    @Produces({"application/json", "application/problem+json"})
    @ApiOperation(value = "Get number of unread messages", notes = "", tags={ })
    @ApiResponses(value = {
        @ApiResponse(code = 204, message = "OK", response = UnreadMessagesResponse.class),
        @ApiResponse(code = 500, message = "Internal Server Error ", response = ProblemDetails.class),
        @ApiResponse(code = 502, message = "Bad Gateway ", response = ProblemDetails.class) })
    public UnreadMessagesResponse getUnreadMessages();

    /**
     * The {issueId} segment of a request such as PUT /support/v1/ABC-1/markMessagesAsRead is bound
     * to issueId as a string, and because the method returns void, no entity is written on
     * success.
     */
    @PUT
    @Path("/{issueId}/markMessagesAsRead")
    @Produces({"application/json", "application/problem+json"})
    @ApiOperation(value = "Mark all messages as read for the issue with the given id.", notes = "", tags={ })
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "OK", response = Void.class),
        @ApiResponse(code = 400, message = "Bad Request", response = ProblemDetails.class),
        @ApiResponse(code = 500, message = "Internal Server Error - ", response = ProblemDetails.class),
        @ApiResponse(code = 502, message = "Bad Gateway - ", response = ProblemDetails.class) })
    public void markMessagesAsReadPut(@PathParam("issueId") @ApiParam("The identifier of the issue") String issueId);
}
