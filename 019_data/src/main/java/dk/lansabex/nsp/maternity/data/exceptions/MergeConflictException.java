package dk.lansabex.nsp.maternity.data.exceptions;

/**
 * The document was changed by someone else since the version the caller edited.
 */
public class MergeConflictException extends Exception {

    public MergeConflictException(String message) {
        super(message);
    }
}
