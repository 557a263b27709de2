/*
 * Static helpers that force NspFederation to the Test federation and clear that override again
 * around each handler test.
 */
package dk.lansabex.nsp.accesshandler.security;

import dk.lansabex.nsp.security.SecurityContext;

public class NspUnitTestFederation {
    public static void setTestFederationOverride() {
        NspFederation.overrideFederation(SecurityContext.Ticket.Federation.Test);
    }

    public static void clearTestFederationOverride() {
        NspFederation.clearOverride();
    }
}
