/*
 * Hands out the NspSecurityContext stored for the current thread. Request-handling code must call
 * setSecurityContext on that thread before anything calls getSecurityContext.
 */
package dk.lansabex.nsp.accesshandler.security;

import dk.lansabex.nsp.security.SecurityContext;
import dk.lansabex.nsp.security.SecurityProvider;

public class NspSecurityProvider extends SecurityProvider{

    /**
     * One slot per thread, shared by all instances. Each call to setSecurityContext replaces the
     * value for the calling thread only.
     */
    private static ThreadLocal<NspSecurityContext> entries = new ThreadLocal<>();

    public NspSecurityProvider(){}

    public SecurityContext getSecurityContext() {
        // The security context is bound to the thread handling the current request
        NspSecurityContext securityContext = entries.get();
        // Nothing set on this thread, or null set explicitly, makes this throw instead of
        // returning null.
        if (securityContext == null){
            throw new IllegalStateException("No HTTP Servlet request is in process on this thread - Security.getSecurityContext() must be called on the servlet thread");
        }
        return securityContext;
    }

    public static void setSecurityContext(NspSecurityContext securityContext){
        entries.set(securityContext);
    }
}
