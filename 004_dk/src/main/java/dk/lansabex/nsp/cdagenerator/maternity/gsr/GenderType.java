/*
 * Two gender values a record can hold: boy or girl.
 */
package dk.lansabex.nsp.cdagenerator.maternity.gsr;

public enum GenderType {
    BOY,
    GIRL,
}
