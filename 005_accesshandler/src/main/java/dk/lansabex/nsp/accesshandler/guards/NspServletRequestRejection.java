/*
 * Why a request is refused: the SOAP fault code and fault string that NspServletHandler writes
 * into the 400 fault in place of calling the servlet. Stored on the exchange as the
 * REQUEST_REJECTION attachment.
 */
package dk.lansabex.nsp.accesshandler.guards;

public class NspServletRequestRejection {

    private final String soapFaultCode;
    private final String soapFaultString;

    public NspServletRequestRejection(String soapFaultCode, String soapFaultString) {
        this.soapFaultCode = soapFaultCode;
        this.soapFaultString = soapFaultString;
    }

    public String getSoapFaultCode() {
        return soapFaultCode;
    }

    public String getSoapFaultString() {
        return soapFaultString;
    }
}
