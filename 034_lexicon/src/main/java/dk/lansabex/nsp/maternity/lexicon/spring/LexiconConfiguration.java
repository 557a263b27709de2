package dk.lansabex.nsp.maternity.lexicon.spring;

import dk.lansabex.nsp.maternity.facade.common.spring.CommonConfiguration;
import dk.lansabex.nsp.maternity.lexicon.service.LexiconService;
import dk.lansabex.nsp.maternity.lexicon.service.LexiconServiceStub;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * This class defines the {@link LexiconService} Bean.
 * This class should be imported in any application seeking to include the Lexicon part.
 */
@Configuration
@Import(CommonConfiguration.class)
public class LexiconConfiguration {

  /**
   * This is the only LexiconService bean defined here. Every application that imports this
   * configuration therefore gets the stub.
   */
  @Bean
  public LexiconService lexiconService() {
    // The service is created directly with new. Nothing is injected into it, so
    // CommonConfiguration beans reach it only if the stub fetches them itself.
    return new LexiconServiceStub();
  }

}
