/*
 * JAX-RS contract for submitting maternity feedback: a single JSON POST returns a CreateResponse,
 * while errors are described as ProblemDetails in problem+json.
 */
package dk.lansabex.nsp.maternity.feedback.api;

import dk.lansabex.nsp.maternity.feedback.model.CreateResponse;
import dk.lansabex.nsp.maternity.feedback.model.FeedbackEntity;
import dk.lansabex.nsp.maternity.feedback.model.ProblemDetails;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

/**
 * All operations sit under this versioned root; the implementing class supplies the behaviour, and
 * the Swagger annotations only document it.
 */
@Path("/feedback/v1")
@Api(description = "the feedback API")
public interface FeedbackApi {

    /**
     * When Bean Validation is active, the X-NSP-GM-Platform header must be present and the
     * FeedbackEntity body passes its own constraints before the implementation runs; success is
     * documented as status 200.
     */
    @POST
    @Consumes({ "application/json" })
    @Produces({ "application/json", "application/problem+json" })
    @ApiOperation(value = "Create feedback", notes = "Post feedback ", tags={ })
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Created", response = CreateResponse.class),
        @ApiResponse(code = 400, message = "Bad Request", response = ProblemDetails.class),
        @ApiResponse(code = 500, message = "Internal Server Error - ", response = ProblemDetails.class),
        @ApiResponse(code = 502, message = "Bad Gateway - ", response = ProblemDetails.class) })
    CreateResponse postFeedback(
        @HeaderParam("X-NSP-GM-Platform") @NotNull final String platform,
        @Valid final FeedbackEntity feedbackEntity
    );

}
