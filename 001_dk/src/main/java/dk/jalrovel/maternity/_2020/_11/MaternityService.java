/*
 * Builds JAX-WS client proxies for MaternityPortType. A static initializer parses a fixed WSDL
 * location once. The constructors without a URL use that location, while those taking a URL ignore
 * it. getMaternityPort then turns the service into a typed proxy for the named port.
 */
package dk.jalrovel.maternity._2020._11;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "MaternityService",
        wsdlLocation = "file:/data/jenkins/workspace/Graviditet/GMAPILIBRARY/GMAPILIBRARY_build/apis/maternity-data/maternity-data-client/src/main/resources/wsdl/maternity_service_2020_11.wsdl",
        targetNamespace = "http://jalrovel.dk/maternity/2020/11/")
public class MaternityService extends Service {

    private final static URL MATERNITYSERVICE_WSDL_LOCATION;

    /**
     * Holds the parse failure, if any, so that loading the class never fails; the error surfaces
     * only when a constructor needs the default location.
     */
    private final static WebServiceException MATERNITYSERVICE_EXCEPTION;
    private final static QName MATERNITYSERVICE_QNAME = new QName("http://jalrovel.dk/maternity/2020/11/", "MaternityService");

    static {
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("file:/data/jenkins/workspace/Graviditet/GMAPILIBRARY/GMAPILIBRARY_build/apis/maternity-data/maternity-data-client/src/main/resources/wsdl/maternity_service_2020_11.wsdl");
        } catch (MalformedURLException ex) {
            // On a malformed URL the location stays null, and the wrapped exception is kept in its
            // place.
            e = new WebServiceException(ex);
        }
        MATERNITYSERVICE_WSDL_LOCATION = url;
        MATERNITYSERVICE_EXCEPTION = e;
    }

    /**
     * Fails with the stored WebServiceException when the default location could not be parsed.
     */
    public MaternityService() {
        super(__getWsdlLocation(), MATERNITYSERVICE_QNAME);
    }

    public MaternityService(WebServiceFeature... features) {
        super(__getWsdlLocation(), MATERNITYSERVICE_QNAME, features);
    }

    /**
     * Constructors with a URL skip the stored location entirely, so a caller can supply a
     * classpath WSDL, as ClientConfiguration does.
     */
    public MaternityService(URL wsdlLocation) {
        super(wsdlLocation, MATERNITYSERVICE_QNAME);
    }

    public MaternityService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, MATERNITYSERVICE_QNAME, features);
    }

    /**
     * Also replaces the fixed service QName with the caller's own.
     */
    public MaternityService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public MaternityService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * @return returns MaternityPortType
     */
    @WebEndpoint(name = "MaternityPort")
    public MaternityPortType getMaternityPort() {
        // The port QName must name a port in the loaded WSDL. The proxy's endpoint address comes
        // from the WSDL unless it is overridden through BindingProvider.
        return super.getPort(new QName("http://jalrovel.dk/maternity/2020/11/", "MaternityPort"), MaternityPortType.class);
    }

    /**
     * @param features A list of {@link WebServiceFeature} to configure on the proxy. Supported features not in the <code>features</code> parameter will have their default values.
     * @return returns MaternityPortType
     */
    @WebEndpoint(name = "MaternityPort")
    public MaternityPortType getMaternityPort(WebServiceFeature... features) {
        return super.getPort(new QName("http://jalrovel.dk/maternity/2020/11/", "MaternityPort"), MaternityPortType.class, features);
    }

    private static URL __getWsdlLocation() {
        // Rethrows the same exception instance on every call when the static initializer failed.
        if (MATERNITYSERVICE_EXCEPTION != null) {
            throw MATERNITYSERVICE_EXCEPTION;
        }
        return MATERNITYSERVICE_WSDL_LOCATION;
    }

}
