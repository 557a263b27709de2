/*
 * Spring configuration that builds a JAX-WS port for the client state service and exposes it, plus
 * an IDWSClient wrapping it, as beans. The port is created from a WSDL bundled on the classpath;
 * its endpoint address is then set from AppConfiguration.
 */
package dk.lansabex.nsp.maternity.configuration.spring;

import dk.lansabex.nsp.maternity.cfg.AppConfiguration;
import dk.lansabex.nsp.maternity.configuration.client.IDWSClient;
import dk.lansabex.nsp.maternity.facade.common.spring.CommonConfiguration;
import dk.jalrovel.clientstate._2020._12.ClientStatePortType;
import dk.jalrovel.clientstate._2020._12.ClientStateService;

import java.net.URL;

import javax.xml.ws.BindingProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Client configuration for the client state web service.
 */
@Configuration
@Import(CommonConfiguration.class)
public class ClientConfiguration {

    @Bean
    public ClientStatePortType getMaternityPortType(AppConfiguration apiConfiguration) {
        final String wsdl = "wsdl/configuration_service_2020_12.wsdl";
        // With no leading slash, the path resolves relative to this class's package, and
        // getResource returns null if the file is absent there.
        final URL wsdlUrl = getClass().getResource(wsdl);
        final ClientStateService maternityService = new ClientStateService(wsdlUrl);
        ClientStatePortType clientStatePort = maternityService.getClientStateConfigurationPort();
        final BindingProvider bp = (BindingProvider) clientStatePort;
        // Calls then go to the configured URL rather than the address inside the WSDL.
        bp.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, apiConfiguration.getClientStateServiceUrl());
        return clientStatePort;
    }

    @Bean
    public IDWSClient getIDWSClient(ClientStatePortType clientStatePortType)
    {
        // Spring supplies the port bean defined above as the argument.
        return new IDWSClient(clientStatePortType);
    }

}
