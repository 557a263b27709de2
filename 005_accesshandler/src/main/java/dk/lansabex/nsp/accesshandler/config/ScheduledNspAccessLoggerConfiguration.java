/*
 * Reads the required accesslog.properties for a log category and queue flush settings, each with a
 * built-in default.
 */
package dk.lansabex.nsp.accesshandler.config;

import java.time.Duration;

public class ScheduledNspAccessLoggerConfiguration extends Configuration {

    public ScheduledNspAccessLoggerConfiguration() {
        super("accesslog.properties");
    }

    public String getLogCategory() {
        return getProperties().getProperty("logCategory", "dk.lansabex.nsp.access.log");
    }

    public Duration getQueueFlushDelay() {
        // The delay is an ISO-8601 duration; the default PT5S is five seconds.
        return Duration.parse(getProperties().getProperty("delay", "PT5S"));
    }

    public int getQueueFlushLimit() {
        return Integer.parseInt(getProperties().getProperty("limit", "500"));
    }
}
