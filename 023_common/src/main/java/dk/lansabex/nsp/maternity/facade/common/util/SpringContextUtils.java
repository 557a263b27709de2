package dk.lansabex.nsp.maternity.facade.common.util;

import javax.servlet.ServletContextEvent;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Looks up the Spring context a listener stored as a servlet context attribute.
 */
public final class SpringContextUtils {

  private SpringContextUtils() {
  }

  /** Null when the attribute is absent or holds something else. */
  public static AnnotationConfigApplicationContext getApplicationContext(ServletContextEvent event, String attributeName) {
    Object context = event.getServletContext().getAttribute(attributeName);
    return context instanceof AnnotationConfigApplicationContext ? (AnnotationConfigApplicationContext) context : null;
  }
}
