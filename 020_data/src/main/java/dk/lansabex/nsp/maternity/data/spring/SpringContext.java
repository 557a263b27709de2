/*
 * Servlet listener that manages the Spring context's lifecycle. On startup it builds and refreshes
 * a context from MaternityDataConfiguration, stores it as a servlet context attribute, and wraps
 * the context's Algorithm bean in an ApplicationContextJWTHelper held in a static field. On
 * shutdown it reads the same attribute back and closes the context.
 */
package dk.lansabex.nsp.maternity.data.spring;

import com.auth0.jwt.algorithms.Algorithm;

import dk.lansabex.nsp.maternity.data.security.ApplicationContextJWTHelper;
import dk.lansabex.nsp.maternity.facade.common.security.JWTHelper;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

@WebListener
public class SpringContext implements ServletContextListener {

    protected static final String ANNOTATION_CONFIG_CONTEXT = "ANNOTATION_CONFIG_APPLICATION_CONTEXT";

    /**
     * Shared by every caller of contextJwtHelper; it is assigned only in contextInitialized.
     */
    private static JWTHelper jwtHelper;

    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent) {
        AnnotationConfigApplicationContext springContext = new AnnotationConfigApplicationContext();
        springContext.register(MaternityDataConfiguration.class);
        // The context must be refreshed after registration and before any getBean call below.
        springContext.refresh();
        ServletContext servletContext = servletContextEvent.getServletContext();
        servletContext.setAttribute(ANNOTATION_CONFIG_CONTEXT, springContext);

        var algorithm = springContext.getBean(Algorithm.class, ApplicationContextQualifier.class);
        jwtHelper = new ApplicationContextJWTHelper(algorithm);
    }

    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        Object ctx = servletContextEvent.getServletContext().getAttribute(ANNOTATION_CONFIG_CONTEXT);
        // The instanceof check also skips closing when the attribute is absent (null).
        if (ctx instanceof AnnotationConfigApplicationContext) {
            ((AnnotationConfigApplicationContext)ctx).close();
        }
    }

    /**
     * Returns null if contextInitialized has not run yet.
     */
    public static JWTHelper contextJwtHelper() {
        return jwtHelper;
    }

}
