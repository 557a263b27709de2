package dk.lansabex.nsp.maternity.launcher;

import com.fasterxml.jackson.databind.ObjectMapper;

import dk.lansabex.nsp.maternity.facade.common.spring.CommonConfiguration;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

/**
 * Gives RESTEasy's Jackson provider the facade's ObjectMapper, which reads and writes java.time
 * values as ISO-8601 text.
 */
@Provider
public class ObjectMapperResolver implements ContextResolver<ObjectMapper> {

  private final ObjectMapper objectMapper = new CommonConfiguration().objectMapper();

  @Override
  public ObjectMapper getContext(Class<?> type) {
    return objectMapper;
  }
}
