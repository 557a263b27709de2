/*
 * Declares the SOAP port that clients call for maternity data: four operations exchange the
 * generic Get, Put, Create and Delete messages of the ws_tra package, and one exchanges this
 * package's own pregnancy-course request and response. MaternityService.getMaternityPort returns a
 * proxy for this interface, and ClientConfiguration exposes that proxy as a Spring bean. The
 * operation names, SOAP actions and element names in the annotations must match the WSDL that the
 * service loads.
 */
package dk.jalrovel.maternity._2020._11;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

import org.w3._2011._03.ws_tra.Create;
import org.w3._2011._03.ws_tra.CreateResponse;
import org.w3._2011._03.ws_tra.Delete;
import org.w3._2011._03.ws_tra.DeleteResponse;
import org.w3._2011._03.ws_tra.Get;
import org.w3._2011._03.ws_tra.GetResponse;
import org.w3._2011._03.ws_tra.Put;
import org.w3._2011._03.ws_tra.PutResponse;

/**
 * BARE parameter style makes each operation's single argument the whole SOAP body element, with no
 * wrapper around it. XmlSeeAlso lists both ObjectFactory classes so that the JAXB context can bind
 * types from both packages.
 */
@WebService(targetNamespace = "http://jalrovel.dk/maternity/2020/11/", name = "MaternityPortType")
@XmlSeeAlso({org.w3._2011._03.ws_tra.ObjectFactory.class, ObjectFactory.class})
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface MaternityPortType {

    // Read operation: the request travels as a ws_tra Get element, and the result comes back as a
    // GetResponse element in the same namespace.
    @WebMethod(operationName = "GetMaternity_2020_11", action = "http://jalrovel.dk/maternity/2020/11#GetMaternity")
    @WebResult(name = "GetResponse", targetNamespace = "http://www.w3.org/2011/03/ws-tra", partName = "GetMaternityResponse")
    public GetResponse getMaternity202011(
            @WebParam(partName = "GetMaternityRequest", name = "Get", targetNamespace = "http://www.w3.org/2011/03/ws-tra")
            Get parameters
    );

    // The Put, Create and Delete operations follow the same pattern, each pairing a ws_tra request
    // element with its matching response element.
    @WebMethod(operationName = "PutMaternity_2020_11", action = "http://jalrovel.dk/maternity/2020/11#PutMaternity")
    @WebResult(name = "PutResponse", targetNamespace = "http://www.w3.org/2011/03/ws-tra", partName = "PutMaternityResponse")
    public PutResponse putMaternity202011(
            @WebParam(partName = "PutMaternityRequest", name = "Put", targetNamespace = "http://www.w3.org/2011/03/ws-tra")
            Put parameters
    );

    @WebMethod(operationName = "CreateMaternity_2020_11", action = "http://jalrovel.dk/maternity/2020/11#CreateMaternity")
    @WebResult(name = "CreateResponse", targetNamespace = "http://www.w3.org/2011/03/ws-tra", partName = "CreateMaternityResponse")
    public CreateResponse createMaternity202011(
            @WebParam(partName = "CreateMaternityRequest", name = "Create", targetNamespace = "http://www.w3.org/2011/03/ws-tra")
            Create parameters
    );

    @WebMethod(operationName = "DeleteMaternity_2020_11", action = "http://jalrovel.dk/maternity/2020/11#DeleteMaternity")
    @WebResult(name = "DeleteResponse", targetNamespace = "http://www.w3.org/2011/03/ws-tra", partName = "DeleteMaternityResponse")
    public DeleteResponse deleteMaternity202011(
            @WebParam(partName = "DeleteMaternityRequest", name = "Delete", targetNamespace = "http://www.w3.org/2011/03/ws-tra")
            Delete parameters
    );

    // Unlike the four operations above, this one has its request and response elements in this
    // service's own namespace rather than in ws_tra.
    @WebMethod(operationName = "CreatePregnancyCourse_2020_11", action = "http://jalrovel.dk/maternity/2020/11#CreatePregnancyCourse")
    @WebResult(name = "CreatePregnancyCourseResponse", targetNamespace = "http://jalrovel.dk/maternity/2020/11/", partName = "CreatePregnancyCourseResponse")
    public CreatePregnancyCourseResponse createPregnancyCourse202011(
            @WebParam(partName = "CreatePregnancyCourseRequest", name = "CreatePregnancyCourseRequest", targetNamespace = "http://jalrovel.dk/maternity/2020/11/")
            CreatePregnancyCourseRequest createPregnancyCourseRequest
    );
}
