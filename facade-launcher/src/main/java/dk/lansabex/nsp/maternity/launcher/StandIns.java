/*
 * Starts each back end on the port and path of the URL the settings give for it. The STS, SORES
 * and Jira back ends each start their own server. The client-state, maternity and PDF SOAP
 * services instead register handlers on HttpServers shared per port, and those servers start only
 * after every registration is done. Every server's stop action goes into stops, and close runs
 * them in the order they were added.
 */
package dk.lansabex.nsp.maternity.launcher;

import com.sun.net.httpserver.HttpServer;

import dk.lansabex.nsp.maternity.cfg.AppConfiguration;
import dk.lansabex.stubs.clientstate.ClientStateServer;
import dk.lansabex.stubs.gms.GmsServer;
import dk.lansabex.stubs.jira.JiraServer;
import dk.lansabex.stubs.pdf.PdfServer;
import dk.lansabex.stubs.sores.SoresServer;
import dk.lansabex.stubs.sts.StsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in back ends (stubs/), each started at the URL the settings give its real
 * counterpart: the STS, SORES, Jira, and the SOAP services, which share one server per port.
 */
public final class StandIns implements AutoCloseable {

  /**
   * Keyed by port; insertion order keeps the servers in creation order.
   */
  private final Map<Integer, HttpServer> soapServers = new LinkedHashMap<>();
  private final List<Runnable> stops = new ArrayList<>();

  private StandIns() {
  }

  public static StandIns start(AppConfiguration configuration) throws IOException {
    StandIns standIns = new StandIns();
    URI sts = URI.create(configuration.getSOSISTSUrl());
    // Only the port and path of the configured URL are used, not its host.
    standIns.stops.add(new StsServer().start(sts.getPort(), sts.getPath())::stop);
    URI sores = URI.create(configuration.getSoresUrl());
    standIns.stops.add(SoresServer.fromDataFile(null).start(sores.getPort(), sores.getPath())::stop);
    // Jira is given only the port; the URL's path plays no part.
    standIns.stops.add(JiraServer.fromDataFile(null).start(URI.create(configuration.getJiraUrl()).getPort())::stop);
    URI clientState = URI.create(configuration.getClientStateServiceUrl());
    new ClientStateServer().register(standIns.soapServer(clientState.getPort()), clientState.getPath());
    URI gms = URI.create(configuration.getMaternityServiceUrl());
    GmsServer.fromDataFiles(null, null).register(standIns.soapServer(gms.getPort()), gms.getPath());
    URI pdf = URI.create(configuration.getPdfServiceUrl());
    new PdfServer().register(standIns.soapServer(pdf.getPort()), pdf.getPath());
    // Started after all registrations, so every context exists before requests arrive; when the
    // three SOAP URLs share one port, one server serves all three.
    standIns.soapServers.values().forEach(HttpServer::start);
    return standIns;
  }

  /** The SOAP stand-ins' server on that port of localhost. */
  private HttpServer soapServer(int port) throws IOException {
    HttpServer server = soapServers.get(port);
    if (server == null) {
      // Loopback only; a backlog of 0 lets the system pick its default.
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      soapServers.put(port, server);
      // An effectively final copy for the lambda; stop(0) closes without waiting for exchanges to
      // finish.
      HttpServer created = server;
      stops.add(() -> created.stop(0));
    }
    return server;
  }

  @Override
  public void close() {
    // Runs in order of registration: STS, SORES, Jira, then the SOAP servers in creation order.
    stops.forEach(Runnable::run);
  }
}
