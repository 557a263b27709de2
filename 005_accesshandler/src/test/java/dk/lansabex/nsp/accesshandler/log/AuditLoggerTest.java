/*
 * Checks that InstantNspAuditLogger writes JSON audit values into its log message as raw JSON
 * text, not as escaped strings. The test class is itself a java.util.logging Handler. Before each
 * test it is attached to the "dk.lansabex.nsp.audit.log" logger, and afterwards it is removed, so it
 * captures the record the logger publishes. The test builds two JSON objects, one from a resource
 * file, and passes them as audit information. It then checks that the message contains their
 * compact forms verbatim.
 */
package dk.lansabex.nsp.accesshandler.log;

import dk.lansabex.nsp.accesshandler.audit.InstantNspAuditLogger;
import dk.lansabex.nsp.accesshandler.audit.NspAuditLogEntry;
import dk.lansabex.nsp.audit.AuditBuilder;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class AuditLoggerTest extends Handler {

    private InstantNspAuditLogger log = new InstantNspAuditLogger();

    private LogRecord record;

    @BeforeEach
    public void addHandler() {
        final Logger logger = Logger.getLogger("dk.lansabex.nsp.audit.log");
        logger.setLevel(Level.INFO);
        // Parent handlers are turned off so the audit record does not also go to the console
        // handler.
        logger.setUseParentHandlers(false);
        logger.addHandler(this);
    }

    @AfterEach
    public void removeHandler() {
        final Logger logger = Logger.getLogger("dk.lansabex.nsp.audit.log");
        logger.removeHandler(this);
        record = null;
    }

    @Test
    public void jsonUnescaped() throws IOException {
        final NspAccessLogEntry logEntry = new NspAccessLogEntry();
        final NspAuditLogEntry auditEntry = new NspAuditLogEntry();
        final JsonObject jsonTest;
        try (InputStream is = new FileInputStream(new File("src/test/resources/audittest.json"));
                JsonReader reader = Json.createReader(is)) {
            jsonTest = reader.readObject();
        }
        final JsonObject jsonValue = Json.createObjectBuilder().add("remote", "localhost").build();
        // The two JSON values are passed together as one Object array of audit information.
        final Object[] objects = new Object[] {jsonValue, jsonTest};
        auditEntry.addAuditInformation("TestComponent", "TestContext", AuditBuilder.TypeOfInformation.NonPersonalInformation, "service-invocation", objects);
        log.addEntry(auditEntry, logEntry);
        Assertions.assertNotNull(record);
        Assertions.assertNotNull(record.getMessage());
        // The quotes appear unescaped, so the object must be embedded as JSON, not written as a
        // quoted string.
        Assertions.assertTrue(record.getMessage().contains("{\"remote\":\"localhost\"}"));
        Assertions.assertTrue(record.getMessage().contains("{\"test\":[{\"key1\":\"1407660\",\"array\":[{\"array_key1\":\"93847738\"},{\"array_key2\":182736}]}]}"));
    }

    @Override
    public void publish(LogRecord record) {
        // Fails if a second record arrives, so one addEntry must produce exactly one log record.
        Assertions.assertNull(this.record);
        this.record = record;
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() throws SecurityException {
    }
}
