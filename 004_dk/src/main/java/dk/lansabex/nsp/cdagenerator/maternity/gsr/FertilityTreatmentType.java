package dk.lansabex.nsp.cdagenerator.maternity.gsr;

/**
 * How the pregnancy came about.
 */
public enum FertilityTreatmentType {
    SPONTANEOUS, OVULATION_INDUCTION_WITHOUT_IVF, IVF, ICSI, HORMONAL_STIMULATION, INSEMINATION, EGG_DONATION, UNKNOWN
}
