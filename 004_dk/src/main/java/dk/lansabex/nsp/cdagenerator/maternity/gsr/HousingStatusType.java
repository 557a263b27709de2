/*
 * Housing status as one of two values: COHABITAT or SINGLE.
 */
package dk.lansabex.nsp.cdagenerator.maternity.gsr;

public enum HousingStatusType {
    COHABITAT,
    SINGLE,
}
