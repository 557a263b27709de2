package dk.lansabex.nsp.maternity.facade.common.exception;

import dk.lansabex.nsp.maternity.facade.common.model.ProblemDetails;
import dk.lansabex.nsp.maternity.facade.common.util.Logging;

import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

/**
 * An error that answers the current request with its problem details: the status they carry (500
 * when none is set) and the details as application/problem+json. Callers often fill the details
 * in after construction, so the answer is built from them when the exception reaches
 * {@link dk.lansabex.nsp.maternity.facade.common.jaxrs.ProblemDetailsExceptionMapper}.
 */
public class ProblemDetailsException extends RuntimeException {

  private final ProblemDetails details;

  public ProblemDetailsException(ProblemDetails details) {
    this(details, null);
  }

  public ProblemDetailsException(ProblemDetails details, Throwable cause) {
    super(cause);
    this.details = details;
  }

  /**
   * Logs the cause with the request's error id and returns an exception whose details carry the
   * status, the detail text and that error id.
   */
  public static ProblemDetailsException createProblemDetailsException(Logger logger, String logMessage, String detail, Exception cause, int status) {
    String debugMessage = Logging.logExceptionAndCreateDebugMessage(logger, cause, logMessage);
    Response.Status statusType = Response.Status.fromStatusCode(status);
    ProblemDetails problemDetails = new ProblemDetails()
        .status(status)
        .title(statusType != null ? statusType.getReasonPhrase() : null)
        .detail(detail)
        .debugging(debugMessage);
    return new ProblemDetailsException(problemDetails, cause);
  }

  public ProblemDetails getDetails() {
    return details;
  }

  @Override
  public String getMessage() {
    return details.getStatus() + " " + details.getTitle() + ": " + details.getDetail();
  }
}
