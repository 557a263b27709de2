/*
 * Registers a stub implementation of ConfigurationService as a Spring bean, alongside the beans
 * that CommonConfiguration defines.
 */
package dk.lansabex.nsp.maternity.configuration.spring;

import dk.lansabex.nsp.maternity.configuration.service.ConfigurationService;
import dk.lansabex.nsp.maternity.configuration.service.ConfigurationServiceStub;
import dk.lansabex.nsp.maternity.facade.common.spring.CommonConfiguration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(value = {CommonConfiguration.class})
public class StubConfigurationConfig {
    // With default singleton scope, Spring calls this once per context and injects that stub
    // wherever ConfigurationService is needed.
    @Bean
    public ConfigurationService configurationService() {
        return new ConfigurationServiceStub();
    }
}
