/*
 * Uses the one-argument constructor, so construction fails with IllegalStateException if
 * security.skip is missing.
 */
package dk.lansabex.nsp.accesshandler.config;

/**
 * NSP SPH pattern matcher, read from security.skip
 */
public class NspSecurityProtocolHandlerPatternMatcher extends PatternMatcher {

    public NspSecurityProtocolHandlerPatternMatcher() {
        super("security.skip");
    }
}
