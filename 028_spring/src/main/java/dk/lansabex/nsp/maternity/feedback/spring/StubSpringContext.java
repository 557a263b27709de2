/*
 * Servlet listener that builds a Spring context from the stub feedback configuration when the web
 * application starts, and stores it as a servlet context attribute. On shutdown it reads the
 * context back under the same key and closes it.
 */
package dk.lansabex.nsp.maternity.feedback.spring;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

@WebListener
public class StubSpringContext implements ServletContextListener {

   @Override
   public void contextInitialized(ServletContextEvent servletContextEvent) {
      AnnotationConfigApplicationContext springContext = new AnnotationConfigApplicationContext();
      springContext.register(StubFeedbackConfiguration.class);
      // Refresh must follow register so the beans exist before the context is published.
      springContext.refresh();
      ServletContext servletContext = servletContextEvent.getServletContext();
      servletContext.setAttribute("ANNOTATION_CONFIG_APPLICATION_CONTEXT_FEEDBACK_SERVICE", springContext);
   }

   @Override
   public void contextDestroyed(ServletContextEvent servletContextEvent) {
      Object ctx = servletContextEvent.getServletContext().getAttribute("ANNOTATION_CONFIG_APPLICATION_CONTEXT_FEEDBACK_SERVICE");
      // Skips closing when the attribute is missing or holds some other type.
      if (ctx instanceof AnnotationConfigApplicationContext) {
         ((AnnotationConfigApplicationContext) ctx).close();
      }
   }

}
