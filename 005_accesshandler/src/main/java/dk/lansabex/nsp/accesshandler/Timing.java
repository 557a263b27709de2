/*
 * Times processing phases, with a separate start and stop per constant and per thread, so timings
 * on concurrent threads never overwrite each other.
 */
package dk.lansabex.nsp.accesshandler;

import java.time.Duration;

public enum Timing {
    Handler,
    Servlet,
    RequestContent,
    ResponseContent,
    SecurityProtocolRequest,
    SecurityProtocolResponse;

    private final ThreadLocal<Long> start = ThreadLocal.withInitial(() -> 0L);
    private final ThreadLocal<Long> stop = ThreadLocal.withInitial(() -> 0L);

    public void start() {
        start.set(System.nanoTime());
    }

    public void stop() {
        stop.set(System.nanoTime());
    }

    public Duration duration() {
        return Duration.ofNanos(stop.get() - start.get());
    }
}
