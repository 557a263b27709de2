/*
 * HL7 use codes; TELGenerator adds getCode() to a TEL's uses, so WORK_PLACE is written as "WP".
 */
package dk.lansabex.nsp.cdagenerator.maternity.common;

/**
 * HL7 telecom/address use codes.
 */
public enum Use {
    HOME("H"),
    WORK_PLACE("WP"),
    MOBILE_CONTACT("MC");

    private final String code;

    Use(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
