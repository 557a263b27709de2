/*
 * Chains guards: chainReject asks this guard, then each following one, and stops with true at the
 * first one that rejects.
 */
package dk.lansabex.nsp.accesshandler.guards;

public abstract class NspServletRequestGuard {

    private NspServletRequestGuard next;

    public final boolean chainReject() {
        if (reject()) return true;
        return next != null && next.chainReject();
    }

    public void setNextGuard(NspServletRequestGuard next) {
        this.next = next;
    }

    public abstract boolean reject();
}
