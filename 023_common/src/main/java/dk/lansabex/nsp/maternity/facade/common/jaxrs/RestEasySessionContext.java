package dk.lansabex.nsp.maternity.facade.common.jaxrs;

import dk.lansabex.nsp.maternity.facade.common.model.UserContext;

import javax.servlet.http.HttpSession;

/**
 * The HTTP session of the request being served on this thread, as HttpSessionContextFilter sets
 * it, and the user context kept in that session under SESSION_USER_CONTEXT (see
 * util.Session.saveUserContext).
 */
public final class RestEasySessionContext {

  public static final String SESSION_USER_CONTEXT = "SESSION_USER_CONTEXT";

  private static final ThreadLocal<HttpSession> SESSION = new ThreadLocal<>();

  private RestEasySessionContext() {
  }

  public static void set(HttpSession session) {
    SESSION.set(session);
  }

  public static HttpSession get() {
    return SESSION.get();
  }

  /** Null when there is no session on this thread or it holds no user context. */
  public static UserContext getUserContextFromSession() {
    HttpSession session = SESSION.get();
    return session == null ? null : (UserContext) session.getAttribute(SESSION_USER_CONTEXT);
  }
}
