/*
 * Declares the JAX-WS contract for the client-state configuration service, whose proxy is obtained
 * from ClientStateService.getClientStateConfigurationPort. With the BARE parameter style, each
 * method's single argument is the entire SOAP body element, so the wrapper classes carry all
 * request fields. GetConfiguration sends an id, PutConfiguration sends an id and a data string,
 * and PostConfiguration sends only data. All three return a ClientStateResponse holding one data
 * string. The two list queries send a topic, plus a client identifier in the second case, and
 * return a ClientStateListResponse that is also a single data string rather than a collection.
 * Each action value is sent as the SOAPAction, and the operation names carry the same version
 * suffix as the package.
 */
package dk.jalrovel.clientstate._2020._12;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * The name and namespace must match the portType in the WSDL for the proxy to bind, and the
 * namespace equals the package's XmlSchema namespace, so request and response elements share one
 * qualified namespace.
 */
@WebService(name = "ClientStatePortType", targetNamespace = "http://jalrovel.dk/clientstate/2020/12/")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({
    // Adding ObjectFactory pulls all seven message classes it can create into the JAXB context
    // used for marshalling these operations.
    ObjectFactory.class
})
public interface ClientStatePortType {


    /**
     * 
     * @param getConfiguration
     * @return
     *     returns dk.jalrovel.clientstate._2020._12.ClientStateResponse
     */
    @WebMethod(operationName = "getConfiguration_2020_12", action = "http://jalrovel.dk/configuration/2020/12#GetConfiguration")
    @WebResult(name = "clientStateResponse", targetNamespace = "http://jalrovel.dk/clientstate/2020/12/", partName = "getPutPostConfigurationResponse")
    public ClientStateResponse getConfiguration202012(
        @WebParam(name = "getConfiguration", targetNamespace = "http://jalrovel.dk/clientstate/2020/12/", partName = "getConfiguration")
        GetConfiguration getConfiguration);

    /**
     * 
     * @param putConfiguration
     * @return
     *     returns dk.jalrovel.clientstate._2020._12.ClientStateResponse
     */
    @WebMethod(operationName = "putConfiguration_2020_12", action = "http://jalrovel.dk/configuration/2020/12#PutConfiguration")
    @WebResult(name = "clientStateResponse", targetNamespace = "http://jalrovel.dk/clientstate/2020/12/", partName = "getPutPostConfigurationResponse")
    public ClientStateResponse putConfiguration202012(
        @WebParam(name = "putConfiguration", targetNamespace = "http://jalrovel.dk/clientstate/2020/12/", partName = "putConfiguration")
        PutConfiguration putConfiguration);

    /**
     * 
     * @param postConfiguration
     * @return
     *     returns dk.jalrovel.clientstate._2020._12.ClientStateResponse
     */
    @WebMethod(operationName = "postConfiguration_2020_12", action = "http://jalrovel.dk/configuration/2020/12#PostConfiguration")
    @WebResult(name = "clientStateResponse", targetNamespace = "http://jalrovel.dk/clientstate/2020/12/", partName = "getPutPostConfigurationResponse")
    public ClientStateResponse postConfiguration202012(
        @WebParam(name = "postConfiguration", targetNamespace = "http://jalrovel.dk/clientstate/2020/12/", partName = "postConfiguration")
        PostConfiguration postConfiguration);

    /**
     * 
     * @param getAllConfigurationsByPersonAndTopic
     * @return
     *     returns dk.jalrovel.clientstate._2020._12.ClientStateListResponse
     */
    @WebMethod(operationName = "getAllConfigurationsByPersonAndTopic_2020_12", action = "http://jalrovel.dk/configuration/2020/12#getAllConfigurationsByPersonAndTopic")
    @WebResult(name = "clientStateListResponse", targetNamespace = "http://jalrovel.dk/clientstate/2020/12/", partName = "clientStateResponse")
    public ClientStateListResponse getAllConfigurationsByPersonAndTopic202012(
        @WebParam(name = "getAllConfigurationsByPersonAndTopic", targetNamespace = "http://jalrovel.dk/clientstate/2020/12/", partName = "getAllConfigurationsByIdentifier")
        GetAllConfigurationsByPersonAndTopic getAllConfigurationsByPersonAndTopic);

    /**
     * 
     * @param getAllConfigurationsByPersonTopicAndClient
     * @return
     *     returns dk.jalrovel.clientstate._2020._12.ClientStateListResponse
     */
    @WebMethod(operationName = "getAllConfigurationsByPersonTopicAndClient_2020_12", action = "http://jalrovel.dk/configuration/2020/12#getAllConfigurationsByPersonTopicAndClient")
    @WebResult(name = "clientStateListResponse", targetNamespace = "http://jalrovel.dk/clientstate/2020/12/", partName = "clientStateResponse")
    public ClientStateListResponse getAllConfigurationsByPersonTopicAndClient202012(
        @WebParam(name = "getAllConfigurationsByPersonTopicAndClient", targetNamespace = "http://jalrovel.dk/clientstate/2020/12/", partName = "getAllConfigurationsByIdentifier")
        GetAllConfigurationsByPersonTopicAndClient getAllConfigurationsByPersonTopicAndClient);

}
