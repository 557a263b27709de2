package dk.lansabex.nsp.cdagenerator.maternity;

/**
 * Only two constants; a null reference is the only way to leave gender unset.
 */
public enum GenderType {
    BOY,
    GIRL,
}
