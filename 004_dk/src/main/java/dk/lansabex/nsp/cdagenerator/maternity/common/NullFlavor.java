package dk.lansabex.nsp.cdagenerator.maternity.common;

/**
 * HL7 null flavors written where a value is missing.
 */
public enum NullFlavor {
    NO_INFORMATION("NI"),
    NOT_APPLICABLE("NA");

    private final String code;

    NullFlavor(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
