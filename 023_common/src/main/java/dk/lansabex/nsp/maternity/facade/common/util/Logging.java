/*
 * Logs an error tagged with the request's log id and returns only that id text. The message and
 * stack trace stay in the log.
 */
package dk.lansabex.nsp.maternity.facade.common.util;

import dk.lansabex.nsp.maternity.facade.common.jaxrs.RequestContext;

import org.apache.log4j.Logger;

public class Logging {

  public static String logExceptionAndCreateDebugMessage(
      Logger logger, Exception exception, String message) {

    String debugMessage = "ERROR_ID = " + RequestContext.getLogId();
    logger.error(String.format("%s. %s", debugMessage, message), exception);
    return debugMessage;
  }
}
