package dk.lansabex.nsp.maternity.lexicon.exceptions;

/**
 * A query parameter has a value the lexicon does not know; the message names the parameter and
 * the value.
 */
public class IllegalParameterValueException extends Exception {

  public IllegalParameterValueException(String message) {
    super(message);
  }
}
