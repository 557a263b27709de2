/*
 * Ties a Spring context to the web application's lifetime: at startup it builds one from
 * LexiconConfiguration and stores it under a fixed servlet context attribute, and at shutdown it
 * reads that attribute back and closes it.
 */
package dk.lansabex.nsp.maternity.lexicon.spring;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

@WebListener
public class SpringContext implements ServletContextListener {

    public void contextInitialized(ServletContextEvent servletContextEvent) {
        AnnotationConfigApplicationContext springContext = new AnnotationConfigApplicationContext();
        springContext.register(LexiconConfiguration.class);
        // Refresh must follow register; it loads the registered configuration and creates its
        // beans.
        springContext.refresh();

        ServletContext servletContext = servletContextEvent.getServletContext();
        servletContext.setAttribute("ANNOTATION_CONFIG_APPLICATION_CONTEXT_LEXICON_SERVICE", springContext);
    }

    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        Object ctx = servletContextEvent.getServletContext().getAttribute("ANNOTATION_CONFIG_APPLICATION_CONTEXT_LEXICON_SERVICE");

        // The instanceof test also rejects null, so a missing attribute is skipped without error.
        if (ctx instanceof AnnotationConfigApplicationContext) {
            ((AnnotationConfigApplicationContext) ctx).close();
        }
    }
}
