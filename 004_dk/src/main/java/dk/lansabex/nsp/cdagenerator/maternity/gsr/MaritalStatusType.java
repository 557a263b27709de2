/*
 * Five marital states: unmarried, married, separated, divorced and widow.
 */
package dk.lansabex.nsp.cdagenerator.maternity.gsr;

public enum MaritalStatusType {
    UNMARRIED,
    MARRIED,
    SEPARATED,
    DIVORCED,
    WIDOW,
}
