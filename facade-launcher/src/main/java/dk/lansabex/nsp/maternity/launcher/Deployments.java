package dk.lansabex.nsp.maternity.launcher;

import dk.itst.oiosaml.sp.PlainLoginFilter;
import dk.lansabex.nsp.maternity.cfg.ConfigurationInitializer;
import dk.lansabex.nsp.maternity.configuration.api.ConfigurationApiImpl;
import dk.lansabex.nsp.maternity.configuration.spring.SpringContext;
import dk.lansabex.nsp.maternity.configuration.spring.StubSpringContext;
import dk.lansabex.nsp.maternity.facade.common.jaxrs.ConstraintViolationExceptionMapper;
import dk.lansabex.nsp.maternity.facade.common.jaxrs.HttpSessionContextFilter;
import dk.lansabex.nsp.maternity.facade.common.jaxrs.ProblemDetailsExceptionMapper;
import dk.lansabex.nsp.maternity.facade.common.jaxrs.RequestContext;
import dk.lansabex.nsp.maternity.facade.common.spring.WebFacadeSpringContext;
import dk.lansabex.nsp.maternity.feedback.api.FeedbackApiImpl;
import dk.lansabex.nsp.maternity.jira.api.FeedbackBackApiImpl;
import dk.lansabex.nsp.maternity.jira.api.JiraApiSubjectFilter;
import dk.lansabex.nsp.maternity.jira.api.SupportApiImpl;
import dk.lansabex.nsp.maternity.lexicon.api.LexiconApiImpl;

import java.util.List;

/**
 * The deployments of the facade server, as their WARs would hold them:
 * <ul>
 * <li>web: the web facade (health professionals, DGWS), signed in by the login filter; Spring
 * context web-facade.xml;</li>
 * <li>app: the app facade (citizens, IDWS; calls carry a bearer JWT); Spring context
 * app-facade.xml;</li>
 * <li>stub: the same resources over the code's stub service configurations (stub-facade.xml),
 * signed in as the web facade is;</li>
 * <li>support: the feedback and support service (its own listener and resources; callers carry a
 * bearer JWT whose subject files and finds their tickets), over Jira;</li>
 * <li>support-stub: the same over the code's stub of that service.</li>
 * </ul>
 * Each lists the @WebListeners a container's scan would find in the jars of that WAR: the real
 * services' listeners in web and app, the stub ones in stub.
 */
public final class Deployments {

  /** The resources every facade deployment serves. */
  static final List<Class<?>> FACADE_RESOURCES = List.of(
      ConfigurationApiImpl.class,
      dk.lansabex.nsp.maternity.data.api.v1.MaternityApiImpl.class,
      dk.lansabex.nsp.maternity.pdf.api.PdfApiImpl.class,
      FeedbackApiImpl.class,
      LexiconApiImpl.class);

  /** The JAX-RS providers the facade resources rely on. */
  static final List<Class<?>> FACADE_PROVIDERS = List.of(
      RequestContext.class,
      HttpSessionContextFilter.class,
      dk.lansabex.nsp.maternity.data.jaxrs.filters.HttpSessionContextFilter.class,
      ProblemDetailsExceptionMapper.class,
      ConstraintViolationExceptionMapper.class,
      ObjectMapperResolver.class);

  public static final FacadeDeployment WEB = new FacadeDeployment("web", "/web")
      .parameter(WebFacadeSpringContext.CONFIG_LOCATION_PARAMETER, "web-facade.xml")
      .listeners(ConfigurationInitializer.class, WebFacadeSpringContext.class,
          SpringContext.class,
          dk.lansabex.nsp.maternity.data.spring.DataServiceSpringContext.class,
          dk.lansabex.nsp.maternity.data.spring.SpringContext.class,
          dk.lansabex.nsp.maternity.feedback.spring.SpringContext.class,
          dk.lansabex.nsp.maternity.lexicon.spring.SpringContext.class)
      .filter("login", PlainLoginFilter.class)
      .resources(FACADE_RESOURCES)
      .providers(FACADE_PROVIDERS);

  public static final FacadeDeployment APP = new FacadeDeployment("app", "/app")
      .parameter(WebFacadeSpringContext.CONFIG_LOCATION_PARAMETER, "app-facade.xml")
      .listeners(ConfigurationInitializer.class, WebFacadeSpringContext.class,
          SpringContext.class,
          dk.lansabex.nsp.maternity.data.spring.DataServiceSpringContext.class,
          dk.lansabex.nsp.maternity.data.spring.SpringContext.class,
          dk.lansabex.nsp.maternity.feedback.spring.SpringContext.class,
          dk.lansabex.nsp.maternity.lexicon.spring.SpringContext.class)
      .resources(FACADE_RESOURCES)
      .providers(FACADE_PROVIDERS);

  public static final FacadeDeployment STUB = new FacadeDeployment("stub", "/stub")
      .parameter(WebFacadeSpringContext.CONFIG_LOCATION_PARAMETER, "stub-facade.xml")
      .listeners(ConfigurationInitializer.class, WebFacadeSpringContext.class,
          StubSpringContext.class,
          dk.lansabex.nsp.maternity.data.spring.DataServiceStubSpringContext.class,
          dk.lansabex.nsp.maternity.data.spring.SpringContext.class,
          dk.lansabex.nsp.maternity.feedback.spring.StubSpringContext.class,
          dk.lansabex.nsp.maternity.lexicon.spring.SpringContext.class)
      .filter("login", PlainLoginFilter.class)
      .resources(FACADE_RESOURCES)
      .providers(FACADE_PROVIDERS);

  /** The support service's resources and the providers they rely on. */
  static final List<Class<?>> SUPPORT_RESOURCES = List.of(FeedbackBackApiImpl.class, SupportApiImpl.class);
  static final List<Class<?>> SUPPORT_PROVIDERS = List.of(
      RequestContext.class,
      JiraApiSubjectFilter.class,
      ProblemDetailsExceptionMapper.class,
      ConstraintViolationExceptionMapper.class,
      ObjectMapperResolver.class);

  public static final FacadeDeployment SUPPORT = new FacadeDeployment("support", "/support")
      .listeners(ConfigurationInitializer.class, dk.lansabex.nsp.maternity.jira.spring.SpringContext.class)
      .resources(SUPPORT_RESOURCES)
      .providers(SUPPORT_PROVIDERS);

  public static final FacadeDeployment SUPPORT_STUB = new FacadeDeployment("support-stub", "/support-stub")
      .listeners(ConfigurationInitializer.class, dk.lansabex.nsp.maternity.jira.spring.StubSpringContext.class)
      .resources(SUPPORT_RESOURCES)
      .providers(SUPPORT_PROVIDERS);

  public static final List<FacadeDeployment> ALL = List.of(WEB, APP, STUB, SUPPORT, SUPPORT_STUB);

  private Deployments() {
  }
}
