/*
 * Spring wiring that exposes ConfigurationService as a bean, backed by ConfigurationServiceImpl
 * built from a client-state IDWS client and a Jackson ObjectMapper.
 */
package dk.lansabex.nsp.maternity.configuration.spring;

import com.fasterxml.jackson.databind.ObjectMapper;

import dk.lansabex.nsp.maternity.configuration.client.ClientStateIDWSClient;
import dk.lansabex.nsp.maternity.configuration.service.ConfigurationService;
import dk.lansabex.nsp.maternity.configuration.service.ConfigurationServiceImpl;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Importing ClientStateIntegrationConfiguration puts its beans into the same context, where the
 * bean method below can be injected with them.
 */
@Configuration
@Import(value = {ClientStateIntegrationConfiguration.class})
public class ServiceImplConfiguration {

    // Spring resolves both parameters from the application context by type, so startup fails if
    // either bean is missing or ambiguous.
    @Bean
    public ConfigurationService configurationService(ClientStateIDWSClient clientStateIDWSClient, ObjectMapper objectMapper) {
        return new ConfigurationServiceImpl(clientStateIDWSClient, objectMapper);
    }

}
