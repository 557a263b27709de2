package dk.lansabex.nsp.maternity.feedback.spring;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Create the base application context
 * from the feedback configuration
 */
@WebListener
public class SpringContext implements ServletContextListener
{
    /**
     * Start up the Spring application context
     *
     * @param servletContextEvent The Servlet context event
     */
    public void contextInitialized(final ServletContextEvent servletContextEvent)
    {
        final AnnotationConfigApplicationContext springContext = new AnnotationConfigApplicationContext();

        // Configuration must be registered before refresh, because refresh creates the beans from
        // the registered classes.
        springContext.register(FeedbackConfiguration.class);
        springContext.refresh();

        final ServletContext servletContext = servletContextEvent.getServletContext();
        // This attribute name is the only link to the context; shutdown reads the same key to
        // close it.
        servletContext.setAttribute("ANNOTATION_CONFIG_APPLICATION_CONTEXT_FEEDBACK_SERVICE", springContext);
    }

    /**
     * Shut down the Spring application context
     *
     * @param servletContextEvent The servlet context event
     */
    public void contextDestroyed(final ServletContextEvent servletContextEvent)
    {
        final Object ctx = servletContextEvent.getServletContext()
                                              .getAttribute("ANNOTATION_CONFIG_APPLICATION_CONTEXT_FEEDBACK_SERVICE");
        // The instanceof check also covers a missing attribute, so shutdown does nothing when
        // startup failed before storing the context or the attribute was replaced by another type.
        if (ctx instanceof AnnotationConfigApplicationContext)
        {
            ((AnnotationConfigApplicationContext)ctx).close();
        }
    }
}
