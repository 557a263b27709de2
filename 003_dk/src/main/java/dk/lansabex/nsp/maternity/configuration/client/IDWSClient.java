package dk.lansabex.nsp.maternity.configuration.client;

import dk.lansabex.nsp.maternity.cfg.SlaLogger;
import dk.lansabex.nsp.maternity.facade.common.exception.ProblemDetailsException;
import dk.lansabex.nsp.maternity.facade.common.jaxrs.RequestContext;
import dk.lansabex.nsp.maternity.facade.common.model.ProblemDetails;
import dk.lansabex.nsp.maternity.facade.common.seal.CacheOutputInterceptor;
import dk.lansabex.nsp.maternity.facade.common.seal.IDWSInterceptor;
import dk.lansabex.nsp.maternity.facade.common.seal.IdentityTokenService;
import dk.lansabex.nsp.maternity.facade.common.seal.SealContext;
import dk.lansabex.nsp.maternity.facade.common.util.Logging;
import dk.jalrovel.clientstate._2020._12.ClientStatePortType;
import dk.jalrovel.clientstate._2020._12.ClientStateResponse;
import dk.jalrovel.clientstate._2020._12.PostConfiguration;

import javax.xml.ws.soap.SOAPFaultException;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.log4j.Logger;

/**
 * Wraps the client-state SOAP port and decorates its CXF client with outbound interceptors, so
 * every call made through this instance carries them.
 */
public class IDWSClient {
  
  private final ClientStatePortType clientStatePortType;
  private final Logger LOGGER = Logger.getLogger(IDWSClient.class);
  private final SlaLogger slaLogger = new SlaLogger("ClientStateIDWSClient");

  public IDWSClient(ClientStatePortType clientStatePortType,
      SealContext sealContext, IdentityTokenService identityTokenService) {
    this.clientStatePortType = clientStatePortType;
    Client client = ClientProxy.getClient(clientStatePortType);
    // Interceptors are added to the shared port's CXF client, so each new IDWSClient built on the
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
