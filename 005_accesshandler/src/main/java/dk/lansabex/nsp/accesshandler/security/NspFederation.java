/*
 * Decides the federation from the NSP_TEST_FEDERATION environment variable on every call. A static
 * override, set and cleared through package-private hooks, takes precedence over that value.
 */
package dk.lansabex.nsp.accesshandler.security;

import dk.lansabex.nsp.security.SecurityContext;

import java.util.Optional;
import java.util.logging.Logger;

/**
 * <p>Class used for keeping track of which federation the given NSP application is currently
 * running in. This class has no support for overriding on a per request / per thread basis.</p>
 */
public final class NspFederation {
    private static final Logger LOG = Logger.getLogger(NspFederation.class.getName());

    /**
     * This is one static slot for the whole JVM. Once set, every caller on every thread sees the
     * override until clearOverride runs.
     */
    private static Optional<SecurityContext.Ticket.Federation> overrideFederation = Optional.empty();

    /**
     * <p>Retrieves the SecurityContext.Ticket.Federation the running NSP application
     * is currently using (Test or Production)</p>
     *
     * <p>SecurityContext.Ticket.Federation is decided by environment variables.
     * If "NSP_TEST_FEDERATION" is set to true the federation is test otherwise it is production</p>
     */
    public static SecurityContext.Ticket.Federation getFederation() {
        // parseBoolean is true only for "true" in any case. An unset variable, or values such as
        // "yes" or "1", give Production.
        SecurityContext.Ticket.Federation federation
                = Boolean.parseBoolean(System.getenv("NSP_TEST_FEDERATION")) ?
                SecurityContext.Ticket.Federation.Test : SecurityContext.Ticket.Federation.Production;
        // The environment is still read when an override is present; the override simply wins.
        return overrideFederation.orElse(federation);
    }

    /**
     * <p>Unit Test Only Method for overriding generally expected federation behaviour</p>
     */
    static void overrideFederation(SecurityContext.Ticket.Federation federation) {
        NspFederation.overrideFederation = Optional.of(federation);
    }

    /**
     * <p>Unit Test Only Method for clearing federation behaviour</p>
     */
    static void clearOverride() {
        NspFederation.overrideFederation = Optional.empty();
    }
}
