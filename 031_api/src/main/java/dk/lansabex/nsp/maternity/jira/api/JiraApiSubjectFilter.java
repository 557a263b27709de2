package dk.lansabex.nsp.maternity.jira.api;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTDecodeException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.ext.Provider;

/**
 * Sets {@link JiraApiSubjectContext} for each request from the SUB claim of the caller's bearer
 * token (a JWT, read without verifying it), and clears it when the response is written. Without a
 * readable bearer token the subject is null.
 */
@Provider
public class JiraApiSubjectFilter implements ContainerRequestFilter, ContainerResponseFilter {

  private static final String BEARER = "Bearer ";

  @Override
  public void filter(ContainerRequestContext requestContext) {
    String authorization = requestContext.getHeaderString(HttpHeaders.AUTHORIZATION);
    String subject = null;
    if (authorization != null && authorization.regionMatches(true, 0, BEARER, 0, BEARER.length())) {
      try {
        subject = JWT.decode(authorization.substring(BEARER.length()).trim()).getSubject();
      } catch (JWTDecodeException e) {
        subject = null;
      }
    }
    JiraApiSubjectContext.set(subject);
  }

  @Override
  public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
    JiraApiSubjectContext.clear();
  }
}
