/*
 * Chooses which MaternityFolderClient implementation to build from the configured ClientType: DGWS
 * when clientType.isDGWS() is true, IDWS otherwise. Both implementations get the same port proxy
 * and SealContext. The IDCardService goes only to the DGWS client and the IdentityTokenService
 * only to the IDWS client, so each service is used only in its own mode.
 */
package dk.lansabex.nsp.maternity.data.client;

import dk.lansabex.nsp.maternity.facade.common.seal.IDCardService;
import dk.lansabex.nsp.maternity.facade.common.seal.IdentityTokenService;
import dk.lansabex.nsp.maternity.facade.common.seal.SealContext;
import dk.lansabex.nsp.maternity.facade.common.spring.ClientType;
import dk.jalrovel.maternity._2020._11.MaternityPortType;

public class MaternityFolderClientFactory {

    private MaternityFolderDGWSClient DGWSClient;
    private MaternityFolderIDWSClient IDWSClient;

    private final ClientType clientType;
    private final MaternityPortType portType;
    private final IDCardService idCardService;
    private final IdentityTokenService identityTokenService;
    private final SealContext sealContext;

    public MaternityFolderClientFactory(
            final ClientType clientType,
            final MaternityPortType portType,
            final IDCardService idCardService,
            final IdentityTokenService identityTokenService,
            final SealContext sealContext
    ) {
        this.clientType = clientType;
        this.portType = portType;
        this.idCardService = idCardService;
        this.identityTokenService = identityTokenService;
        this.sealContext = sealContext;
    }

    /**
     * Builds a new client on every call, each wrapping the same portType. The constructor accepts
     * a null ClientType, so a missing ClientType only fails here, when a client is requested.
     */
    public MaternityFolderClient getClient() {
        if (clientType == null) {
            throw new RuntimeException("Could not find dgwsIdwsClientType Bean");
        } else {
            if (clientType.isDGWS()) {
                return new MaternityFolderDGWSClient(portType, idCardService, sealContext);
            } else {
                return new MaternityFolderIDWSClient(portType, identityTokenService, sealContext);
            }
        }
    }

    public ClientType getClientType() {
        return clientType;
    }
}
