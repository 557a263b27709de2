/*
 * JAX-WS service endpoint interface for the maternity folder, with three SOAP operations (get, put
 * and create). Each takes the matching ws-tra request element and returns its response element.
 * The bare parameter style means each message body is that single element itself, with no wrapper.
 * XmlSeeAlso registers both object factories, so the JAXB context can bind the ws-tra messages and
 * the types from this package that they carry. Clients obtain an implementation from
 * MaternityFolderService.getMaternityFolderPort.
 */
package dk.jalrovel.maternityfolder._2020._11;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

import org.w3._2011._03.ws_tra.Create;
import org.w3._2011._03.ws_tra.CreateResponse;
import org.w3._2011._03.ws_tra.Get;
import org.w3._2011._03.ws_tra.GetResponse;
import org.w3._2011._03.ws_tra.Put;
import org.w3._2011._03.ws_tra.PutResponse;

@WebService(name = "MaternityFolderPortType", targetNamespace = "http://jalrovel.dk/maternityfolder/2020/11/")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({
        org.w3._2011._03.ws_tra.ObjectFactory.class,
        ObjectFactory.class
})
public interface MaternityFolderPortType {


    // The action URI is sent as the SOAPAction, and the operation name carries the 2020_11 suffix,
    // so client and server must agree on both.
    @WebMethod(operationName = "GetMaternityFolder_2020_11", action = "http://jalrovel.dk/maternityfolder/2020/11#GetMaternityFolder")
    @WebResult(name = "GetResponse", targetNamespace = "http://www.w3.org/2011/03/ws-tra", partName = "GetMaternityFolderResponse")
    public GetResponse getMaternityFolder202011(
            @WebParam(name = "Get", targetNamespace = "http://www.w3.org/2011/03/ws-tra", partName = "GetMaternityFolderRequest")
                    Get getMaternityFolder202011Request);

    @WebMethod(operationName = "PutMaternityFolder_2020_11", action = "http://jalrovel.dk/maternityfolder/2020/11#PutMaternityFolder")
    @WebResult(name = "PutResponse", targetNamespace = "http://www.w3.org/2011/03/ws-tra", partName = "PutMaternityFolderResponse")
    public PutResponse putMaternityFolder202011(
            @WebParam(name = "Put", targetNamespace = "http://www.w3.org/2011/03/ws-tra", partName = "PutMaternityFolderRequest")
                    Put putMaternityFolder202011Request);

    @WebMethod(operationName = "CreateMaternityFolder_2020_11", action = "http://jalrovel.dk/maternityfolder/2020/11#CreateMaternityFolder")
    @WebResult(name = "CreateResponse", targetNamespace = "http://www.w3.org/2011/03/ws-tra", partName = "CreateMaternityFolderResponse")
    public CreateResponse createMaternityFolder202011(
            @WebParam(name = "Create", targetNamespace = "http://www.w3.org/2011/03/ws-tra", partName = "CreateMaternityFolderRequest")
                    Create createMaternityFolder202011Request);

}
