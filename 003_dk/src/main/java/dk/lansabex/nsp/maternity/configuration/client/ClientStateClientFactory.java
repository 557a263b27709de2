/*
 * Picks, on each call, which of two injected ClientStateClient implementations to return, based on
 * the service_name environment variable: the web facade gets DGWSClient and the app facade gets
 * IDWSClient.
 */
package dk.lansabex.nsp.maternity.configuration.client;

import org.springframework.beans.factory.annotation.Autowired;

public class ClientStateClientFactory {

    @Autowired DGWSClient DGWSClient;
    @Autowired IDWSClient IDWSClient;

    public ClientStateClientFactory(DGWSClient DGWSClient, IDWSClient IDWSClient) {
        this.DGWSClient = DGWSClient;
        this.IDWSClient = IDWSClient;
    }

    public ClientStateClient getClient() {
        // The variable is read on every call and compared ignoring case. If it is unset, getenv
        // returns null, both comparisons are false and the exception is thrown, so a wrong setting
        // fails on the first call rather than at construction.
        if ("maternity-web-facade".equalsIgnoreCase(System.getenv("service_name"))) {
            return DGWSClient;
        } else if ("maternity-app-facade".equalsIgnoreCase(System.getenv("service_name"))){
            return IDWSClient;
        } else {
            throw new RuntimeException("Environment variable service_name must be either maternity-web-facade or maternity-app-facade");
        }
    }
}
