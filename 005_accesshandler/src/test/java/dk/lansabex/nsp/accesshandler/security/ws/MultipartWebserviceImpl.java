/*
 * Implements the MTOM-enabled echo endpoint: each call returns a new Payload that carries the
 * request's data unchanged, together with a fresh timestamp.
 */
package dk.lansabex.nsp.accesshandler.security.ws;

import jakarta.jws.WebService;
import jakarta.xml.ws.BindingType;
import jakarta.xml.ws.soap.MTOM;

@MTOM
@BindingType("http://schemas.xmlsoap.org/wsdl/soap/http?mtom=true")
@WebService(endpointInterface = "dk.lansabex.nsp.accesshandler.security.ws.MultipartWebservice")
public class MultipartWebserviceImpl implements MultipartWebservice {
    /**
     * Tests sending/getting large data
     */
    @Override
    public Payload test(Payload payload) {
        Payload response = new Payload();
        response.setData(payload.getData());
        // nanoTime is a monotonic clock reading, not wall-clock time, so it only means something
        // when compared with other nanoTime values from the same JVM.
        response.setTimestamp(System.nanoTime());
        return response;
    }
}
