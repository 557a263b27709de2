/*
 * Spring configuration that adds the shared CommonConfiguration beans and supplies a
 * FeedbackServiceStub wherever a FeedbackService is injected.
 */
package dk.lansabex.nsp.maternity.feedback.spring;

import dk.lansabex.nsp.maternity.facade.common.spring.CommonConfiguration;
import dk.lansabex.nsp.maternity.feedback.service.FeedbackService;
import dk.lansabex.nsp.maternity.feedback.service.FeedbackServiceStub;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(CommonConfiguration.class)
public class StubFeedbackConfiguration {

   @Bean
   public FeedbackService feedbackService() {
      // Under default singleton scope the context builds this stub once and shares it.
      return new FeedbackServiceStub();
   }

}
