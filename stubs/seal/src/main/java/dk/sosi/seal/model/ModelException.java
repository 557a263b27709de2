/*
 * Stand-in for SEAL's ModelException: a message or token that is malformed or not valid.
 * Unchecked.
 */
package dk.sosi.seal.model;

public class ModelException extends RuntimeException {

    public ModelException(String message) {
        super(message);
    }

    public ModelException(String message, Throwable cause) {
        super(message, cause);
    }
}
