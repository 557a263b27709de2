/*
 * Requires the handler.skip rule resource and compiles its lines into one alternation pattern.
 */
package dk.lansabex.nsp.accesshandler.config;

/**
 * NSP servlet handler pattern matcher, read from handler.skip
 */
public class NspServletHandlerPatternMatcher extends PatternMatcher {

    public NspServletHandlerPatternMatcher() {
        super("handler.skip");
    }
}
