/*
 * Declares the SOAP contract for three operations: each takes one request wrapper holding a single
 * data string and returns a response wrapper that has no content. A proxy implementing it comes
 * from PdfService's port getter, and calls on that proxy are marshalled through JAXB using the
 * classes that ObjectFactory registers.
 */
package dk.jalrovel.pdf._2021._04;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * The target namespace matches the namespace set in package-info, so the request and response
 * elements resolve to the same qualified names as the wrapper classes.
 */
@WebService(name = "PdfPortType", targetNamespace = "http://jalrovel.dk/pdf/2021/04/")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({
    // Pulling in ObjectFactory puts all six wrapper classes into the JAXB context, including the
    // empty response types that no method signature alone would register. With the bare parameter
    // style each single parameter is the whole message body, so every parameter and result name
    // equals the matching class's root element name.
    dk.jalrovel.pdf._2021._04.ObjectFactory.class
})
public interface PdfPortType {


    /**
     *
     * @param sendJobTailoredPDF
     * @return
     *     returns dk.jalrovel.pdf._2021._04.SendJobTailoredPDFResponse
     */
    @WebMethod(operationName = "sendJobTailoredPDF_2021_04", action = "http://jalrovel.dk/pdf/2021/04/#SendJobTailoredPDF")
    @WebResult(name = "sendJobTailoredPDFResponse", targetNamespace = "http://jalrovel.dk/pdf/2021/04/", partName = "sendJobTailoredPDFResponse")
    public SendJobTailoredPDFResponse sendJobTailoredPDF202104(
        @WebParam(name = "sendJobTailoredPDF", targetNamespace = "http://jalrovel.dk/pdf/2021/04/", partName = "sendJobTailoredPDF")
        SendJobTailoredPDF sendJobTailoredPDF);

    /**
     *
     * @param getPDFForHealthWorker
     * @return
     *     returns dk.jalrovel.pdf._2021._04.GetPDFForHealthWorkerResponse
     */
    @WebMethod(operationName = "getPDFForHealthWorker_2021_04", action = "http://jalrovel.dk/pdf/2021/04/#GetPDFForHealthWorker")
    @WebResult(name = "getPDFForHealthWorkerResponse", targetNamespace = "http://jalrovel.dk/pdf/2021/04/", partName = "getPDFForHealthWorkerResponse")
    public GetPDFForHealthWorkerResponse getPDFForHealthWorker202104(
        @WebParam(name = "getPDFForHealthWorker", targetNamespace = "http://jalrovel.dk/pdf/2021/04/", partName = "getPDFForHealthWorker")
        GetPDFForHealthWorker getPDFForHealthWorker);

    /**
     *
     * @param sendPDFForCitizen
     * @return
     *     returns dk.jalrovel.pdf._2021._04.SendPDFForCitizenResponse
     */
    @WebMethod(operationName = "sendPDFForCitizen_2021_04", action = "http://jalrovel.dk/pdf/2021/04/#SendPDFForCitizen")
    @WebResult(name = "sendPDFForCitizenResponse", targetNamespace = "http://jalrovel.dk/pdf/2021/04/", partName = "sendPDFForCitizenResponse")
    public SendPDFForCitizenResponse sendPDFForCitizen202104(
        @WebParam(name = "sendPDFForCitizen", targetNamespace = "http://jalrovel.dk/pdf/2021/04/", partName = "sendPDFForCitizen")
        SendPDFForCitizen sendPDFForCitizen);

}
