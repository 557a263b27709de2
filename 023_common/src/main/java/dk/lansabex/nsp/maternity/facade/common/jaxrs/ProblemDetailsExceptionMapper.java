package dk.lansabex.nsp.maternity.facade.common.jaxrs;

import dk.lansabex.nsp.maternity.facade.common.exception.ProblemDetailsException;
import dk.lansabex.nsp.maternity.facade.common.model.ProblemDetails;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Answers a ProblemDetailsException with its details as application/problem+json and the status
 * they carry; details without a status answer 500.
 */
@Provider
public class ProblemDetailsExceptionMapper implements ExceptionMapper<ProblemDetailsException> {

  public static final String PROBLEM_JSON = "application/problem+json";

  @Override
  public Response toResponse(ProblemDetailsException exception) {
    ProblemDetails details = exception.getDetails();
    int status = details.getStatus() != null ? details.getStatus() : Response.Status.INTERNAL_SERVER_ERROR.getStatusCode();
    return Response.status(status).type(PROBLEM_JSON).entity(details).build();
  }
}
