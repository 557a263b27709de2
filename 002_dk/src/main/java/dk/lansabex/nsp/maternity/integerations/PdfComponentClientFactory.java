/*
 * Builds PdfPortType clients for Spring callers. readWsdl loads the WSDL from the classpath,
 * creates a proxy and points it at the configured service URL. getClient then adds outgoing CXF
 * interceptors chosen by the injected client type. Each call builds a new PdfService and proxy, so
 * interceptors are never added twice to one client.
 */
package dk.lansabex.nsp.maternity.integerations;

import dk.lansabex.nsp.maternity.cfg.AppConfiguration;
import dk.lansabex.nsp.maternity.facade.common.cxf.CacheOutputInterceptor;
import dk.lansabex.nsp.maternity.facade.common.cxf.DGWSInterceptor;
import dk.lansabex.nsp.maternity.facade.common.cxf.IDWSInterceptor;
import dk.lansabex.nsp.maternity.facade.common.seal.IDCardService;
import dk.lansabex.nsp.maternity.facade.common.seal.IdentityTokenService;
import dk.lansabex.nsp.maternity.facade.common.seal.SealContext;
import dk.lansabex.nsp.maternity.facade.common.spring.ClientType;
import dk.jalrovel.pdf._2021._04.PdfPortType;
import dk.jalrovel.pdf._2021._04.PdfService;

import javax.xml.ws.BindingProvider;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PdfComponentClientFactory {
    /**
     * getClass().getResource resolves this relative path against this class's package directory,
     * so the file must sit beside the class on the classpath.
     */
    private static final String WSDL_LOCATION = "wsdl/pdfmessage_2021_04.wsdl";

    @Autowired
    ClientType clientType;
    @Autowired
    SealContext sealContext;
    @Autowired
    IDCardService idCardService;
    @Autowired
    IdentityTokenService identityTokenService;
    @Autowired
    AppConfiguration apiConfiguration;

    public PdfPortType readWsdl() {
        PdfService pdfComponentService = new PdfService(getClass().getResource(WSDL_LOCATION));
        PdfPortType pdfComponentPortType = pdfComponentService.getPdfConfigurationPort();

        BindingProvider bp = (BindingProvider) pdfComponentPortType;
        // Setting the endpoint address overrides the address in the WSDL, so requests go to
        // getPdfServiceUrl instead.
        bp.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, apiConfiguration.getPdfServiceUrl());
        return pdfComponentPortType;
    }

    /**
     * Creates a PDF service client with the interceptors for the configured client type.
     */
    public PdfPortType getClient() {
        PdfPortType pdfPortType = readWsdl();

        // ClientProxy.getClient expects a proxy made by CXF, so this works only when CXF is the
        // JAX-WS runtime.
        Client client = ClientProxy.getClient(pdfPortType);
        // The DGWS branch adds a single interceptor. The other branch adds CacheOutputInterceptor
        // and then IDWSInterceptor.
        if (clientType.isDGWS()) {
            client.getOutInterceptors().add(new DGWSInterceptor(sealContext, idCardService));
        }
        else {
            client.getOutInterceptors().add(new CacheOutputInterceptor());
            client.getOutInterceptors().add(new IDWSInterceptor(sealContext, identityTokenService));
        }

        // The interceptors were added to this proxy's own client, so the returned proxy uses them
        // on every call.
        return pdfPortType;
    }
}
