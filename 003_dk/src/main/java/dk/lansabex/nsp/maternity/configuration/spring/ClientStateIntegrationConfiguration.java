/*
 * Builds one ClientStatePortType proxy from the WSDL on the classpath. It then redirects that
 * proxy to the service URL held in AppConfiguration and injects it into every
 * ClientStateIDWSClient.
 */
package dk.lansabex.nsp.maternity.configuration.spring;

import dk.lansabex.nsp.maternity.cfg.AppConfiguration;
import dk.lansabex.nsp.maternity.configuration.client.ClientStateIDWSClient;
import dk.lansabex.nsp.maternity.facade.common.seal.IdentityTokenService;
import dk.lansabex.nsp.maternity.facade.common.seal.SealContext;
import dk.lansabex.nsp.maternity.facade.common.spring.CommonConfiguration;
import dk.jalrovel.clientstate._2020._12.ClientStatePortType;
import dk.jalrovel.clientstate._2020._12.ClientStateService;

import javax.xml.ws.BindingProvider;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;

/**
 * Wires the client-state SOAP port and the ClientStateIDWSClient, and pulls in the shared seal beans from
 * CommonConfiguration.
 */
@Configuration
@Import({
    CommonConfiguration.class
})
public class ClientStateIntegrationConfiguration {
  @Bean
  public ClientStatePortType getClientStatePortType(
      AppConfiguration apiConfiguration
  ) {
    String wsdl = "wsdl/configuration_service_2020_12.wsdl";
    // Without a leading slash, the resource is looked up relative to this class's package, not the
    // classpath root.
    ClientStateService clientStateService = new ClientStateService(this.getClass().getResource("wsdl/configuration_service_2020_12.wsdl"));
    ClientStatePortType clientStatePort = clientStateService.getClientStateConfigurationPort();
    BindingProvider bp = (BindingProvider)clientStatePort;
    // Setting the endpoint here overrides the address written in the WSDL. Because the request
    // context belongs to this one proxy, every client sharing the bean sends to this URL.
    bp.getRequestContext().put(
        BindingProvider.ENDPOINT_ADDRESS_PROPERTY, 
        apiConfiguration.getClientStateServiceUrl()
    );
    // With no @Scope, this port is a singleton, so every client instance receives this same
    // object.
    return clientStatePort;
  }

  // Prototype scope behind a class proxy gives a fresh client each time the proxy is resolved,
  // each one adding interceptors to the one shared port.
  @Bean
  @Scope(value = ConfigurableListableBeanFactory.SCOPE_PROTOTYPE, proxyMode = ScopedProxyMode.TARGET_CLASS)
  public ClientStateIDWSClient getIDWSClient(ClientStatePortType clientStatePortType,
      SealContext sealContext, IdentityTokenService identityTokenService) {
    // Spring supplies the singleton port built above, together with the seal beans imported from
    // CommonConfiguration.
    return new ClientStateIDWSClient(clientStatePortType, sealContext, identityTokenService);
  }
}
