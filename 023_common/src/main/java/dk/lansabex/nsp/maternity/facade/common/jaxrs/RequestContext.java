package dk.lansabex.nsp.maternity.facade.common.jaxrs;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

/**
 * The request being served on this thread, for code that is not handed it: the JAX-RS request
 * (headers, base URI), the servlet request and a log id made for the request, which ties the
 * request's log lines and SLA lines to the error id shown in problem responses. As a registered
 * filter it fills these in when a request starts and clears them when its response is written;
 * outside a request every getter returns null.
 */
@Provider
@PreMatching
public class RequestContext implements ContainerRequestFilter, ContainerResponseFilter {

  private static final ThreadLocal<ContainerRequestContext> CONTAINER_REQUEST = new ThreadLocal<>();
  private static final ThreadLocal<HttpServletRequest> SERVLET_REQUEST = new ThreadLocal<>();
  private static final ThreadLocal<String> LOG_ID = new ThreadLocal<>();

  /** Injected per request by the JAX-RS runtime (a proxy, as the filter is a singleton). */
  @Context
  private HttpServletRequest httpServletRequest;

  @Override
  public void filter(ContainerRequestContext requestContext) throws IOException {
    CONTAINER_REQUEST.set(requestContext);
    SERVLET_REQUEST.set(httpServletRequest);
    LOG_ID.set(UUID.randomUUID().toString());
  }

  @Override
  public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) throws IOException {
    CONTAINER_REQUEST.remove();
    SERVLET_REQUEST.remove();
    LOG_ID.remove();
  }

  public static ContainerRequestContext getContainerRequest() {
    return CONTAINER_REQUEST.get();
  }

  public static HttpServletRequest getServletRequest() {
    return SERVLET_REQUEST.get();
  }

  public static String getLogId() {
    return LOG_ID.get();
  }
}
