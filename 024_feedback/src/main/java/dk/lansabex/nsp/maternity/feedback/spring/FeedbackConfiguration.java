/*
 * Wires the feedback module in Spring. It creates a RESTEasy client proxy for the issue API aimed
 * at the configured base URL, with an auth filter registered on it. It then passes that proxy,
 * together with the configuration, to the feedback service bean.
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
import org.jboss.resteasy.client.jaxrs.engines.URLConnectionEngine;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Feedback configuration.
 */
@Configuration
@Import(value = CommonConfiguration.class)
public class FeedbackConfiguration {

	@Bean
	public JiraResource getJiraResource(AppConfiguration appConfiguration) {

		// URLConnectionEngine makes the client send requests over the JDK's HttpURLConnection.
		ResteasyClient resteasyClient = new ResteasyClientBuilder().httpEngine(new URLConnectionEngine()).build();
		ResteasyWebTarget target = resteasyClient.target(appConfiguration.getJiraUrl());
		// Registered on the target before the proxy is made, so requests sent through the proxy
		// pass through this filter, built from the configured user and API key.
		target.register(new AddAuthHeaderRequestFilter(appConfiguration.getJiraUser(),appConfiguration.getJiraApiKey()));
		// The proxy turns the JiraResource annotations into HTTP calls relative to the base URL.
		return target.proxy(JiraResource.class);
	}

	@Bean
	public FeedbackService feedbackService(JiraResource jiraResource, AppConfiguration appConfiguration) {
		return new FeedbackServiceImpl(jiraResource, appConfiguration);
	}

}
