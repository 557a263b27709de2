package dk.lansabex.nsp.maternity.launcher;

import dk.itst.oiosaml.sp.PlainLoginFilter;
import dk.lansabex.nsp.maternity.cfg.ConfigurationInitializer;
import dk.lansabex.nsp.maternity.configuration.api.ConfigurationApiImpl;
import dk.lansabex.nsp.maternity.configuration.spring.SpringContext;
import dk.lansabex.nsp.maternity.configuration.spring.StubSpringContext;
import dk.lansabex.nsp.maternity.facade.common.jaxrs.HttpSessionContextFilter;
import dk.lansabex.nsp.maternity.facade.common.jaxrs.ProblemDetailsExceptionMapper;
import dk.lansabex.nsp.maternity.facade.common.jaxrs.RequestContext;
import dk.lansabex.nsp.maternity.facade.common.spring.WebFacadeSpringContext;

import java.util.List;

/**
 * The deployments of the facade server, as their WARs would hold them:
 * <ul>
 * <li>web: the web facade (health professionals, DGWS), signed in by the login filter; Spring
 * context web-facade.xml;</li>
 * <li>app: the app facade (citizens, IDWS; calls carry a bearer JWT); Spring context
 * app-facade.xml;</li>
 * <li>stub: the same resources over the code's stub service configurations (stub-facade.xml),
 * signed in as the web facade is.</li>
 * </ul>
 * Each lists the @WebListeners a container's scan would find in the jars of that WAR: the real
 * services' listeners in web and app, the stub ones in stub.
 */
public final class Deployments {

  /** The resources every facade deployment serves. */
  static final List<Class<?>> FACADE_RESOURCES = List.of(
      ConfigurationApiImpl.class);

  /** The JAX-RS providers the facade resources rely on. */
  static final List<Class<?>> FACADE_PROVIDERS = List.of(
      RequestContext.class,
      HttpSessionContextFilter.class,
      ProblemDetailsExceptionMapper.class,
      ObjectMapperResolver.class);

  public static final FacadeDeployment WEB = new FacadeDeployment("web", "/web")
      .parameter(WebFacadeSpringContext.CONFIG_LOCATION_PARAMETER, "web-facade.xml")
      .listeners(ConfigurationInitializer.class, WebFacadeSpringContext.class,
          SpringContext.class)
      .filter("login", PlainLoginFilter.class)
      .resources(FACADE_RESOURCES)
      .providers(FACADE_PROVIDERS);

  public static final FacadeDeployment APP = new FacadeDeployment("app", "/app")
      .parameter(WebFacadeSpringContext.CONFIG_LOCATION_PARAMETER, "app-facade.xml")
      .listeners(ConfigurationInitializer.class, WebFacadeSpringContext.class,
          SpringContext.class)
      .resources(FACADE_RESOURCES)
      .providers(FACADE_PROVIDERS);

  public static final FacadeDeployment STUB = new FacadeDeployment("stub", "/stub")
      .parameter(WebFacadeSpringContext.CONFIG_LOCATION_PARAMETER, "stub-facade.xml")
      .listeners(ConfigurationInitializer.class, WebFacadeSpringContext.class,
          StubSpringContext.class)
      .filter("login", PlainLoginFilter.class)
      .resources(FACADE_RESOURCES)
      .providers(FACADE_PROVIDERS);

  public static final List<FacadeDeployment> ALL = List.of(WEB, APP, STUB);

  private Deployments() {
  }
}
