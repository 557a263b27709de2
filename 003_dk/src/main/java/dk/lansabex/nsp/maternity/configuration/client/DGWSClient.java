/*
 * Implements ClientStateClient over a CXF port proxy, passing each request unchanged to the
 * matching 202012 port operation and returning its response. The constructor first adds an
 * outbound interceptor, built from the IDCardService, to the proxy's underlying CXF client. As a
 * result, every request sent through either method passes through that interceptor on the way out.
 */
package dk.lansabex.nsp.maternity.configuration.client;

import dk.lansabex.nsp.maternity.facade.common.seal.IDCardService;
import dk.jalrovel.clientstate._2020._12.ClientStateListResponse;
import dk.jalrovel.clientstate._2020._12.ClientStatePortType;
import dk.jalrovel.clientstate._2020._12.ClientStateResponse;
import dk.jalrovel.clientstate._2020._12.GetAllConfigurationsByPersonTopicAndClient;
import dk.jalrovel.clientstate._2020._12.PutConfiguration;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;

public class DGWSClient implements ClientStateClient {

    private final ClientStatePortType clientStatePortType;

    public DGWSClient(ClientStatePortType clientStatePortType,
                      IDCardService idCardService) {

        // ClientProxy.getClient returns the CXF client behind the proxy. Interceptors added here
        // change the proxy instance itself, so any other code using this same port object also
        // gets the interceptor.
        Client client = ClientProxy.getClient(clientStatePortType);
        client.getOutInterceptors().add(new DGWSInterceptor(idCardService));

        this.clientStatePortType = clientStatePortType;
    }

    @Override
    public ClientStateListResponse getAllConfigurationsByPersonTopicAndClient(GetAllConfigurationsByPersonTopicAndClient requestParam) {
        return clientStatePortType.getAllConfigurationsByPersonTopicAndClient202012(requestParam);
    }

    @Override
    public ClientStateResponse putConfiguration(PutConfiguration putConfiguration) {
        return clientStatePortType.putConfiguration202012(putConfiguration);
    }
}
