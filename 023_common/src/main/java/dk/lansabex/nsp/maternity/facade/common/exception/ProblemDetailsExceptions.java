package dk.lansabex.nsp.maternity.facade.common.exception;

import dk.lansabex.nsp.maternity.facade.common.model.ProblemDetails;

/**
 * Problem exceptions with their status and title set; callers add the detail, debugging text and
 * invalid parameters to getDetails().
 */
public final class ProblemDetailsExceptions {

  private ProblemDetailsExceptions() {
  }

  public static ProblemDetailsException badRequest() {
    return new ProblemDetailsException(new ProblemDetails().badRequest());
  }

  public static ProblemDetailsException unAuthorized(Throwable cause) {
    return new ProblemDetailsException(new ProblemDetails().unAuthorized(), cause);
  }

  public static ProblemDetailsException internalServerError(Throwable cause) {
    return new ProblemDetailsException(new ProblemDetails().internalServerError(), cause);
  }
}
