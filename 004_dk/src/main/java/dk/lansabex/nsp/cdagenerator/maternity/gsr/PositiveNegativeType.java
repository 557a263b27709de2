/*
 * Positive or negative, plus DESELECTED as a third, separate value.
 */
package dk.lansabex.nsp.cdagenerator.maternity.gsr;

public enum PositiveNegativeType {
    POSITIVE,
    NEGATIVE,
    DESELECTED,
}
