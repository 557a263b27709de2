/*
 * Builds the Spring beans that connect the feedback and support service to Jira. A RESTEasy client
 * proxy for the Jira REST interface is created from the configured URL and credentials. That proxy
 * is then passed to the service together with the configured Jira project identifier.
 */
package dk.lansabex.nsp.maternity.jira.spring;

import dk.lansabex.nsp.maternity.cfg.AppConfiguration;
import dk.lansabex.nsp.maternity.facade.common.spring.CommonConfiguration;
import dk.lansabex.nsp.maternity.jira.jaxrs.filters.AddAuthHeaderRequestFilter;
import dk.lansabex.nsp.maternity.jira.jaxrs.resources.JiraResource;
import dk.lansabex.nsp.maternity.jira.service.FeedbackAndSupportService;
import dk.lansabex.nsp.maternity.jira.service.FeedbackAndSupportServiceImpl;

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
    public JiraResource getJiraResource(AppConfiguration appConfiguration) {
        // Each call builds a new client, whose target points at the configured Jira base URL.
        ResteasyClient resteasyClient = new ResteasyClientBuilder().build();
        ResteasyWebTarget target = resteasyClient.target(appConfiguration.getJiraUrl());
        // The filter is registered on the target before the proxy is created, so every request the
        // proxy sends carries the user and API key passed in here.
        target.register(new AddAuthHeaderRequestFilter(appConfiguration.getJiraUser(), appConfiguration.getJiraApiKey()));
        return target.proxy(JiraResource.class);
    }

    @Bean
    public FeedbackAndSupportService feedbackService(JiraResource jiraResource, AppConfiguration appConfiguration){
        // The jiraResource argument is the proxy bean defined above, injected by Spring.
        return new FeedbackAndSupportServiceImpl(jiraResource, appConfiguration.getJiraProjectIdentifier());
    }
}
