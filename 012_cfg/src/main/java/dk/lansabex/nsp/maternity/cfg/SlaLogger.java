/*
 * Builds one log line per call from a caller name fixed at construction. The line is logged at
 * INFO on success, or at WARN when an error is given. The shorter overloads pass null for the log
 * id and the operation, which then appear as the text null.
 */
package dk.lansabex.nsp.maternity.cfg;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Writes one SLA line per outgoing call to the log category {@value #CATEGORY}: the caller's name,
 * the operation, the request's log id, the start, the duration and the outcome.
 */
public class SlaLogger {

    public static final String CATEGORY = "sla";

    private static final Logger LOGGER = Logger.getLogger(CATEGORY);

    private final String name;

    public SlaLogger(String name) {
        this.name = name;
    }

    public void addSlaLog(HttpServletRequest request, long startNanos, long startMillis, Throwable error) {
        addSlaLog(request, startNanos, startMillis, error, null, null);
    }

    public void addSlaLog(HttpServletRequest request, long startNanos, long startMillis, Throwable error, String logId) {
        addSlaLog(request, startNanos, startMillis, error, logId, null);
    }

    public void addSlaLog(HttpServletRequest request, long startNanos, long startMillis, Throwable error, String logId, String operation) {
        // The duration comes from the nanosecond clock and is truncated to whole milliseconds, so
        // 1,999,999 ns logs as 1. The millisecond start is used only for the printed timestamp.
        long durationMillis = (System.nanoTime() - startNanos) / 1_000_000;
        // A null request prints path=null; otherwise the path is the method and the URI. A failure
        // prints the Throwable's toString, which is the class name followed by the message.
        String line = "name=" + name
                + " operation=" + operation
                + " logId=" + logId
                + " path=" + (request == null ? null : request.getMethod() + " " + request.getRequestURI())
                + " start=" + java.time.Instant.ofEpochMilli(startMillis)
                + " durationMs=" + durationMillis
                + " outcome=" + (error == null ? "OK" : "FAILED " + error);
        if (error == null) {
            LOGGER.info(line);
        } else {
            LOGGER.warn(line);
        }
    }
}
