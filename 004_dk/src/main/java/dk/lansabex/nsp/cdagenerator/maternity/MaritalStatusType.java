package dk.lansabex.nsp.cdagenerator.maternity;

/**
 * Name-based lookups such as valueOf need these exact constant spellings.
 */
public enum MaritalStatusType {
    UNMARRIED,
    MARRIED,
    SEPARATED,
    DIVORCED,
    WIDOW,
}
