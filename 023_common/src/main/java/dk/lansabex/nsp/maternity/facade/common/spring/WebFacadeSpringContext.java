package dk.lansabex.nsp.maternity.facade.common.spring;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts a facade deployment's Spring context: the Spring XML named by the context parameter
 * {@value #CONFIG_LOCATION_PARAMETER} (the bean dgwsIdwsClientType and the service
 * configurations), loaded as a ClassPathXmlApplicationContext and stored under
 * {@value #ATTRIBUTE}, where the resources look it up.
 */
public class WebFacadeSpringContext implements ServletContextListener {

  public static final String ATTRIBUTE = "APPLICATION_CONTEXT_WEB_FACADE";
  public static final String CONFIG_LOCATION_PARAMETER = "contextConfigLocation";

  @Override
  public void contextInitialized(ServletContextEvent event) {
    String location = event.getServletContext().getInitParameter(CONFIG_LOCATION_PARAMETER);
    event.getServletContext().setAttribute(ATTRIBUTE, new ClassPathXmlApplicationContext(location));
  }

  @Override
  public void contextDestroyed(ServletContextEvent event) {
    Object context = event.getServletContext().getAttribute(ATTRIBUTE);
    if (context instanceof ClassPathXmlApplicationContext) {
      ((ClassPathXmlApplicationContext) context).close();
    }
  }
}
