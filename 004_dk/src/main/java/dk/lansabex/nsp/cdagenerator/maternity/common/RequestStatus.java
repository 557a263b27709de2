package dk.lansabex.nsp.cdagenerator.maternity.common;

/**
 * Status of a care plan document or activity; the code is written lower-cased as statusCode.
 */
public enum RequestStatus {
    New("New"),
    Active("Active"),
    Completed("Completed"),
    Cancelled("Cancelled"),
    Aborted("Aborted"),
    Obsolete("Obsolete"),
    Nullified("Nullified");

    private final String code;

    RequestStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Case-insensitive; an unknown or null code gives null.
     */
    public static RequestStatus getFromCode(String code) {
        for (RequestStatus status : values()) {
            if (status.code.equalsIgnoreCase(code)) {
                return status;
            }
        }
        return null;
    }
}
