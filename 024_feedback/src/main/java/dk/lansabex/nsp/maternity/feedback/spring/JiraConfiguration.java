/*
 * Builds a RESTEasy client proxy for a JIRA REST interface at the configured URL, with a filter
 * that adds an auth header from the configured user and API key, then passes that proxy and the
 * configuration into the feedback service.
 */
package dk.lansabex.nsp.maternity.feedback.spring;

import dk.lansabex.nsp.maternity.cfg.AppConfiguration;
import dk.lansabex.nsp.maternity.facade.common.spring.CommonConfiguration;
import dk.lansabex.nsp.maternity.feedback.jaxrs.filters.AddAuthHeaderRequestFilter;
import dk.lansabex.nsp.maternity.feedback.jaxrs.resources.JiraResource;
import dk.lansabex.nsp.maternity.feedback.service.FeedbackService;
import dk.lansabex.nsp.maternity.feedback.service.FeedbackServiceImpl;

import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;
import org.jboss.resteasy.client.jaxrs.ResteasyWebTarget;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(CommonConfiguration.class)
public class JiraConfiguration {

	@Bean
	public JiraResource getJiraResource(AppConfiguration configuration) {
		ResteasyClient client = new ResteasyClientBuilder().build();					
		ResteasyWebTarget target = client.target(configuration.getJiraUrl());		
		// The filter is registered on the target before the proxy is created, so every call made
		// through the proxy carries the header.
		target.register(new AddAuthHeaderRequestFilter(configuration.getJiraUser(), configuration.getJiraApiKey()));
		
		// The proxy turns each JiraResource interface method into an HTTP request against the
		// configured base URL.
		return target.proxy(JiraResource.class);
	}

	@Bean
	public FeedbackService feedbackService(JiraResource jiraResource, AppConfiguration configuration) {
		// Spring supplies the proxy bean defined above as the jiraResource argument.
		return new FeedbackServiceImpl(jiraResource, configuration);
	}

}
