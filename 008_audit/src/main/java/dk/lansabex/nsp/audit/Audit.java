package dk.lansabex.nsp.audit;

/**
 * Utility class for audit builder factory method....
 */
public class Audit {
    private Audit() {
        // Util class
    }

    /**
     * Each call runs a new service lookup, so every builder reflects the providers registered at
     * that moment.
     */
    public static AuditBuilder createAuditBuilder() {
        return AuditProvider.provider().createBuilder();
    }
}
