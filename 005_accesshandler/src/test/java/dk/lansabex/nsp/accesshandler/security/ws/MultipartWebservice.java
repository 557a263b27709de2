package dk.lansabex.nsp.accesshandler.security.ws;

import jakarta.jws.WebMethod;
import jakarta.jws.WebService;
import jakarta.jws.soap.SOAPBinding;

/**
 * Service for testing support af large messages/binaries through MTOM
 */
@WebService
@SOAPBinding(style = SOAPBinding.Style.RPC)
public interface MultipartWebservice {
    /**
     * Tests sending/getting large data
     */
    @WebMethod
    Payload test(Payload payload);
}
