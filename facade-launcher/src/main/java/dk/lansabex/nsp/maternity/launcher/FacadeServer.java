/*
 * Builds one Undertow servlet deployment per FacadeDeployment, deploys and starts each, and mounts
 * its handler under its context path in a single PathHandler. It then opens one HTTP listener on
 * localhost for all of them. The returned FacadeServer owns that listener and the deployment
 * managers. close stops the listener first, then stops and undeploys each deployment in start
 * order. getPort reads back the bound port, which matters when 0 was asked for.
 */
package dk.lansabex.nsp.maternity.launcher;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.server.handlers.PathHandler;
import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentInfo;
import io.undertow.servlet.api.DeploymentManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.ServletException;

import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;
import org.jboss.weld.environment.servlet.Listener;

/**
 * The host's part: embedded Undertow serving each deployment at its context path. A deployment
 * gets, in this order, Weld (its own CDI container), its listeners, RESTEasy with its resources and
 * providers (created through CDI, see RestEasyCdiBootstrap) behind its filters, at /*.
 */
public final class FacadeServer implements AutoCloseable {

  private final Undertow undertow;
  private final List<DeploymentManager> managers;

  private FacadeServer(Undertow undertow, List<DeploymentManager> managers) {
    this.undertow = undertow;
    this.managers = managers;
  }

  /** Serves the deployments on http://localhost:port (port 0 picks a free one). */
  public static FacadeServer start(int port, List<FacadeDeployment> deployments) throws ServletException {
    PathHandler paths = Handlers.path();
    List<DeploymentManager> managers = new ArrayList<>();
    for (FacadeDeployment deployment : deployments) {
      // Servlets.defaultContainer() is one container shared by the whole JVM, so deployments with
      // the same name from two servers meet there; close undeploys them again.
      DeploymentManager manager = Servlets.defaultContainer().addDeployment(deploymentInfo(deployment));
      manager.deploy();
      // Requests whose path begins with the context path go to this deployment, e.g.
      // /app/configuration/v1 to the app deployment.
      paths.addPrefixPath(deployment.contextPath, manager.start());
      managers.add(manager);
    }
    // Binds to localhost only; with port 0 the system picks the port.
    Undertow undertow = Undertow.builder().addHttpListener(port, "localhost").setHandler(paths).build();
    undertow.start();
    return new FacadeServer(undertow, managers);
  }

  public int getPort() {
    // The builder added exactly one listener, so index 0 is the HTTP one.
    return ((InetSocketAddress) undertow.getListenerInfo().get(0).getAddress()).getPort();
  }

  @Override
  public void close() throws ServletException {
    // The listener is stopped first, so no request reaches a deployment while it is being
    // undeployed.
    undertow.stop();
    for (DeploymentManager manager : managers) {
      manager.stop();
      manager.undeploy();
    }
  }

  private static DeploymentInfo deploymentInfo(FacadeDeployment deployment) {
    // Every deployment loads classes through the launcher's own loader, so classes and their
    // static state are shared; only the Weld containers are separate.
    DeploymentInfo info = Servlets.deployment()
        .setClassLoader(FacadeServer.class.getClassLoader())
        .setDeploymentName(deployment.name)
        .setContextPath(deployment.contextPath)
        // one Weld container per deployment, named after it
        .addInitParameter("WELD_CONTEXT_ID_KEY", deployment.name)
        .addInitParameter("resteasy.resources", names(deployment.resources))
        .addInitParameter("resteasy.providers", names(deployment.providers))
        .addListener(Servlets.listener(Listener.class));
    // Added after the fixed parameters, so a parameter with the same name replaces the fixed one.
    deployment.parameters.forEach(info::addInitParameter);
    // Registered in list order after Weld's listener, so the CDI container exists before the
    // deployment's own listeners run.
    for (Class<? extends EventListener> listener : deployment.listeners) {
      info.addListener(Servlets.listener(listener));
    }
    // Registered last, so Weld has already put its BeanManager in the servlet context when
    // RESTEasy is bootstrapped.
    info.addListener(Servlets.listener(RestEasyCdiBootstrap.class));
    for (Map.Entry<String, Class<? extends Filter>> filter : deployment.filters.entrySet()) {
      info.addFilter(Servlets.filter(filter.getKey(), filter.getValue()))
          .addFilterUrlMapping(filter.getKey(), "/*", DispatcherType.REQUEST);
    }
    // The dispatcher servlet finds the RESTEasy objects that RestEasyCdiBootstrap stored as
    // context attributes.
    return info.addServlet(Servlets.servlet("resteasy", HttpServletDispatcher.class).addMapping("/*"));
  }

  /**
   * Gives a comma list of class names, e.g. "a.A,b.B"; an empty list gives an empty string.
   */
  private static String names(List<Class<?>> classes) {
    return classes.stream().map(Class::getName).collect(Collectors.joining(","));
  }
}
