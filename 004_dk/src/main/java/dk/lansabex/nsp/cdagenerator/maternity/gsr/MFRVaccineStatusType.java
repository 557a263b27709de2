/*
 * Vaccine status, with UNKNOWN kept apart from vaccinated and not vaccinated.
 */
package dk.lansabex.nsp.cdagenerator.maternity.gsr;

public enum MFRVaccineStatusType {
    VACCINATED,
    NOT_VACCINATED,
    UNKNOWN,
}
