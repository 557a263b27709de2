package dk.lansabex.nsp.cdagenerator.maternity.gsr;

/**
 * OTHER catches impacts that fit none of the three named kinds.
 */
public enum WorkingEnvironmentImpactType {
    ERGONOMIC,
    CHEMICAL,
    BIOLOGICAL,
    OTHER,
}
