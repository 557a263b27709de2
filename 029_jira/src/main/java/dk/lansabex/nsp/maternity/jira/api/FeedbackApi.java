/*
 * Declares the JAX-RS contract for submitting feedback. A single POST on /feedback/v1 takes a JSON
 * FeedbackEntity and answers with a CreateResponse. The Swagger annotations document
 * ProblemDetails bodies for the 400, 500 and 502 cases.
 */
package dk.lansabex.nsp.maternity.jira.api;

import dk.lansabex.nsp.maternity.jira.model.CreateResponse;
import dk.lansabex.nsp.maternity.jira.model.FeedbackEntity;
import dk.lansabex.nsp.maternity.jira.model.ProblemDetails;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.validation.Valid;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@Path("/feedback/v1")
@Api(description = "the feedback API")
public interface FeedbackApi {

    @POST
    @Consumes({"application/json"})
    @Produces({"application/json", "application/problem+json"})
    @ApiOperation(value = "Create feedback", notes = "Post feedback ", tags={ })
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Created", response = CreateResponse.class),
        @ApiResponse(code = 400, message = "Bad Request", response = ProblemDetails.class),
        @ApiResponse(code = 500, message = "Internal Server Error - ", response = ProblemDetails.class),
        @ApiResponse(code = 502, message = "Bad Gateway - ", response = ProblemDetails.class) })
    public CreateResponse postFeedback(@Valid FeedbackEntity feedbackEntity);
}
