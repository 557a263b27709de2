package dk.lansabex.nsp.maternity.facade.common.jaxrs;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

/**
 * Filter that obtains the HTTP session and exposes it through a session context available to downstream components.
 * <p>
 * It runs before resource matching, so the session is established at the beginning of the request.
 */
@Provider
@PreMatching
public class HttpSessionContextFilter implements ContainerRequestFilter {

    /**
     * Injected per request by the JAX-RS runtime; a proxy, since the filter itself is a singleton
     * provider.
     */
    @Context
    private HttpServletRequest httpRequest;

    @Override
    public void filter(final ContainerRequestContext requestContext) {

        // getSession() with no argument creates a session if none exists, so every request passing
        // this filter ends up with a session before any resource runs.
        RestEasySessionContext.set(httpRequest.getSession());
    }
}
