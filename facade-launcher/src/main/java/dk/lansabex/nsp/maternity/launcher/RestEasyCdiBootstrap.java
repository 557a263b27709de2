package dk.lansabex.nsp.maternity.launcher;

import javax.enterprise.inject.spi.BeanManager;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.jboss.resteasy.cdi.CdiInjectorFactory;
import org.jboss.resteasy.core.Dispatcher;
import org.jboss.resteasy.plugins.server.servlet.ListenerBootstrap;
import org.jboss.resteasy.spi.Registry;
import org.jboss.resteasy.spi.ResteasyDeployment;
import org.jboss.resteasy.spi.ResteasyProviderFactory;

/**
 * Starts the deployment's RESTEasy (resources and providers from the context parameters
 * resteasy.resources and resteasy.providers) with resteasy-cdi bound to the Weld container of this
 * deployment, whose BeanManager Weld's listener keeps in the servlet context; several Weld
 * containers run side by side, so the global CDI lookup would not say which.
 */
public class RestEasyCdiBootstrap implements ServletContextListener {

  static final String BEAN_MANAGER = "org.jboss.weld.environment.servlet." + BeanManager.class.getName();

  @Override
  public void contextInitialized(ServletContextEvent event) {
    ServletContext servletContext = event.getServletContext();
    ResteasyDeployment deployment = new ListenerBootstrap(servletContext).createDeployment();
    deployment.setInjectorFactory(new CdiInjectorFactory((BeanManager) servletContext.getAttribute(BEAN_MANAGER)));
    deployment.start();
    servletContext.setAttribute(ResteasyProviderFactory.class.getName(), deployment.getProviderFactory());
    servletContext.setAttribute(Dispatcher.class.getName(), deployment.getDispatcher());
    servletContext.setAttribute(Registry.class.getName(), deployment.getRegistry());
    servletContext.setAttribute(ResteasyDeployment.class.getName(), deployment);
  }

  @Override
  public void contextDestroyed(ServletContextEvent event) {
    Object deployment = event.getServletContext().getAttribute(ResteasyDeployment.class.getName());
    if (deployment instanceof ResteasyDeployment) {
      ((ResteasyDeployment) deployment).stop();
    }
  }
}
