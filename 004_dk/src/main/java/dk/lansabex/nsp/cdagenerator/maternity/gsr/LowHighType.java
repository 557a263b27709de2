package dk.lansabex.nsp.cdagenerator.maternity.gsr;

/**
 * Outcome of the Down syndrome probability assessment.
 */
public enum LowHighType {
    LOW, HIGH
}
