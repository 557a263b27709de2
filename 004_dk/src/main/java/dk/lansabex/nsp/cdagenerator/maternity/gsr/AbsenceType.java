package dk.lansabex.nsp.cdagenerator.maternity.gsr;

/**
 * Absence from work during pregnancy.
 */
public enum AbsenceType {
    SICK_LEAVE, PARTIAL_SICK_LEAVE
}
