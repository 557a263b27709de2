/*
 * On web-application start, a Spring context is built from StubFeedbackConfiguration and stored as
 * a servlet-context attribute. On shutdown, it is read back under the same string key and closed.
 */
package dk.lansabex.nsp.maternity.jira.spring;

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
        // refresh must come after register, because it is the step that creates the registered
        // beans; an unrefreshed context cannot serve them.
        springContext.refresh();

        ServletContext servletContext = servletContextEvent.getServletContext();
        servletContext.setAttribute(
                "ANNOTATION_CONFIG_APPLICATION_CONTEXT_FEEDBACK_SERVICE",
                springContext);
    }

    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        Object ctx = servletContextEvent.getServletContext()
                .getAttribute("ANNOTATION_CONFIG_APPLICATION_CONTEXT_FEEDBACK_SERVICE");

        // The instanceof check skips close when the attribute is missing (null) or holds some
        // other type.
        if (ctx instanceof AnnotationConfigApplicationContext) {
            ((AnnotationConfigApplicationContext) ctx).close();
        }
    }
}
