/*
 * Builds a Spring annotation context from DataServiceStubConfiguration when the web application
 * starts and stores it as a servlet context attribute. When the application stops, it finds that
 * context under the same attribute name and closes it.
 */
package dk.lansabex.nsp.maternity.data.spring;

import dk.lansabex.nsp.maternity.facade.common.util.SpringContextUtils;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

@WebListener
public class DataServiceStubSpringContext implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent) {
        AnnotationConfigApplicationContext springContext = new AnnotationConfigApplicationContext();
        springContext.register(DataServiceStubConfiguration.class);
        // Beans from the registered configuration exist only after refresh, so register must come
        // first.
        springContext.refresh();

        ServletContext servletContext = servletContextEvent.getServletContext();
        // This key must match the one used in contextDestroyed, or shutdown will not find the
        // context.
        servletContext.setAttribute("ANNOTATION_CONFIG_APPLICATION_CONTEXT_DATA_SERVICE", springContext);
    }

    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        AnnotationConfigApplicationContext ctx = SpringContextUtils.getApplicationContext(servletContextEvent,
                "ANNOTATION_CONFIG_APPLICATION_CONTEXT_DATA_SERVICE");
        // The lookup may yield null; closing releases the beans created at startup.
        if (ctx != null) {
            ctx.close();
        }
    }
}
