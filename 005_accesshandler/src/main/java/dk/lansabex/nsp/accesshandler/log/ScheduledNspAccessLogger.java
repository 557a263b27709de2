/*
 * Buffers paired access and audit entries in a lock-free queue and writes each as one JSON line to
 * a java.util.logging logger named by the configuration. Writing happens either on a shared single
 * scheduler thread, which calls flush() at a fixed delay, or on the adding thread once the queue
 * grows past the configured limit. Each flush drains at most as many entries as were queued when
 * it began and sends them as one log record. A shutdown hook stops the shared scheduler when the
 * JVM exits and then flushes what every logger still holds.
 */
package dk.lansabex.nsp.accesshandler.log;

import dk.lansabex.nsp.accesshandler.audit.NspAuditLogEntry;
import dk.lansabex.nsp.accesshandler.config.ScheduledNspAccessLoggerConfiguration;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonWriter;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Access logger that flushes its queue at a scheduled rate. The log entries are collected in a ConcurrentLinkedQueue
 * and flushed by a single thread in a ScheduledExecutorService
 */
public class ScheduledNspAccessLogger implements NspAccessLogger {

    private static final Logger LOG = Logger.getLogger(ScheduledNspAccessLogger.class.getName());
    /**
     * Static, so every instance schedules its flush on this one thread, and the flushes of all
     * instances run one after another.
     */
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new NSPThreadFactory());
    private static final ConcurrentLinkedQueue<ScheduledNspAccessLogger> instances = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<LogEntry> queue = new ConcurrentLinkedQueue<>();
    private final Logger log;
    private final ScheduledNspAccessLoggerConfiguration configuration = new ScheduledNspAccessLoggerConfiguration();

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            executor.shutdown();
            try {
                if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                    System.err.println("Could not shut down ScheduledNspServletRequestLog thread nicely");
                    executor.shutdownNow();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            for (ScheduledNspAccessLogger logger : instances) {
                logger.flush();
            }
        }));
    }

    public ScheduledNspAccessLogger() {
        this.log = Logger.getLogger(configuration.getLogCategory());
        instances.add(this);
        // Fixed delay, not fixed rate: the next run starts one delay after the previous one ends,
        // and the first run waits five delays. For example, a 1 s delay gives a first flush at 5 s
        // and then one every 1 s.
        executor.scheduleWithFixedDelay(() -> {
                    try {
                        flush();
                    } catch (RuntimeException e) {
                        LOG.log(Level.SEVERE, "Error writing access log", e);
                    }
                },
                5 * configuration.getQueueFlushDelay().toMillis(),
                configuration.getQueueFlushDelay().toMillis(),
                TimeUnit.MILLISECONDS);
    }

    @Override
    public void addEntry(NspAccessLogEntry accessLogEntry, NspAuditLogEntry auditLogEntry) {
        queue.add(new LogEntry(accessLogEntry, auditLogEntry));
        // ConcurrentLinkedQueue.size() walks the whole queue, so this check costs time in
        // proportion to the backlog. When the limit is passed, the flush runs on the caller's
        // thread.
        if (queue.size() > configuration.getQueueFlushLimit()) {
            flush();
        }
    }

    @Override
    public void flush() {
        if (queue.isEmpty()) {
            return;
        }
        // Taking the size first bounds the loop, so entries added during the flush wait for the
        // next one. poll() hands each entry to only one flusher, and a null means a concurrent
        // flush took the rest.
        int currentSize = queue.size();
        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < currentSize; i++) {
            LogEntry logEntry = queue.poll();
            if(logEntry == null) {
                break;
            }
            try {
                builder.append(toJSON(logEntry)).append('\n');
            } catch (RuntimeException e) {
                LOG.log(Level.SEVERE, "Error writing access log", e);
            }
        }
        if(builder.length() > 0) {
            log.info(builder.toString());
        }
    }

    /**
     * Converts a log entry to its JSON representation, with the audit entry nested under "audit".
     * @param logEntry the access and audit entry to convert
     * @return the JSON string
     */
    public static String toJSON(LogEntry logEntry) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JsonObjectBuilder rootAccessLogBuilder = Json.createObjectBuilder();
        JsonObjectBuilder auditAccessLogBuilder = Json.createObjectBuilder();
        logEntry.getAccessLogEntry().build(rootAccessLogBuilder);
        // Both entries must be non-null, since build is called on each without a check.
        logEntry.getAuditLogEntry().build(auditAccessLogBuilder, true);
        rootAccessLogBuilder.add("audit", auditAccessLogBuilder);
        try(JsonWriter writer = Json.createWriter(out)) {
            writer.writeObject(rootAccessLogBuilder.build());
        }
        try {
            // Every JVM must support UTF-8, so this catch is not expected to run.
            return out.toString("utf-8");
        } catch (UnsupportedEncodingException e) {
            LOG.log(Level.SEVERE, "Error writing access log", e);
            throw new IllegalStateException("Error writing access log", e);
        }
    }

    protected long size() {
        return queue.size();
    }

    private static class LogEntry {

        private final NspAccessLogEntry accessLogEntry;
        private final NspAuditLogEntry auditLogEntry;

        public LogEntry(NspAccessLogEntry logEntry,
                        NspAuditLogEntry auditLogEntry) {
            this.accessLogEntry = logEntry;
            this.auditLogEntry = auditLogEntry;
        }

        public NspAccessLogEntry getAccessLogEntry() {
            return accessLogEntry;
        }

        public NspAuditLogEntry getAuditLogEntry() {
            return auditLogEntry;
        }
    }

    private static class NSPThreadFactory implements ThreadFactory {

        private static final AtomicInteger threadIndex = new AtomicInteger(0);

        @Override
        public Thread newThread(Runnable r) {
            // The counter is static, so thread names stay unique across factories, for example
            // "NSP Access Log - 1".
            return new Thread(r, "NSP Access Log - " + threadIndex.incrementAndGet());
        }
    }
}
