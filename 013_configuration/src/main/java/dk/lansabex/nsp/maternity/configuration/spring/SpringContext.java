/*
 * Starts a Spring application context when the web application starts and closes it when the
 * application stops. Startup stores the context under a fixed servlet-context attribute name, and
 * shutdown reads it back by that same name, so the two keys must stay identical.
 */
package dk.lansabex.nsp.maternity.configuration.spring;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

@WebListener
public class SpringContext implements ServletContextListener {
  @Override
  public void contextInitialized(final ServletContextEvent servletContextEvent) {
        final AnnotationConfigApplicationContext springContext = new AnnotationConfigApplicationContext();
        // Load the service implementation configuration.
        springContext.register(ServiceImplConfiguration.class);
        // refresh must come after register, because until it runs no beans are created and the
        // context cannot be used.
        springContext.refresh();

        final ServletContext servletContext = servletContextEvent.getServletContext();
        // Storing the context here makes it reachable through the servlet context for the rest of
        // the web application.
        servletContext.setAttribute("ANNOTATION_CONFIG_APPLICATION_CONTEXT_CONFIGURATION_SERVICE", springContext);
    }
 
    @Override
  public void contextDestroyed(final ServletContextEvent servletContextEvent) {
        final Object ctx = servletContextEvent.getServletContext().getAttribute("ANNOTATION_CONFIG_APPLICATION_CONTEXT_CONFIGURATION_SERVICE");
        // If the attribute is missing (null) or holds another type, close is skipped; this
        // happens, for example, when startup failed before the attribute was set.
        if (ctx instanceof AnnotationConfigApplicationContext) {
            ((AnnotationConfigApplicationContext) ctx).close();
        }
    }
}
