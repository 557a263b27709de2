package dk.lansabex.nsp.maternity.jira.api;

/**
 * The caller of the request being served on this thread: the SUB claim of its bearer token, which
 * the support tickets in Jira are filed and found under. A request filter sets it when a request
 * starts and clears it when the response is written; outside a request it is null.
 */
public final class JiraApiSubjectContext {

  private static final ThreadLocal<String> SUBJECT = new ThreadLocal<>();

  private JiraApiSubjectContext() {
  }

  public static String get() {
    return SUBJECT.get();
  }

  public static void set(String subject) {
    SUBJECT.set(subject);
  }

  public static void clear() {
    SUBJECT.remove();
  }
}
