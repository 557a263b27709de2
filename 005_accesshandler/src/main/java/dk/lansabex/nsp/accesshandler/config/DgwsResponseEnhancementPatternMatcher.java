/*
 * Compiles the optional rule resource dgws.response.enhancement.skip; without it nothing matches.
 */
package dk.lansabex.nsp.accesshandler.config;

public class DgwsResponseEnhancementPatternMatcher extends PatternMatcher {

    public DgwsResponseEnhancementPatternMatcher() {
        super("dgws.response.enhancement.skip", false);
    }
}
