/*
 * Loads the optional restore.mtom.response.skip rules; when absent, matches always returns false.
 */
package dk.lansabex.nsp.accesshandler.config;

public class RestoreMtomResponsePatternMatcher extends PatternMatcher {

    public RestoreMtomResponsePatternMatcher() {
        super("restore.mtom.response.skip", false);
    }
}
