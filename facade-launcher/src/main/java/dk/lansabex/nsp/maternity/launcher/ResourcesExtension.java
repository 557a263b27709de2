package dk.lansabex.nsp.maternity.launcher;

import javax.enterprise.event.Observes;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.BeforeBeanDiscovery;
import javax.enterprise.inject.spi.Extension;

/**
 * Makes the deployments' resource classes CDI beans, as the host does with the resources of a
 * WAR, so that resteasy-cdi creates them per request with their @Context fields filled in before
 * their @PostConstruct hook runs.
 */
public class ResourcesExtension implements Extension {

  void addResources(@Observes BeforeBeanDiscovery event, BeanManager beanManager) {
    Deployments.ALL.stream()
        .flatMap(deployment -> deployment.getResources().stream())
        .distinct()
        .forEach(resource -> event.addAnnotatedType(beanManager.createAnnotatedType(resource), resource.getName()));
  }
}
