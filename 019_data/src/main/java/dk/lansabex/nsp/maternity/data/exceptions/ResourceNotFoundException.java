package dk.lansabex.nsp.maternity.data.exceptions;

/**
 * The data asked for could not be found or read from the back end; the REST layer answers it with
 * a not-found problem.
 */
public class ResourceNotFoundException extends Exception {

    public ResourceNotFoundException(String message) {
        super(message);
    }

    public ResourceNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
