/*
 * Extends the JAX-WS Service to hand out ClientStatePortType proxies. A static block parses the
 * built-in WSDL location once. If that fails, it stores the failure instead of throwing, so
 * loading the class always succeeds. Only the constructors without a URL argument go through
 * __getWsdlLocation, so a bad built-in location surfaces only when one of them is called.
 * Constructors that take a URL, and optionally a service name, bypass it completely.
 */
package dk.jalrovel.clientstate._2020._12;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "ClientStateService", targetNamespace = "http://jalrovel.dk/clientstate/2020/12/", wsdlLocation = "file:/data/jenkins/workspace/Graviditet/GM_libraries_pushsnapshot/localcode/apis/maternity-configuration/maternity-configuration-client/src/main/resources/wsdl/configuration_service_2020_12.wsdl")
public class ClientStateService
    extends Service
{

    /**
     * After the static block, exactly one of this field and the exception below is non-null.
     */
    private final static URL CLIENTSTATESERVICE_WSDL_LOCATION;
    private final static WebServiceException CLIENTSTATESERVICE_EXCEPTION;
    /**
     * This is the default service name; the two constructors that take a QName replace it.
     */
    private final static QName CLIENTSTATESERVICE_QNAME = new QName("http://jalrovel.dk/clientstate/2020/12/", "ClientStateService");

    static {
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("file:/data/jenkins/workspace/Graviditet/GM_libraries_pushsnapshot/localcode/apis/maternity-configuration/maternity-configuration-client/src/main/resources/wsdl/configuration_service_2020_12.wsdl");
        } catch (MalformedURLException ex) {
            // Wrapping the checked exception in an unchecked one lets it be rethrown later from
            // inside a super(...) argument.
            e = new WebServiceException(ex);
        }
        CLIENTSTATESERVICE_WSDL_LOCATION = url;
        CLIENTSTATESERVICE_EXCEPTION = e;
    }

    public ClientStateService() {
        // The location is resolved while the super call's argument is evaluated, so a stored
        // failure escapes from this constructor as a WebServiceException.
        super(__getWsdlLocation(), CLIENTSTATESERVICE_QNAME);
    }

    public ClientStateService(WebServiceFeature... features) {
        super(__getWsdlLocation(), CLIENTSTATESERVICE_QNAME, features);
    }

    /**
     * The caller's WSDL is used as given, and neither the built-in location nor its stored
     * exception is consulted.
     */
    public ClientStateService(URL wsdlLocation) {
        super(wsdlLocation, CLIENTSTATESERVICE_QNAME);
    }

    public ClientStateService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, CLIENTSTATESERVICE_QNAME, features);
    }

    public ClientStateService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public ClientStateService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns ClientStatePortType
     */
    @WebEndpoint(name = "ClientStateConfigurationPort")
    public ClientStatePortType getClientStateConfigurationPort() {
        // The port name must exist in the WSDL service; otherwise getPort throws a
        // WebServiceException.
        return super.getPort(new QName("http://jalrovel.dk/clientstate/2020/12/", "ClientStateConfigurationPort"), ClientStatePortType.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns ClientStatePortType
     */
    @WebEndpoint(name = "ClientStateConfigurationPort")
    public ClientStatePortType getClientStateConfigurationPort(WebServiceFeature... features) {
        // The features apply to the returned proxy only, and any features left out keep their
        // defaults.
        return super.getPort(new QName("http://jalrovel.dk/clientstate/2020/12/", "ClientStateConfigurationPort"), ClientStatePortType.class, features);
    }

    private static URL __getWsdlLocation() {
        if (CLIENTSTATESERVICE_EXCEPTION!= null) {
            throw CLIENTSTATESERVICE_EXCEPTION;
        }
        return CLIENTSTATESERVICE_WSDL_LOCATION;
    }

}
