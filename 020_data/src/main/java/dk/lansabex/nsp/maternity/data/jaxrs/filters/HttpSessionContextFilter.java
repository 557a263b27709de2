/*
 * Before each JAX-RS request is handled, stores the request's servlet HTTP session in
 * RestEasySessionContext so later code can read it.
 */
package dk.lansabex.nsp.maternity.data.jaxrs.filters;

import dk.lansabex.nsp.maternity.facade.common.jaxrs.RestEasySessionContext;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

@Provider
public class HttpSessionContextFilter implements ContainerRequestFilter {
    @Context private HttpServletRequest httpRequest;

    @Override
    public void filter(ContainerRequestContext requestContext) {
        // getSession() without arguments creates a new session when none exists.
        RestEasySessionContext.set(httpRequest.getSession());
    }
}
