/*
 * Configures Log4J logging when the servlet container starts this web application, found through
 * the WebListener annotation; shutdown undoes nothing.
 */
package dk.lansabex.nsp.maternity.cfg;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

@WebListener
public class ConfigurationInitializer implements ServletContextListener {

    @Override
    public void contextInitialized(final ServletContextEvent servletContextEvent) {
        // The configurator is a local, so no instance outlives this call.
        final Log4JConfigurator log4JConfigurator = new Log4JConfigurator();

        log4JConfigurator.configure();
    }

    @Override
    public void contextDestroyed(final ServletContextEvent servletContextEvent) {
    }

}
