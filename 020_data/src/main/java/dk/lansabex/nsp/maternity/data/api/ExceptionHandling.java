/*
 * Translates exceptions raised while serving maternity requests into ProblemDetailsException
 * values that carry an HTTP problem body. wrapException picks a branch by exception class.
 * Not-found and data-blocked errors get English log text plus Danish title and detail, built from
 * an OperationType and an ObjectType. Anything else becomes an internal server error, unless it
 * already is a ProblemDetailsException. Every branch except that pass-through logs through the
 * shared LOGGER before building its result.
 */
package dk.lansabex.nsp.maternity.data.api;

import dk.lansabex.nsp.maternity.data.exceptions.DataBlockedException;
import dk.lansabex.nsp.maternity.data.exceptions.ResourceNotFoundException;
import dk.lansabex.nsp.maternity.facade.common.exception.ProblemDetailsException;
import dk.lansabex.nsp.maternity.facade.common.model.ProblemDetails;
import dk.lansabex.nsp.maternity.facade.common.util.Logging;
import dk.lansabex.nsp.maternity.facade.common.util.Problems;

import org.apache.log4j.Logger;

public class ExceptionHandling {
    private static final Logger LOGGER = Logger.getLogger(ExceptionHandling.class);

    /**
     * Each constant holds an English token used in log text and two Danish noun forms. The
     * definite form goes into titles and into the blocked detail, and the indefinite form follows
     * "et" in the not-found detail.
     */
    public enum ObjectType {
        DATA_CARD("data-cards", "graviditetskortet", "graviditetskort"),
        CARE_PLAN("care-plans", "graviditetsplanen", "graviditetsplan"),
        OBSERVATION("observations", "målingen", "måling"),
        NOTE("note", "resuméet", "resumé");

        String typeEN;
        String typeDKDefiniteSingular;
        String typeDKIndefiniteSingular;

        ObjectType(String typeEN, String typeDKDefiniteSingular, String typeDKIndefiniteSingular) {
            this.typeEN = typeEN;
            this.typeDKDefiniteSingular = typeDKDefiniteSingular;
            this.typeDKIndefiniteSingular = typeDKIndefiniteSingular;
        }
    }

    /**
     * opEN feeds the English log message and opDK feeds the Danish text shown to users, so each
     * constant must carry both.
     */
    public enum OperationType {
        FIND("find", "finde"),
        CREATE("create", "oprette"),
        UPDATE("update", "opdatere"),
        DELETE("delete", "slette"),
        CLOSE_PREGNANCY("close", "afslutte");

        String opEN;
        String opDK;

        OperationType(String opEN, String opDK) {
            this.opEN = opEN;
            this.opDK = opDK;
        }
    }

    /**
     * Never returns null, so callers can throw the result directly. ResourceNotFoundException is
     * tested first, so an exception matching both specific types is reported as not found.
     */
    public static ProblemDetailsException wrapException(Exception e, OperationType operationType, ObjectType objectType) {
        if (e instanceof ResourceNotFoundException) {
            return notFoundProblemDetailException((ResourceNotFoundException)e, operationType, objectType);
        } else if (e instanceof DataBlockedException) {
            return dataBlockedProblemDetailsException((DataBlockedException) e, operationType, objectType);
        } else {
            return wrapExceptionAsInternalErrorIfNeeded(e);
        }
    }

    private static ProblemDetailsException wrapExceptionAsInternalErrorIfNeeded(Exception e) {
        // Already-mapped problems pass through unchanged, so they keep their own status and are
        // not logged a second time.
        if (e instanceof ProblemDetailsException) {
            return (ProblemDetailsException) e;

        } else {
            String debugMessage = Logging.logExceptionAndCreateDebugMessage(LOGGER, e, "Unknown Error");
            return new ProblemDetailsException(new ProblemDetails().internalServerError().debugging(debugMessage), e);
        }
    }


    /**
     * For FIND on DATA_CARD, the log text reads "Failed to find the data-cards for the patient"
     * and the title reads "Kunne ikke finde graviditetskortet".
     */
    private static ProblemDetailsException notFoundProblemDetailException(ResourceNotFoundException e, OperationType opType, ObjectType objectType) {
        return problemDetailsException(e,
                "Failed to " + opType.opEN + " the " + objectType.typeEN + " for the patient",
                "Kunne ikke " + opType.opDK + " " + objectType.typeDKDefiniteSingular,
                "Vi kunne ikke " + opType.opDK + " et " + objectType.typeDKIndefiniteSingular + " for den valgte patient",
                "not-found.html");
    }

    private static ProblemDetailsException dataBlockedProblemDetailsException(DataBlockedException e, OperationType opType, ObjectType objectType) {
        return problemDetailsException(e,
                "Could not " + opType.opEN + " " + objectType.typeEN + " because patient has blocked data",
                "Patienten har spærret adgang til data",
                "Patienten har spærret for adgang til hele eller dele af data for " + objectType.typeDKDefiniteSingular,
                "some-data-was-blocked.html");
    }

    /**
     * Logs e with logErrorMessage and puts the returned debug message in the body. The notFound()
     * status is applied for every caller here, so the two cases differ only in title, detail and
     * the type link resolved from errorFile.
     */
    private static ProblemDetailsException problemDetailsException(Exception e, String logErrorMessage, String messageTitle, String messageText, String errorFile) {
        String debugMessage = Logging.logExceptionAndCreateDebugMessage(LOGGER, e, logErrorMessage);
        return new ProblemDetailsException(new ProblemDetails()
                .notFound()
                .title(messageTitle)
                .detail(messageText)
                .debugging(debugMessage)
                .type(Problems.typeFor(errorFile)), e);
    }
}
