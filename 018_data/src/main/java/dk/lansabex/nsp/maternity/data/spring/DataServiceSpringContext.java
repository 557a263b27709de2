/*
 * Ties a Spring context built from DataServiceConfiguration to the web application's lifecycle,
 * storing it as a servlet-context attribute at startup and closing it under the same key at
 * shutdown.
 */
package dk.lansabex.nsp.maternity.data.spring;

import dk.lansabex.nsp.maternity.facade.common.util.SpringContextUtils;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

@WebListener
public class DataServiceSpringContext implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent) {
        AnnotationConfigApplicationContext springContext = new AnnotationConfigApplicationContext();
        springContext.register(DataServiceConfiguration.class);
        // Must follow register, since refresh creates the configured beans; without it the stored
        // context would hold none.
        springContext.refresh();

        ServletContext servletContext = servletContextEvent.getServletContext();

        servletContext.setAttribute("ANNOTATION_CONFIG_APPLICATION_CONTEXT_DATA_SERVICE",
                springContext);
    }

    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        AnnotationConfigApplicationContext ctx = SpringContextUtils.getApplicationContext(servletContextEvent, "ANNOTATION_CONFIG_APPLICATION_CONTEXT_DATA_SERVICE");
        
        // Closes only when the lookup found a context, so a null result causes no
        // NullPointerException.
        if (ctx != null) {
            ctx.close();
        }
    }
}
