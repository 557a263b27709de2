/*
 * Spring configuration that wires the maternity SOAP client. One bean builds the port proxy and
 * points it at a configured endpoint. Another bean builds client factories around that proxy and
 * the seal services imported from CommonConfiguration.
 */
package dk.lansabex.nsp.maternity.data.spring;

import dk.lansabex.nsp.maternity.cfg.AppConfiguration;
import dk.lansabex.nsp.maternity.data.client.MaternityFolderClientFactory;
import dk.lansabex.nsp.maternity.facade.common.seal.IDCardService;
import dk.lansabex.nsp.maternity.facade.common.seal.IdentityTokenService;
import dk.lansabex.nsp.maternity.facade.common.seal.SealContext;
import dk.lansabex.nsp.maternity.facade.common.spring.ClientType;
import dk.lansabex.nsp.maternity.facade.common.spring.CommonConfiguration;
import dk.jalrovel.maternity._2020._11.MaternityPortType;
import dk.jalrovel.maternity._2020._11.MaternityService;

import javax.xml.ws.BindingProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;

@Configuration
@Import(CommonConfiguration.class)
public class ClientConfiguration {
    /**
     * Default singleton scope, so every consumer shares this one proxy and its request context.
     */
    @Bean
    public MaternityPortType getMaternityPortType(AppConfiguration apiConfiguration) {
        // A relative resource name, so getResource resolves it against this class's package on the
        // classpath.
        String wsdl = "wsdl/maternityfolder_service_2020_11.wsdl";
        MaternityService maternityService = new MaternityService(this.getClass()
                .getResource(wsdl));
        MaternityPortType maternityPort = maternityService.getMaternityPort();
        BindingProvider bp = (BindingProvider) maternityPort;
        // Sends requests to the URL from AppConfiguration rather than to the address given in the
        // WSDL.
        bp.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, apiConfiguration
                .getMaternityServiceUrl());
        return maternityPort;
    }

    /**
     * Prototype scope behind a class-based proxy: callers hold a proxy, and each method call on it
     * obtains a fresh MaternityFolderClientFactory from the container.
     */
    @Bean
    @Scope(value = "prototype", proxyMode = ScopedProxyMode.TARGET_CLASS)
    public MaternityFolderClientFactory getClientFactory(ClientType clientType,
                                                         MaternityPortType portType,
                                                         IDCardService idCardService,
                                                         IdentityTokenService identityTokenService,
                                                         SealContext sealContext) {
        return new MaternityFolderClientFactory(clientType, portType, idCardService, identityTokenService, sealContext);
    }
}
