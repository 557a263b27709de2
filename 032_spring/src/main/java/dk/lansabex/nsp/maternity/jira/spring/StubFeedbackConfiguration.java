/*
 * Declares the Spring wiring where the FeedbackService bean is a FeedbackServiceStub, with
 * CommonConfiguration's beans imported into the same context.
 */
package dk.lansabex.nsp.maternity.jira.spring;

import dk.lansabex.nsp.maternity.facade.common.spring.CommonConfiguration;
import dk.lansabex.nsp.maternity.jira.service.FeedbackService;
import dk.lansabex.nsp.maternity.jira.service.FeedbackServiceStub;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(CommonConfiguration.class)
public class StubFeedbackConfiguration {
    @Bean
    public FeedbackService feedbackService() {
        return new FeedbackServiceStub();
    }
}
