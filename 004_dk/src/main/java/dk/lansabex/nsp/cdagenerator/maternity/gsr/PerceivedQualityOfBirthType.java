/*
 * Three-point scale, good, neutral or bad, for how a birth was perceived.
 */
package dk.lansabex.nsp.cdagenerator.maternity.gsr;

public enum PerceivedQualityOfBirthType {
    GOOD,
    NEUTRAL,
    BAD,
}
