/*
 * Stand-in for the library class dk.itst.oiosaml.sp.UserAssertionHolder: the signed-in user's
 * assertion for the request being served on this thread, as the login filter sets it.
 */
package dk.itst.oiosaml.sp;

public final class UserAssertionHolder {

    private static final ThreadLocal<UserAssertion> ASSERTION = new ThreadLocal<>();

    private UserAssertionHolder() {
    }

    /** Null outside a request that passed the login filter. */
    public static UserAssertion get() {
        return ASSERTION.get();
    }

    public static void set(UserAssertion assertion) {
        if (assertion == null) {
            ASSERTION.remove();
        } else {
            ASSERTION.set(assertion);
        }
    }
}
