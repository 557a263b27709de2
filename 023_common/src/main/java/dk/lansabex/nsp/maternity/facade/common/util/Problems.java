/*
 * Builds problem type paths under the request's base URI, for example "/api/" gives
 * "/api/problems/x".
 */
package dk.lansabex.nsp.maternity.facade.common.util;

import dk.lansabex.nsp.maternity.facade.common.jaxrs.RequestContext;

public final class Problems {

  private Problems() {}

  public static String typeFor(String filename) {
    return RequestContext.getContainerRequest().getUriInfo().getBaseUri().getPath() + "problems/" + filename;
  }
}
