/*
 * Whether a consultation is held individually or in a group.
 */
package dk.lansabex.nsp.cdagenerator.maternity.gsr;

public enum ConsultationFormType {
    INDIVIDUAL,
    GROUP,
}
