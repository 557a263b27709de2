/*
 * Starts the Spring context defined by JiraConfiguration when the web application starts. The
 * context is stored in the servlet context under a fixed attribute name, where other code can look
 * up its beans. The same attribute is read again at shutdown so the context can be closed.
 */
package dk.lansabex.nsp.maternity.jira.spring;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

@WebListener
public class SpringContext implements ServletContextListener {
    public void contextInitialized(ServletContextEvent servletContextEvent) {
        AnnotationConfigApplicationContext springContext = new AnnotationConfigApplicationContext();
        springContext.register(JiraConfiguration.class);
        // The refresh call must follow register, because it creates the beans that the context
        // holds.
        springContext.refresh();

        ServletContext servletContext = servletContextEvent.getServletContext();
        // This key must match the one read in contextDestroyed and by any code that looks up the
        // context.
        servletContext.setAttribute("ANNOTATION_CONFIG_APPLICATION_CONTEXT_FEEDBACK_SERVICE", springContext);
    }

    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        Object ctx = servletContextEvent.getServletContext().getAttribute("ANNOTATION_CONFIG_APPLICATION_CONTEXT_FEEDBACK_SERVICE");
        // The instanceof test is also false for a missing attribute (null), so shutdown does
        // nothing if startup never stored a context.
        if (ctx instanceof AnnotationConfigApplicationContext) {
            ((AnnotationConfigApplicationContext) ctx).close();
        }
    }
}
