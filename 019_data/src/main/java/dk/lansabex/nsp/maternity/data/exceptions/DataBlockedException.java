package dk.lansabex.nsp.maternity.data.exceptions;

/**
 * The patient has blocked access to the data asked for.
 */
public class DataBlockedException extends Exception {

    public DataBlockedException(String message) {
        super(message);
    }
}
