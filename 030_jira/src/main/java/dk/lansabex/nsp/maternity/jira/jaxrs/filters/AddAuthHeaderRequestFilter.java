package dk.lansabex.nsp.maternity.jira.jaxrs.filters;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.HttpHeaders;

/**
 * Signs every request to Jira in with the user and API key: HTTP Basic authentication.
 */
public class AddAuthHeaderRequestFilter implements ClientRequestFilter {

  private final String authorization;

  public AddAuthHeaderRequestFilter(String user, String apiKey) {
    this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + apiKey).getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public void filter(ClientRequestContext requestContext) {
    requestContext.getHeaders().putSingle(HttpHeaders.AUTHORIZATION, authorization);
  }
}
