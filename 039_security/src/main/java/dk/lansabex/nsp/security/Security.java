/*
 * Resolves a provider anew on each call and returns its security context.
 */
package dk.lansabex.nsp.security;

public class Security {

    private Security() {
    }

    public static SecurityContext getSecurityContext() {
        return SecurityProvider.provider().getSecurityContext();
    }
}
