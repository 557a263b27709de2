/*
 * Contract for queueing paired access and audit entries and writing out pending ones.
 */
package dk.lansabex.nsp.accesshandler.log;

import dk.lansabex.nsp.accesshandler.audit.NspAuditLogEntry;

public interface NspAccessLogger {

    void addEntry(NspAccessLogEntry accessLogEntry, NspAuditLogEntry auditLogEntry);

    void flush();
}
