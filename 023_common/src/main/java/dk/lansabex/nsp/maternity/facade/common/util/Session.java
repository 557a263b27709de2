/*
 * Stores a non-null UserContext in the HTTP session under a fixed attribute name. A null context
 * is ignored, leaving any previously stored context in place.
 */
package dk.lansabex.nsp.maternity.facade.common.util;

import dk.lansabex.nsp.maternity.facade.common.model.UserContext;
import dk.lansabex.nsp.maternity.facade.common.seal.IDCardService;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class Session {

  /**
   * The logger is registered under IDCardService, so these debug lines appear in that class's log
   * category.
   */
  private final static Logger LOGGER = Logger.getLogger(IDCardService.class);

  public static void saveUserContext(HttpSession session, UserContext userContext) {
    if (userContext != null) {
      LOGGER.debug(String.format("Saving usercontext: %s to session ", userContext));
      session.setAttribute("SESSION_USER_CONTEXT", userContext);
    }
  }
}
