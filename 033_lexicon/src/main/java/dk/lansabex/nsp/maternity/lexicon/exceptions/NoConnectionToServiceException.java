/*
 * Checked exception with no fields, message or cause; callers recognise it only by type.
 */
package dk.lansabex.nsp.maternity.lexicon.exceptions;

public class NoConnectionToServiceException extends Exception {
}
