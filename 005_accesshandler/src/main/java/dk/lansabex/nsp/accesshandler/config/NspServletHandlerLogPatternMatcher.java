/*
 * Requires the log.skip rule resource; construction fails with IllegalStateException if it is
 * missing.
 */
package dk.lansabex.nsp.accesshandler.config;

/**
 * NSP servlet handler log pattern matcher, read from log.skip
 */
public class NspServletHandlerLogPatternMatcher extends PatternMatcher {

    public NspServletHandlerLogPatternMatcher() {
        super("log.skip");
    }
}
