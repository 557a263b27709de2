/*
 * Writes one audit record per call to java.util.logging as a single JSON text. The audit entry is
 * rendered with sensitive personal information left visible. It is wrapped with the access entry,
 * a UTC time and the configured category, then logged at INFO to a logger named after that
 * category.
 */
package dk.lansabex.nsp.accesshandler.audit;

import dk.lansabex.nsp.accesshandler.config.InstantNspAuditLoggerConfiguration;
import dk.lansabex.nsp.accesshandler.log.NspAccessLogEntry;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonWriter;

import java.io.StringWriter;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Logger;

public class InstantNspAuditLogger implements NspAuditLogger {
    private static final InstantNspAuditLoggerConfiguration CONFIG = new InstantNspAuditLoggerConfiguration();
    private static final ConcurrentMap<String, Logger> AUDIT_LOGGERS = new ConcurrentHashMap<>();

    @Override
    public void addEntry(NspAuditLogEntry auditLogEntry, NspAccessLogEntry accessLogEntry) {
        JsonObjectBuilder auditBuilder = Json.createObjectBuilder();
        JsonObjectBuilder accessBuilder = Json.createObjectBuilder();

        auditLogEntry.build(auditBuilder, false);
        accessLogEntry.build(accessBuilder);

        JsonObject audit = auditBuilder.build();
        JsonObject access = accessBuilder.build();

        String category = CONFIG.getLogCategoryPrefix();

        JsonObjectBuilder rootBuilder = Json.createObjectBuilder();
        rootBuilder.add("time", DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.now(ZoneOffset.UTC)));
        rootBuilder.add("category", category);
        rootBuilder.add("audit", audit);
        rootBuilder.add("access", access);

        StringWriter out = new StringWriter();

        try (JsonWriter writer = Json.createWriter(out)) {
            writer.writeObject(rootBuilder.build());
        }

        // Loggers are cached per category name in a concurrent map, so each category is looked up
        // only once across all threads.
        Logger logger = AUDIT_LOGGERS.computeIfAbsent(category, Logger::getLogger);

        // The appended newline makes every record end with a line break inside the message text.
        logger.info(out.toString() + "\n");
    }
}
