package dk.lansabex.nsp.maternity.configuration.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import dk.lansabex.nsp.maternity.cfg.SlaLogger;
import dk.lansabex.nsp.maternity.facade.common.cxf.CacheOutputInterceptor;
import dk.lansabex.nsp.maternity.facade.common.cxf.IDWSInterceptor;
import dk.lansabex.nsp.maternity.facade.common.exception.ProblemDetailsException;
import dk.lansabex.nsp.maternity.facade.common.jaxrs.RequestContext;
import dk.lansabex.nsp.maternity.facade.common.model.ProblemDetails;
import dk.lansabex.nsp.maternity.facade.common.seal.IdentityTokenService;
import dk.lansabex.nsp.maternity.facade.common.seal.SealContext;
import dk.lansabex.nsp.maternity.facade.common.util.Logging;
import dk.jalrovel.clientstate._2020._12.ClientStateListResponse;
import dk.jalrovel.clientstate._2020._12.ClientStatePortType;
import dk.jalrovel.clientstate._2020._12.ClientStateResponse;
import dk.jalrovel.clientstate._2020._12.GetAllConfigurationsByPersonAndTopic;
import dk.jalrovel.clientstate._2020._12.GetAllConfigurationsByPersonTopicAndClient;
import dk.jalrovel.clientstate._2020._12.PostConfiguration;
import dk.jalrovel.clientstate._2020._12.PutConfiguration;

import javax.xml.ws.soap.SOAPFaultException;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.log4j.Logger;

/**
 * Wraps the client-state SOAP port and decorates its CXF client with outbound interceptors, so
 * every call made through this instance carries them. Each call is one operation of the port; the
 * person is the citizen the IDWS identity token names.
 */
public class ClientStateIDWSClient {

  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  private final ClientStatePortType clientStatePortType;
  private final Logger LOGGER = Logger.getLogger(ClientStateIDWSClient.class);
  private final SlaLogger slaLogger = new SlaLogger("ClientStateIDWSClient");

  public ClientStateIDWSClient(ClientStatePortType clientStatePortType,
      SealContext sealContext, IdentityTokenService identityTokenService) {
    this.clientStatePortType = clientStatePortType;
    Client client = ClientProxy.getClient(clientStatePortType);
    // Interceptors are added to the shared port's CXF client, so each new client built on the
    // same port appends another pair.
    client.getOutInterceptors().add(new CacheOutputInterceptor());
    client.getOutInterceptors().add(new IDWSInterceptor(sealContext, identityTokenService));
  }

  /**
   * Sends a new configuration and returns the service's reply; SOAP faults come back as
   * ProblemDetailsException.
   */
  public ClientStateResponse postConfiguration(PostConfiguration postConfiguration) {
    LOGGER.debug("posting configuration");
    // Both clocks are read before the call so the SLA log gets elapsed time from the monotonic
    // clock and a wall-clock start.
    final long nanos = System.nanoTime();
    final long millis = System.currentTimeMillis();
    try {
      ClientStateResponse clientStateResponse = clientStatePortType
          .postConfiguration202012(postConfiguration);
      // The SLA entry is written only on success; a fault skips it and goes straight to the
      // handler.
      slaLogger.addSlaLog(RequestContext.getServletRequest(), nanos, millis,null);
      return clientStateResponse;
    } catch (SOAPFaultException e) {
      throw handleSoapFault(e, "Could Not post Configuration");
    }
  }
  
  /** The person's configurations of one topic. */
  public ClientStateListResponse GetAllConfigurationsByPersonAndTopic(GetAllConfigurationsByPersonAndTopic request) {
    LOGGER.debug("getting configurations by topic");
    final long nanos = System.nanoTime();
    final long millis = System.currentTimeMillis();
    try {
      ClientStateListResponse response = clientStatePortType.getAllConfigurationsByPersonAndTopic202012(request);
      slaLogger.addSlaLog(RequestContext.getServletRequest(), nanos, millis, null);
      return response;
    } catch (SOAPFaultException e) {
      throw handleSoapFault(e, "Could Not get Configurations");
    }
  }

  /** The person's configurations of one topic with one client reference. */
  public ClientStateListResponse getByTopicPersonTopicAndClientReference(GetAllConfigurationsByPersonTopicAndClient request) {
    LOGGER.debug("getting configurations by topic and client reference");
    final long nanos = System.nanoTime();
    final long millis = System.currentTimeMillis();
    try {
      ClientStateListResponse response = clientStatePortType.getAllConfigurationsByPersonTopicAndClient202012(request);
      slaLogger.addSlaLog(RequestContext.getServletRequest(), nanos, millis, null);
      return response;
    } catch (SOAPFaultException e) {
      throw handleSoapFault(e, "Could Not get Configurations");
    }
  }

  /** Replaces the data of a stored configuration. */
  public ClientStateResponse putConfiguration(PutConfiguration putConfiguration) {
    LOGGER.debug("putting configuration");
    final long nanos = System.nanoTime();
    final long millis = System.currentTimeMillis();
    try {
      ClientStateResponse clientStateResponse = clientStatePortType.putConfiguration202012(putConfiguration);
      slaLogger.addSlaLog(RequestContext.getServletRequest(), nanos, millis, null);
      return clientStateResponse;
    } catch (SOAPFaultException e) {
      throw handleSoapFault(e, "Could Not put Configuration");
    }
  }

  /**
   * Clears all the person's saved state. The port has no delete operation, so this lists the
   * person's configurations of every topic (a list request without a topic) and puts each back
   * with its data set to JSON null, which readers take as nothing saved.
   */
  public void deleteAllConfigurations() {
    ClientStateListResponse all = GetAllConfigurationsByPersonAndTopic(new GetAllConfigurationsByPersonAndTopic());
    try {
      for (JsonNode configuration : OBJECT_MAPPER.readTree(all.getData())) {
        ((ObjectNode) configuration).put("data", "null");
        PutConfiguration put = new PutConfiguration();
        put.setId(configuration.path("id").asLong());
        put.setData(OBJECT_MAPPER.writeValueAsString(configuration));
        putConfiguration(put);
      }
    } catch (JsonProcessingException e) {
      String debugMessage = Logging.logExceptionAndCreateDebugMessage(LOGGER, e, "Could not read the configurations to delete");
      throw new ProblemDetailsException(new ProblemDetails().status(500).title("Json Parsing Error").detail("Could not read the configurations to delete").debugging(debugMessage), e);
    }
  }

  /**
   * A ProblemDetailsException already wrapped in the fault is rethrown as is, so its own status
   * reaches the caller; any other fault is logged and turned into a status 500 problem.
   */
  private ProblemDetailsException handleSoapFault(SOAPFaultException e, String logMessage) {
    if (e.getCause() instanceof ProblemDetailsException) {
      throw (ProblemDetailsException) e.getCause();
    }
    String debugMessage = Logging.logExceptionAndCreateDebugMessage(LOGGER, e, logMessage);
    return new ProblemDetailsException(
        new ProblemDetails()
          .status(500)
          .debugging(debugMessage)
          .title("Bad Gateway")
          .detail("Client state responded with a 500")
      , e);
  }

}
