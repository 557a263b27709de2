package dk.lansabex.nsp.cdagenerator.maternity.gsr;

/**
 * Two distinct "stopped" constants, split by whether stopping came before or because of the
 * pregnancy.
 */
public enum SmokingType {
    YES,
    NO,
    STOPPED_BECAUSE_OF_PREGNANCY,
    STOPPED_BEFORE_PREGNANCY,
}
