/*
 * Builds a Spring annotation context from StubConfigurationConfig when the web application starts,
 * stores it under a fixed servlet context attribute, and closes it on shutdown; both callbacks
 * must use the same attribute name.
 */
package dk.lansabex.nsp.maternity.configuration.spring;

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
        springContext.register(StubConfigurationConfig.class);
        // Refresh must follow register, so the configuration's beans get created, and must precede
        // publishing the context.
        springContext.refresh();

        ServletContext servletContext = servletContextEvent.getServletContext();
        // This will be used by our code to look up the Spring instance.
        servletContext.setAttribute("ANNOTATION_CONFIG_APPLICATION_CONTEXT_CONFIGURATION_SERVICE", springContext);
    }

    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        Object ctx = servletContextEvent.getServletContext().getAttribute("ANNOTATION_CONFIG_APPLICATION_CONTEXT_CONFIGURATION_SERVICE");
        // The instanceof check also skips close when the attribute is null or holds another type.
        if (ctx instanceof AnnotationConfigApplicationContext) {
            ((AnnotationConfigApplicationContext) ctx).close();
        }
    }
}
