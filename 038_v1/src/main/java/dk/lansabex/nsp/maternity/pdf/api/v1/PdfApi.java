/*
 * Declares a JAX-RS contract of three GET endpoints under /pdf/v1, which an implementing class
 * serves. Each reads an episode-of-care identifier and a patient identifier from request headers.
 * The healthcare-professional endpoint returns PDF bytes as the response body, while the two
 * citizen endpoints return nothing.
 */
package dk.lansabex.nsp.maternity.pdf.api.v1;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.validation.constraints.NotNull;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@Path("/pdf/v1")
@Api(description = "the pdf API")
public interface PdfApi {

	@GET
	@Path("/healthcareProfessional")
    @Produces({ "application/pdf" })
    @ApiOperation(value = "Get pdf for health care proessionale", tags={  })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "OK", response = byte[].class) })
	byte[] generatePdfForHealthcareProfessional(
			@NotNull@ApiParam(value = "Episode of Care identifier") @HeaderParam("X-NSP-GM-Episode-Of-Care-Identifier") String episodeOfCareIdentifier,
			@ApiParam(value = "The patient identifier (extracted from AUTH token) ") @HeaderParam("X-NSP-GM-Patient-Identifier") String patientIdentifier);
	
	@GET
	@Path("/citizen/personal")
	@ApiOperation(value = "Get pdf for personal use send to eboks", tags={  })
    @ApiResponses(value = { 
        @ApiResponse(code = 204, message = "No content - pdf was send to Eboks", response = Void.class) })
	void getPersonalDocumentation(
			@NotNull@ApiParam(value = "Episode of Care identifier") @HeaderParam("X-NSP-GM-Episode-Of-Care-Identifier") String episodeOfCareIdentifier,
			@ApiParam(value = "The patient identifier (extracted from AUTH token) ") @HeaderParam("X-NSP-GM-Patient-Identifier") String patientIdentifier);

	/**
	 * Takes the same headers, with the same null rules, as the personal endpoint; only the path
	 * differs.
	 */
	@GET
	@Path("/citizen/employer")
	@ApiOperation(value = "Get pdf for employer send to eboks", tags={  })
    @ApiResponses(value = { 
        @ApiResponse(code = 204, message = "No content - pdf was send to Eboks", response = Void.class) })
	void getEmployerDocumentation(
			@NotNull@ApiParam(value = "Episode of Care identifier") @HeaderParam("X-NSP-GM-Episode-Of-Care-Identifier") String episodeOfCareIdentifier,
			@ApiParam(value = "The patient identifier (extracted from AUTH token) ") @HeaderParam("X-NSP-GM-Patient-Identifier") String patientIdentifier);
}
