package dk.lansabex.nsp.maternity.launcher;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import dk.lansabex.nsp.maternity.cfg.AppConfiguration;
import dk.lansabex.nsp.maternity.cfg.Log4JConfigurator;

/**
 * Starts the maternity facade server: the stand-in back ends at the URLs of the settings
 * (maternity.properties, or the file named by -Dmaternity.configuration), then the deployments of
 * Deployments on http://localhost:&lt;launcher.port, default 8080&gt;.
 */
public final class FacadeLauncher {

  /** A test citizen, for the printed bearer token. */
  static final String CITIZEN = "0707071234";

  private FacadeLauncher() {
  }

  public static void main(String[] args) throws Exception {
    // the host's logging, set up before anything is deployed
    new Log4JConfigurator().configure();
    StandIns.start(new AppConfiguration());
    FacadeServer server = FacadeServer.start(Integer.getInteger("launcher.port", 8080), Deployments.ALL);
    for (FacadeDeployment deployment : Deployments.ALL) {
      System.out.println("Facade deployment at http://localhost:" + server.getPort() + deployment.getContextPath());
    }
    // The STS stand-in reads the JWT's subject without checking its signature.
    System.out.println("Bearer token of citizen " + CITIZEN + " for the app facade: "
        + JWT.create().withSubject(CITIZEN).sign(Algorithm.HMAC256("facade-launcher")));
  }
}
