/*
 * Turns any exception from a maternity service call into a ProblemDetailsException. It reuses one
 * that is already present; otherwise it logs the exception and builds an internal-server-error
 * exception.
 */
package dk.lansabex.nsp.maternity.data.util;

import com.ctc.wstx.exc.WstxIOException;

import dk.lansabex.nsp.maternity.facade.common.exception.ProblemDetailsException;
import dk.lansabex.nsp.maternity.facade.common.exception.ProblemDetailsExceptions;
import dk.lansabex.nsp.maternity.facade.common.util.Logging;

import java.net.UnknownHostException;

import org.apache.log4j.Logger;

public class ExceptionHandling {
    public static ProblemDetailsException wrapException(Logger logger, Exception e, String errorMessage) {
        // Existing problem details, whether the exception itself or its immediate cause, are
        // returned without logging; deeper causes are not examined.
        if (e instanceof ProblemDetailsException) {
            return (ProblemDetailsException) e;
        }
        if (e.getCause() instanceof ProblemDetailsException) {
            return (ProblemDetailsException) e.getCause();
        }
        if (e.getCause() instanceof WstxIOException) {
            WstxIOException wstxIOException = (WstxIOException) e.getCause();
            // An unknown host, seen as a Woodstox I/O error wrapping UnknownHostException, gets a
            // fixed connect message instead of the caller's errorMessage.
            if (wstxIOException.getNestedException() instanceof UnknownHostException) {
                String logMessage = "Could Not connect to GMS";
                String debugMessage = Logging.logExceptionAndCreateDebugMessage(logger, e, logMessage);

                ProblemDetailsException problemDetailsException = ProblemDetailsExceptions.internalServerError(e);
                problemDetailsException.getDetails().detail(logMessage).debugging(debugMessage);

                return problemDetailsException;
            }
        }
        // Every other case, for example a SOAP fault with a plain cause, is logged and reported
        // with the caller's errorMessage.
        String debugMessage = Logging.logExceptionAndCreateDebugMessage(logger, e, errorMessage);
        ProblemDetailsException problemDetailsException = ProblemDetailsExceptions.internalServerError(e);
        problemDetailsException.getDetails().detail(errorMessage).debugging(debugMessage);
        return problemDetailsException;
    }
}
