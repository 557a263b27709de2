/*
 * Stand-in for SEAL's SignatureInvalidModelBuildException: a message whose signature does not
 * verify, or is not made by a certificate the federation trusts.
 */
package dk.sosi.seal.modelbuilders;

import dk.sosi.seal.model.ModelException;

public class SignatureInvalidModelBuildException extends ModelException {

    public SignatureInvalidModelBuildException(String message) {
        super(message);
    }

    public SignatureInvalidModelBuildException(String message, Throwable cause) {
        super(message, cause);
    }
}
