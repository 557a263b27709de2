package dk.lansabex.nsp.maternity.facade.common.jaxrs;

import dk.lansabex.nsp.maternity.facade.common.exception.ProblemDetailsException;
import dk.lansabex.nsp.maternity.facade.common.exception.ProblemDetailsExceptions;
import dk.lansabex.nsp.maternity.facade.common.model.ProblemDetailsInvalidparams;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Answers a request that breaks a resource's Bean Validation constraints (a missing required
 * header, a body without a required field) as a bad request problem, with one invalid parameter
 * per broken constraint.
 */
@Provider
public class ConstraintViolationExceptionMapper implements ExceptionMapper<ConstraintViolationException> {

  @Override
  public Response toResponse(ConstraintViolationException exception) {
    ProblemDetailsException problem = ProblemDetailsExceptions.badRequest();
    problem.getDetails().detail("The request breaks the constraints of its parameters");
    for (ConstraintViolation<?> violation : exception.getConstraintViolations()) {
      String name = null;
      for (Path.Node node : violation.getPropertyPath()) {
        name = node.getName();
      }
      problem.getDetails().addInvalidParamsItem(new ProblemDetailsInvalidparams()
          .name(name)
          .path(violation.getPropertyPath().toString())
          .reason(violation.getMessage()));
    }
    return new ProblemDetailsExceptionMapper().toResponse(problem);
  }
}
