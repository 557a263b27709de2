/*
 * Spring wiring for the JIRA client: a RESTEasy proxy of JiraResource, aimed at the configured
 * JIRA URL, is built once as a bean and then handed to ServiceImpl, which is exposed as the
 * FeedbackService bean.
 */
package dk.lansabex.nsp.maternity.jira.spring;

import dk.lansabex.nsp.maternity.cfg.AppConfiguration;
import dk.lansabex.nsp.maternity.facade.common.spring.CommonConfiguration;
import dk.lansabex.nsp.maternity.jira.jaxrs.Filters.AddAuthHeaderRequestFilter;
import dk.lansabex.nsp.maternity.jira.jaxrs.Resources.JiraResource;
import dk.lansabex.nsp.maternity.jira.service.FeedbackService;
import dk.lansabex.nsp.maternity.jira.service.ServiceImpl;

import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;
import org.jboss.resteasy.client.jaxrs.ResteasyWebTarget;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(CommonConfiguration.class)
public class FeedbackConfiguration {

  @Bean
  public JiraResource getJiraResource(final AppConfiguration appConfiguration) {

    ResteasyClient resteasyClient = new ResteasyClientBuilder().build();
    ResteasyWebTarget target = resteasyClient.target(appConfiguration.getJiraUrl());
    // The filter is registered on the target before proxying, so every call made through the
    // returned interface carries it; it is built from the configured JIRA user and the literal
    // shown.
    target.register(new AddAuthHeaderRequestFilter(appConfiguration.getJiraUser(), "JIRA_API_TOKEN_PLACEHOLDER"));
    return target.proxy(JiraResource.class);
  }

  @Bean
  public FeedbackService feedbackService(final JiraResource jiraResource) {
    return new ServiceImpl(jiraResource);
  }
}
