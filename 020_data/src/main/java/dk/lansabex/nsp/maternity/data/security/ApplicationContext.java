/*
 * An immutable pair of application mode and optional break-the-glass expiry. It is made only
 * through the builder, as withApplicationMode(...).withBreakTheGlassExpiration(...).build().
 */
package dk.lansabex.nsp.maternity.data.security;

import dk.lansabex.nsp.maternity.facade.common.model.ApplicationMode;

import java.time.LocalDateTime;

/**
 * The context a request runs in: the facade it comes through and, when the user has broken the
 * glass to see blocked data, until when that lasts.
 */
public class ApplicationContext {

    private final ApplicationMode applicationMode;
    /**
     * Null when the builder was never given an expiration.
     */
    private final LocalDateTime breakTheGlassExpiration;

    /**
     * Private, so the builder is the only way to make an instance.
     */
    private ApplicationContext(ApplicationMode applicationMode, LocalDateTime breakTheGlassExpiration) {
        this.applicationMode = applicationMode;
        this.breakTheGlassExpiration = breakTheGlassExpiration;
    }

    public static Builder withApplicationMode(ApplicationMode applicationMode) {
        return new Builder(applicationMode);
    }

    public ApplicationMode getApplicationMode() {
        return applicationMode;
    }

    public LocalDateTime getBreakTheGlassExpiration() {
        return breakTheGlassExpiration;
    }

    public static class Builder {
        private final ApplicationMode applicationMode;
        /**
         * The only settable value; it stays null unless withBreakTheGlassExpiration is called, and
         * a later call overwrites an earlier one.
         */
        private LocalDateTime breakTheGlassExpiration;

        private Builder(ApplicationMode applicationMode) {
            this.applicationMode = applicationMode;
        }

        public Builder withBreakTheGlassExpiration(LocalDateTime breakTheGlassExpiration) {
            this.breakTheGlassExpiration = breakTheGlassExpiration;
            return this;
        }

        /**
         * Each call makes a new instance from the builder's current values, so one builder can
         * build several contexts.
         */
        public ApplicationContext build() {
            return new ApplicationContext(applicationMode, breakTheGlassExpiration);
        }
    }
}
