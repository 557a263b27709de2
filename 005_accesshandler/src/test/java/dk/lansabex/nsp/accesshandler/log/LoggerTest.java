/*
 * Checks that ScheduledNspAccessLogger queues access log entries and writes them together as one
 * log record when flushed. The test class is a java.util.logging Handler attached to the
 * "ACCESSHANDLERTEST" logger, which receives the records the logger under test produces. Before
 * each test it saves the logger's level and parent-handler flag, and it restores them afterwards.
 * The tests cover a manual flush of one entry and of two entries, and an automatic flush on the
 * third entry.
 */
package dk.lansabex.nsp.accesshandler.log;

import dk.lansabex.nsp.accesshandler.audit.NspAuditLogEntry;

import java.time.Duration;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class LoggerTest extends Handler {

    private LogRecord record;

    private Level logLevel;
    private boolean useParentHandlers;

    @BeforeEach
    public void addHandler() {
        final Logger logger = Logger.getLogger("ACCESSHANDLERTEST");
        // The previous settings are kept in fields so removeHandler can restore them and leave the
        // named logger as other tests expect it.
        useParentHandlers = logger.getUseParentHandlers();
        logLevel = logger.getLevel();
        logger.setUseParentHandlers(false);
        logger.addHandler(this);
        // Level.ALL lets every record through, whatever level the access logger uses.
        logger.setLevel(Level.ALL);
    }

    @AfterEach
    public void removeHandler() {
        final Logger logger = Logger.getLogger("ACCESSHANDLERTEST");
        logger.removeHandler(this);
        logger.setLevel(logLevel);
        logger.setUseParentHandlers(useParentHandlers);
        record = null;
    }

    @Test
    public void oneEntry() {
        final ScheduledNspAccessLogger log = new ScheduledNspAccessLogger();
        NspAccessLogEntry logEntry = new NspAccessLogEntry();
        logEntry.setDuration(Duration.ofMillis(100));
        log.addEntry(logEntry, new NspAuditLogEntry());
        // size() counts entries that are queued but not yet written.
        Assertions.assertEquals(1L, log.size());
        log.flush();
        Assertions.assertEquals(0L, log.size());
        Assertions.assertNotNull(record);
        Assertions.assertNotNull(record.getMessage());
        // A 100 ms duration is expected to appear in the JSON message as the whole number 100.
        Assertions.assertTrue(record.getMessage().contains("\"duration\":100"));
    }

    @Test
    public void twoEntries() {
        final ScheduledNspAccessLogger log = new ScheduledNspAccessLogger();
        NspAccessLogEntry logEntry = new NspAccessLogEntry();
        logEntry.setDuration(Duration.ofMillis(100));
        log.addEntry(logEntry, new NspAuditLogEntry());
        Assertions.assertEquals(1L, log.size());
        logEntry = new NspAccessLogEntry();
        logEntry.setDuration(Duration.ofMillis(200));
        log.addEntry(logEntry, new NspAuditLogEntry());
        Assertions.assertEquals(2L, log.size());
        // Both entries have to come out in this single record, because publish rejects a second
        // one.
        log.flush();
        Assertions.assertEquals(0L, log.size());
        Assertions.assertNotNull(record);
        Assertions.assertNotNull(record.getMessage());
        Assertions.assertTrue(record.getMessage().contains("\"duration\":100"));
        Assertions.assertTrue(record.getMessage().contains("\"duration\":200"));
    }

    @Test
    public void flushOnLimit() {
        final ScheduledNspAccessLogger log = new ScheduledNspAccessLogger();
        NspAccessLogEntry logEntry = new NspAccessLogEntry();
        logEntry.setDuration(Duration.ofMillis(100));
        log.addEntry(logEntry, new NspAuditLogEntry());
        Assertions.assertEquals(1L, log.size());
        logEntry = new NspAccessLogEntry();
        logEntry.setDuration(Duration.ofMillis(200));
        log.addEntry(logEntry, new NspAuditLogEntry());
        Assertions.assertEquals(2L, log.size());
        logEntry = new NspAccessLogEntry();
        logEntry.setDuration(Duration.ofMillis(300));
        log.addEntry(logEntry, new NspAuditLogEntry());
        // Adding the third entry flushes on its own, with no flush() call, and the queue goes from
        // 2 to 0, so reaching three entries triggers the write.
        Assertions.assertEquals(0L, log.size());
        Assertions.assertNotNull(record);
        Assertions.assertNotNull(record.getMessage());
        // All three durations land in the one captured record, so the flush that was triggered
        // includes the entry that triggered it.
        Assertions.assertTrue(record.getMessage().contains("\"duration\":100"));
        Assertions.assertTrue(record.getMessage().contains("\"duration\":200"));
        Assertions.assertTrue(record.getMessage().contains("\"duration\":300"));
    }

    @Override
    public void publish(LogRecord record) {
        // Fails on a second record, which proves each flush writes all queued entries as one
        // message.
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
