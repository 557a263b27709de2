/*
 * Hands out audit builders bound to the NspAuditLogEntry stored for the current thread.
 * setAuditLogEntry must be called on that thread first; otherwise createBuilder throws
 * IllegalStateException.
 */
package dk.lansabex.nsp.accesshandler.audit;

import dk.lansabex.nsp.audit.AuditBuilder;
import dk.lansabex.nsp.audit.AuditProvider;

public class NspAuditProvider extends AuditProvider {

    private static ThreadLocal<NspAuditLogEntry> entries = new ThreadLocal<>();

    @Override
    public AuditBuilder createBuilder() {
        NspAuditLogEntry auditLogEntry = entries.get();
        if (auditLogEntry != null) {
            return new NspAuditBuilder(auditLogEntry);
        }
        throw new IllegalStateException("No HTTP Servlet request is in process on this thread - Audit.createAuditBuilder() must be called on the servlet thread");
    }

    public static void setAuditLogEntry(NspAuditLogEntry auditLogEntry) {
        entries.set(auditLogEntry);
    }
}
