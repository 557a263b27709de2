/*
 * Creates JAX-WS proxies for PdfPortType. A static initializer parses a fixed default WSDL URL
 * once and keeps either that URL or the wrapped parse failure. Constructors without a URL go
 * through __getWsdlLocation, which rethrows the stored failure; the other constructors use the
 * caller's URL. getPdfConfigurationPort then asks the base Service for a proxy bound to one named
 * port.
 */
package dk.jalrovel.pdf._2021._04;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "PdfService", targetNamespace = "http://jalrovel.dk/pdf/2021/04/", wsdlLocation = "file:/data/jenkins/workspace/Graviditet/GM_libraries_pushsnapshot/localcode/apis/maternity-pdf/maternity-pdf-integrations/src/main/resources/wsdl/pdfmessage_2021_04.wsdl")
public class PdfService
    extends Service {

    private final static URL PDFSERVICE_WSDL_LOCATION;
    private final static WebServiceException PDFSERVICE_EXCEPTION;
    /**
     * This service name is used only by constructors that take no QName; the others pass the
     * caller's name straight to Service.
     */
    private final static QName PDFSERVICE_QNAME = new QName("http://jalrovel.dk/pdf/2021/04/", "PdfService");

    static {
        // Both locals start as null so that each final static field is assigned exactly once,
        // whether or not parsing succeeds.
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("file:/data/jenkins/workspace/Graviditet/GM_libraries_pushsnapshot/localcode/apis/maternity-pdf/maternity-pdf-integrations/src/main/resources/wsdl/pdfmessage_2021_04.wsdl");
        } catch (MalformedURLException ex) {
            // The failure is stored rather than thrown so the class still loads, and it only
            // surfaces when a constructor that needs the default URL runs.
            e = new WebServiceException(ex);
        }
        PDFSERVICE_WSDL_LOCATION = url;
        PDFSERVICE_EXCEPTION = e;
    }

    public PdfService() {
        super(__getWsdlLocation(), PDFSERVICE_QNAME);
    }

    public PdfService(WebServiceFeature... features) {
        super(__getWsdlLocation(), PDFSERVICE_QNAME, features);
    }

    /**
     * Constructors that take a URL skip the stored default and its stored failure;
     * PdfComponentClientFactory uses this form with a classpath resource.
     */
    public PdfService(URL wsdlLocation) {
        super(wsdlLocation, PDFSERVICE_QNAME);
    }

    public PdfService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, PDFSERVICE_QNAME, features);
    }

    public PdfService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public PdfService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     *
     * @return
     *     returns PdfPortType
     */
    @WebEndpoint(name = "PdfConfigurationPort")
    public PdfPortType getPdfConfigurationPort() {
        // The port QName must name a port in the loaded WSDL. Each call asks Service for a proxy,
        // and any features in the overload below are applied to it.
        return super.getPort(new QName("http://jalrovel.dk/pdf/2021/04/", "PdfConfigurationPort"), PdfPortType.class);
    }

    /**
     *
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns PdfPortType
     */
    @WebEndpoint(name = "PdfConfigurationPort")
    public PdfPortType getPdfConfigurationPort(WebServiceFeature... features) {
        return super.getPort(new QName("http://jalrovel.dk/pdf/2021/04/", "PdfConfigurationPort"), PdfPortType.class, features);
    }

    private static URL __getWsdlLocation() {
        if (PDFSERVICE_EXCEPTION!= null) {
            // The same exception instance is rethrown on every call, so every default-URL
            // constructor fails the same way.
            throw PDFSERVICE_EXCEPTION;
        }
        return PDFSERVICE_WSDL_LOCATION;
    }

}
