/*
 * JAX-WS client factory for the maternity folder service. A static block resolves the default WSDL
 * URL once, when the class loads. A parse failure is stored rather than thrown, and
 * __getWsdlLocation rethrows it from the constructors that take no URL. Constructors that take a
 * URL bypass that default entirely. getMaternityFolderPort then builds a MaternityFolderPortType
 * proxy for the fixed port QName.
 */
package dk.jalrovel.maternityfolder._2020._11;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "MaternityFolderService", targetNamespace = "http://jalrovel.dk/maternityfolder/2020/11/", wsdlLocation ="file:/data/jenkins/workspace/Graviditet/GM_libraries_pushsnapshot/localcode/apis/maternity-data/maternity-data-client/src/main/resources/wsdl/maternityfolder_service_2020_11.wsdl")
public class MaternityFolderService  extends Service {

    /**
     * After class loading only one of these two fields is meaningful: the URL if parsing
     * succeeded, otherwise the wrapped exception.
     */
    private final static URL MATERNITYFOLDERSERVICE_WSDL_LOCATION;
    private final static WebServiceException MATERNITYFOLDERSERVICE_EXCEPTION;
    private final static QName MATERNITYFOLDERSERVICE_QNAME = new QName("http://jalrovel.dk/maternityfolder/2020/11/", "MaternityFolderService");


    static {
        // Catching here keeps a malformed URL from failing class initialisation, which would leave
        // the class unusable even for callers that supply their own URL.
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("file:/data/jenkins/workspace/Graviditet/GM_libraries_pushsnapshot/localcode/apis/maternity-data/maternity-data-client/src/main/resources/wsdl/maternityfolder_service_2020_11.wsdl");
        } catch (MalformedURLException ex) {
            e = new  WebServiceException(ex);
        }
        MATERNITYFOLDERSERVICE_WSDL_LOCATION = url;
        MATERNITYFOLDERSERVICE_EXCEPTION = e;
    }


    /**
     * Uses the built-in WSDL location, so it throws the stored WebServiceException if that URL
     * could not be parsed.
     */
    public MaternityFolderService() {
        super(__getWsdlLocation(), MATERNITYFOLDERSERVICE_QNAME);
    }


    public MaternityFolderService(WebServiceFeature... features) {
        super(__getWsdlLocation(), MATERNITYFOLDERSERVICE_QNAME, features);
    }


    public MaternityFolderService(URL wsdlLocation) {
        super(wsdlLocation, MATERNITYFOLDERSERVICE_QNAME);
    }


    public MaternityFolderService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, MATERNITYFOLDERSERVICE_QNAME, features);
    }


    /**
     * Lets callers choose both the WSDL and the service QName; the port lookup below still uses
     * the fixed namespace and port name.
     */
    public MaternityFolderService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }


    public MaternityFolderService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }


    @WebEndpoint(name = "MaternityFolderPort")
    public  MaternityFolderPortType getMaternityFolderPort() {
        return super.getPort(new QName("http://jalrovel.dk/maternityfolder/2020/11/", "MaternityFolderPort"), MaternityFolderPortType.class);
    }


    @WebEndpoint(name = "MaternityFolderPort")
    public MaternityFolderPortType getMaternityFolderPort(WebServiceFeature... features) {
        return super.getPort(new QName("http://jalrovel.dk/maternityfolder/2020/11/", "MaternityFolderPort"), MaternityFolderPortType.class, features);
    }

    private static URL __getWsdlLocation() {
        if (MATERNITYFOLDERSERVICE_EXCEPTION!= null) {
            throw MATERNITYFOLDERSERVICE_EXCEPTION;
        }
        return MATERNITYFOLDERSERVICE_WSDL_LOCATION;
    }




}
