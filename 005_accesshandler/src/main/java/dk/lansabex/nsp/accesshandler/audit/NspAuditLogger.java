/*
 * Contract for sinks that take a finished audit entry together with its access log entry.
 */
package dk.lansabex.nsp.accesshandler.audit;

import dk.lansabex.nsp.accesshandler.log.NspAccessLogEntry;

public interface NspAuditLogger {
    void addEntry(NspAuditLogEntry auditLogEntry, NspAccessLogEntry accessLogEntry);
}
