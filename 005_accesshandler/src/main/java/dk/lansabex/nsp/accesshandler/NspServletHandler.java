/*
 * Wraps each Undertow servlet request in an NSP processing pipeline. It swaps the servlet request
 * and response for wrappers and attaches a fresh access-log entry, audit entry and security
 * context to the exchange. It then runs, in a fixed order: header parsing, body buffering,
 * content-type detection, request content handling, the request security protocol, verification,
 * the downstream handler, the response security protocol and response content handling. The
 * content type stored on the exchange selects the SOAP or REST handlers at each stage, and a
 * rejection attachment from any stage replaces the downstream call with a SOAP fault. Timings
 * gathered along the way feed the audit and access log entries, and the outer finally always
 * clears the static providers and restores the original request and response.
 */
package dk.lansabex.nsp.accesshandler;

import dk.lansabex.nsp.accesshandler.audit.NspAuditLogEntry;
import dk.lansabex.nsp.accesshandler.audit.NspAuditLogger;
import dk.lansabex.nsp.accesshandler.audit.NspAuditProvider;
import dk.lansabex.nsp.accesshandler.config.NspServletHandlerLogPatternMatcher;
import dk.lansabex.nsp.accesshandler.config.NspServletHandlerPatternMatcher;
import dk.lansabex.nsp.accesshandler.guards.NspServletRequestRejection;
import dk.lansabex.nsp.accesshandler.guards.X509CertificateGuard;
import dk.lansabex.nsp.accesshandler.http.HTTPHeaderParser;
import dk.lansabex.nsp.accesshandler.io.IOUtils;
import dk.lansabex.nsp.accesshandler.io.NspServletInputStream;
import dk.lansabex.nsp.accesshandler.io.NspServletOutputStream;
import dk.lansabex.nsp.accesshandler.io.NspWriter;
import dk.lansabex.nsp.accesshandler.log.NspAccessLogEntry;
import dk.lansabex.nsp.accesshandler.log.NspAccessLogger;
import dk.lansabex.nsp.accesshandler.security.NspRestSecurityProtocolHandler;
import dk.lansabex.nsp.accesshandler.security.NspSecurityContext;
import dk.lansabex.nsp.accesshandler.security.NspSecurityProvider;
import dk.lansabex.nsp.accesshandler.security.NspSoapSecurityProtocolHandler;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.servlet.handlers.ServletRequestContext;
import io.undertow.util.Headers;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * An Undertow HttpHandler that must run on a worker thread; handleRequest treats a call on the IO
 * thread as a configuration error and throws IllegalStateException.
 */
public class NspServletHandler implements HttpHandler {

  private static final Logger LOG = Logger.getLogger(NspServletHandler.class.getName());

  /**
   * URIs matched here bypass every NSP step, with no wrappers, attachments or logging, and go
   * straight to next.
   */
  private static final NspServletHandlerPatternMatcher SKIP_ALL = new NspServletHandlerPatternMatcher();
  /**
   * URIs matched here are fully processed, but their entries are never passed to the audit or
   * access logger.
   */
  private static final NspServletHandlerLogPatternMatcher SKIP_LOG = new NspServletHandlerLogPatternMatcher();

  /**
   * Downstream handler. It is called directly for skipped URIs and otherwise only when
   * verifyRequestContent returns true.
   */
  private final HttpHandler next;
  private final NspAccessLogger accessLogger;
  private final NspAuditLogger auditLogger;

  public NspServletHandler(HttpHandler next, NspAccessLogger accessLogger, NspAuditLogger auditLogger) {
    this.next = next;
    this.accessLogger = accessLogger;
    this.auditLogger = auditLogger;
  }

  @Override
  public void handleRequest(HttpServerExchange exchange) throws Exception {
    // Captured before any work, so the logged time is when the request arrived, not when it
    // finished.
    var requestDateTime = ZonedDateTime.now();

    // The total handler duration later gives both the logged duration and, minus the servlet time,
    // the handler overhead.
    Timing.Handler.start();
    if (exchange.isInIoThread()) {
      throw new IllegalStateException(NspServletExtension.class + " not configured correctly - The NSP Servlet handler is on the IO thread.");
    }

    // The check happens before any wrapping, so a skipped request sees the plain Undertow request
    // and response.
    if (SKIP_ALL.matches(exchange.getRequestURI())) {
      next.handleRequest(exchange);
      return;
    }

    // Precondition: the exchange carries a ServletRequestContext, so this handler must sit inside
    // the servlet deployment's handler chain.
    ServletRequestContext servletRequestContext = exchange.getAttachment(ServletRequestContext.ATTACHMENT_KEY);

    HttpServletRequest undertowServletRequest = (HttpServletRequest) servletRequestContext.getServletRequest();
    HttpServletResponse undertowServletResponse = (HttpServletResponse) servletRequestContext.getServletResponse();

    NspServletRequest nspServletRequest = new NspServletRequest(undertowServletRequest);
    NspServletResponse nspServletResponse = new NspServletResponse(undertowServletResponse);

    // Swapping the wrappers into the context means the downstream servlet and every later stage
    // use the NSP request and response, so the body can be re-read and the response captured.
    servletRequestContext.setServletRequest(nspServletRequest);
    servletRequestContext.setServletResponse(nspServletResponse);

    try {
      // One entry per request. Its UUID is also attached on its own so error logs and the SOAP
      // fault detail can quote it.
      var accessLogEntry = new NspAccessLogEntry();
      exchange.putAttachment(HttpServerExchangeAttachments.LOG_ENTRY, accessLogEntry);
      exchange.putAttachment(HttpServerExchangeAttachments.REQUEST_UUID, accessLogEntry.getRequestUUID());

      var auditLogEntry = new NspAuditLogEntry();
      exchange.putAttachment(HttpServerExchangeAttachments.AUDIT_ENTRY, auditLogEntry);

      var securityContext = new NspSecurityContext();
      exchange.putAttachment(HttpServerExchangeAttachments.SECURITY_ENTRY, securityContext);

      // The static providers let code without the exchange reach these objects. They are cleared
      // in the outer finally, so they are only valid during this call.
      NspAuditProvider.setAuditLogEntry(auditLogEntry);
      NspSecurityProvider.setSecurityContext(securityContext);
      // The request also exposes the context as a servlet attribute; see
      // NspServletRequest.getAttribute.
      nspServletRequest.setSecurityContext(securityContext);

      // Header parsing failures are logged and swallowed, so they never stop the request.
      handleHttpRequestHeaders(exchange);

      // Any exception escaping the steps below becomes a 500 SOAP fault instead of reaching
      // Undertow. Most stages catch their own failures, so this mainly covers buffering,
      // detection, verification and next.
      try {
        // The whole body is buffered up front so its size can be logged and so the content
        // handlers, security handlers and servlet can each read it. Try-with-resources closes the
        // stream only after the response stages have run.
        try (var nspServletInputStream = bufferInputContent(exchange, nspServletRequest)) {
          accessLogEntry.setReqSize(nspServletInputStream.size());
          accessLogEntry.setBufferStats(nspServletInputStream.getBufferStats());

          // The detected type is stored on the exchange because every later stage switches on it
          // instead of detecting it again.
          var contentTypeDetector = new NspContentTypeDetector(exchange);
          var contentType = contentTypeDetector.detectRequestContentType(nspServletRequest);
          exchange.putAttachment(HttpServerExchangeAttachments.CONTENT_TYPE, contentType);

          Timing.RequestContent.start();
          handleRequestContent(exchange, nspServletRequest);
          Timing.RequestContent.stop();

          Timing.SecurityProtocolRequest.start();
          handleRequestSecurityProtocol(exchange, nspServletRequest);
          Timing.SecurityProtocolRequest.stop();

          // Fails when an earlier stage attached a rejection or the X.509 guard rejects an XML
          // request. In that case next is never called and a 400 fault is written instead.
          if (verifyRequestContent(exchange)) {
            Timing.Servlet.start();
            next.handleRequest(exchange);
            Timing.Servlet.stop();
          } else {
            reportVerificationError(exchange, nspServletResponse);
          }

          // The response stages run on both branches, so a verification fault also passes through
          // response security and content handling.
          Timing.SecurityProtocolResponse.start();
          handleResponseSecurityProtocol(exchange, nspServletResponse);
          Timing.SecurityProtocolResponse.stop();

          Timing.ResponseContent.start();
          handleResponseContent(exchange, nspServletResponse);
          Timing.ResponseContent.stop();
        }
      } catch (Exception e) {
        // The rejection is recorded on the exchange in the same way a verification failure is,
        // before the 500 fault is written.
        exchange.putAttachment(HttpServerExchangeAttachments.REQUEST_REJECTION, new NspServletRequestRejection("Server.Error", "An error occurred when handling the request" + e.getMessage()));
        final var requestId = HttpServerExchangeAttachments.requestUUID(exchange);
        LOG.log(Level.SEVERE, "An unhandled exception was caught. RequestID: " + requestId, e);
        // When the exception happens before them, the response security and content stages never
        // run for this fault.
        reportError(exchange, nspServletResponse, 500, "Server.Error", "An error occurred when handling the request" + e.getMessage());
      } finally {
        // Runs on success and on failure, so the wrapper's buffered output is flushed before
        // response headers are handled and the entries are logged.
        nspServletResponse.flushBuffers();
      }

      // Like request header handling, failures here are only logged.
      handleHttpResponseHeaders(exchange);

      Timing.Handler.stop();

      // Access log
      accessLogEntry.setTime(requestDateTime);
      accessLogEntry.setDuration(Timing.Handler.duration());
      // Handler overhead is the total time minus the time spent in next. For example, 120 ms in
      // total with 100 ms in the servlet gives 20 ms.
      accessLogEntry.setHandlerDuration(Timing.Handler.duration().minus(Timing.Servlet.duration()));
      accessLogEntry.addTiming(Timing.SecurityProtocolRequest.name(), Timing.SecurityProtocolRequest.duration());
      accessLogEntry.addTiming(Timing.SecurityProtocolResponse.name(), Timing.SecurityProtocolResponse.duration());
      accessLogEntry.addTiming(Timing.RequestContent.name(), Timing.RequestContent.duration());
      accessLogEntry.addTiming(Timing.ResponseContent.name(), Timing.ResponseContent.duration());
      // Each logger receives both entries, so either can use fields from the other.
      if (!SKIP_LOG.matches(exchange.getRequestURI())) {
        auditLogger.addEntry(auditLogEntry, accessLogEntry);
        accessLogger.addEntry(accessLogEntry, auditLogEntry);
      }

    } finally {
      // Runs even when an exception propagates, so this request's entry and context do not stay
      // reachable through the providers or the wrapper after the call.
      NspAuditProvider.setAuditLogEntry(null);
      NspSecurityProvider.setSecurityContext(null);
      nspServletRequest.setSecurityContext(null);

      // Reset
      servletRequestContext.setServletRequest(undertowServletRequest);
      // Puts the context back as it was before this handler, for whatever handles the exchange
      // after it returns.
      servletRequestContext.setServletResponse(undertowServletResponse);
    }
  }

  /**
   * Returns the request's own cached stream after making it read the whole body. Failures are
   * logged with the request id and rethrown, so the outer catch answers with a 500.
   */
  private NspServletInputStream bufferInputContent(HttpServerExchange exchange, NspServletRequest nspServletRequest) throws IOException {
    try {
      var nspServletInputStream = nspServletRequest.getNspServletInputStream();
      nspServletInputStream.buffer();
      return nspServletInputStream;
    } catch (Exception e) {
      final var requestId = HttpServerExchangeAttachments.requestUUID(exchange);
      LOG.log(Level.SEVERE, "An error occurred buffering the request. RequestID: + " + requestId, e);
      throw e;
    }
  }

  /**
   * Never throws: a parsing failure is logged with the request id and processing carries on.
   */
  protected void handleHttpRequestHeaders(final HttpServerExchange exchange) {
    try {
      HTTPHeaderParser.handleRequestHeaders(exchange);
    } catch (Exception e) {
      final var requestId = HttpServerExchangeAttachments.requestUUID(exchange);
      LOG.log(Level.SEVERE, "An error occurred handling the request headers. RequestID: " + requestId, e);
    }
  }

  /**
   * Dispatches on the stored content type to the SOAP (XML) or REST (JSON) request content
   * handler; other types do nothing. Failures never propagate. The buffered body is re-read
   * through makeInputStream and logged in full, and if even that fails, both exceptions are logged
   * without the body.
   */
  protected void handleRequestContent(final HttpServerExchange exchange, final NspServletRequest nspServletRequest) {
    try {
      final NspContentTypeDetector.ContentType contentType = HttpServerExchangeAttachments.contentType(exchange);
      switch (contentType) {
        case XML -> {
          final NspSoapRequestContentHandler nspSoapRequestContentHandler = new NspSoapRequestContentHandler(exchange);
          nspSoapRequestContentHandler.handleRequest(nspServletRequest);
        }
        case JSON -> {
          final NspRestRequestContentHandler nspRestRequestContentHandler = new NspRestRequestContentHandler(exchange);
          nspRestRequestContentHandler.handleRequest(nspServletRequest);
        }

      }
    } catch (Exception e) {
      // Try to log the current request content
      try (final InputStream contentStream = nspServletRequest.getNspServletInputStream().makeInputStream()) {
        final String requestContent = IOUtils.toString(contentStream);
        final var requestId = HttpServerExchangeAttachments.requestUUID(exchange);
        LOG.log(Level.SEVERE, "An error occurred handling the request content. RequestID: " + requestId + "\n" + requestContent, e);
      } catch (Exception ee) {
        final var requestId = HttpServerExchangeAttachments.requestUUID(exchange);
        LOG.log(Level.SEVERE, "An error occurred handling the request content. RequestID: " + requestId, e);
        LOG.log(Level.SEVERE, "An error occurred logging the request content. RequestID: " + requestId, ee);
      }
    }
  }

  /**
   * Same dispatch as handleRequestContent, but for the security protocol. A failure here leaves a
   * rejection on the exchange, which makes verifyRequestContent refuse the request.
   */
  protected void handleRequestSecurityProtocol(final HttpServerExchange exchange, final NspServletRequest nspServletRequest) {
    try {
      final NspContentTypeDetector.ContentType contentType = HttpServerExchangeAttachments.contentType(exchange);
      switch (contentType) {
        case XML -> {
          final NspSoapSecurityProtocolHandler nspSoapSecurityProtocolHandler = new NspSoapSecurityProtocolHandler(exchange);
          nspSoapSecurityProtocolHandler.handleRequest(nspServletRequest);
        }
        case JSON -> {
          final NspRestSecurityProtocolHandler nspRestSecurityProtocolHandler = new NspRestSecurityProtocolHandler(exchange);
          nspRestSecurityProtocolHandler.handleRequest(nspServletRequest);
        }
      }
    } catch (Exception e) {
      // A rejection attached earlier is kept, so its more specific fault code and string reach the
      // client.
      if (exchange.getAttachment(HttpServerExchangeAttachments.REQUEST_REJECTION) == null) {
        exchange.putAttachment(HttpServerExchangeAttachments.REQUEST_REJECTION, new NspServletRequestRejection("Server.Error", "An error occurred when handling the security protocol in the request"));
      }
      // Try to log the current request content
      String authorizations = Optional.ofNullable(nspServletRequest.getHeaders("Authorization")).map(Collections::list).map(Collection::stream).orElseGet(Stream::empty).map(NspServletHandler::maskAuthorization).collect(Collectors.joining(" | "));
      // Every Authorization header is masked and joined with " | ". For example, "Bearer abc" and
      // "Basic xyz" give "Bearer *** | Basic ***". With no headers the result is empty and no
      // Authorization line is added to the log.
      if (!authorizations.isEmpty()) {
        authorizations = "\nAuthorization: " + authorizations;
      }
      try (final InputStream contentStream = nspServletRequest.getNspServletInputStream().makeInputStream()) {
        final String requestContent = IOUtils.toString(contentStream);
        final var requestId = HttpServerExchangeAttachments.requestUUID(exchange);
        LOG.log(Level.SEVERE, "An error occurred handling the security protocol in the reqquest. RequestID: " + requestId + authorizations + "\n" + requestContent, e);
      } catch (Exception ee) {
        final var requestId = HttpServerExchangeAttachments.requestUUID(exchange);
        LOG.log(Level.SEVERE, "An error occurred handling the security protocol in the reqquest. RequestID: " + requestId + authorizations, e);
        LOG.log(Level.SEVERE, "An error occurred logging the security protocol in the reqquest. RequestID: " + requestId, ee);
      }
    }
  }

  // Keeps only the authorization scheme, the credentials are masked
  private static String maskAuthorization(String authorization) {
    if (authorization == null) {
      return null;
    }
    // "Bearer abc.def" becomes "Bearer ***". A value with no space, such as "token", becomes
    // "***", and a value starting with a space gives " ***".
    int separator = authorization.indexOf(' ');
    return separator < 0 ? "***" : authorization.substring(0, separator) + " ***";
  }

  /**
   * Mirrors handleRequestSecurityProtocol for the response, but failures only log and never attach
   * a rejection. The logged body comes from whichever of the output stream and the writer the
   * wrapper created, checking the stream first.
   */
  protected void handleResponseSecurityProtocol(final HttpServerExchange exchange, final NspServletResponse nspServletResponse) {
    try {
      final NspContentTypeDetector.ContentType contentType = HttpServerExchangeAttachments.contentType(exchange);
      switch (contentType) {
        case XML -> {
          final NspSoapSecurityProtocolHandler nspSoapSecurityProtocolHandler = new NspSoapSecurityProtocolHandler(exchange);
          nspSoapSecurityProtocolHandler.handleResponse(nspServletResponse);
        }
        case JSON -> {
          final NspRestSecurityProtocolHandler nspRestSecurityProtocolHandler = new NspRestSecurityProtocolHandler(exchange);
          nspRestSecurityProtocolHandler.handleResponse(nspServletResponse);
        }
      }
    } catch (Exception e) {
      // Try to log the current response content
      final NspServletOutputStream nspServletOutputStream = nspServletResponse.getNspServletOutputStream();
      final NspWriter nspWriter = nspServletResponse.getNspWriter();
      if (nspServletOutputStream != null) {
        try (final InputStream contentStream = nspServletOutputStream.makeInputStream()) {
          final String responseContent = IOUtils.toString(contentStream);
          final var requestId = HttpServerExchangeAttachments.requestUUID(exchange);
          LOG.log(Level.SEVERE, "An error occurred handling the security protocol in the response. RequestID: " + requestId + "\n" + responseContent, e);
        } catch (Exception ee) {
          final var requestId = HttpServerExchangeAttachments.requestUUID(exchange);
          LOG.log(Level.SEVERE, "An error occurred handling the security protocol in the response. RequestID: " + requestId, e);
          LOG.log(Level.SEVERE, "An error occurred logging the security protocol in the response. RequestID: " + requestId, ee);
        }
      } else if (nspWriter != null) {
        try (final InputStream contentStream = nspWriter.makeInputStream()) {
          final String responseContent = IOUtils.toString(contentStream);
          final var requestId = HttpServerExchangeAttachments.requestUUID(exchange);
          LOG.log(Level.SEVERE, "An error occurred handling the security protocol in the response. RequestID: " + requestId + "\n" + responseContent, e);
        } catch (Exception ee) {
          final var requestId = HttpServerExchangeAttachments.requestUUID(exchange);
          LOG.log(Level.SEVERE, "An error occurred handling the security protocol in the response. RequestID: " + requestId, e);
          LOG.log(Level.SEVERE, "An error occurred logging the security protocol in the response. RequestID: " + requestId, ee);
        }
      }
    }
  }

  /**
   * Runs the response content handler for every content type. Failures are logged together with
   * the body the wrapper captured, choosing the stream or the writer as in
   * handleResponseSecurityProtocol, and never propagate.
   */
  protected void handleResponseContent(final HttpServerExchange exchange, final NspServletResponse nspServletResponse) throws IOException {
    try {
      final NspResponseContentHandler responseContentHandler = new NspResponseContentHandler(exchange);
      responseContentHandler.handleResponse(nspServletResponse);
    } catch (Exception e) {
      // Try to log the current response content
      final NspServletOutputStream nspServletOutputStream = nspServletResponse.getNspServletOutputStream();
      final NspWriter nspWriter = nspServletResponse.getNspWriter();
      if (nspServletOutputStream != null) {
        try (final InputStream contentStream = nspServletOutputStream.makeInputStream()) {
          final String responseContent = IOUtils.toString(contentStream);
          final var requestId = HttpServerExchangeAttachments.requestUUID(exchange);
          LOG.log(Level.SEVERE, "An error occurred handling the response content. RequestID: " + requestId + "\n" + responseContent, e);
        } catch (Exception ee) {
          final var requestId = HttpServerExchangeAttachments.requestUUID(exchange);
          LOG.log(Level.SEVERE, "An error occurred handling the response content. RequestID: " + requestId, e);
          LOG.log(Level.SEVERE, "An error occurred logging the response content. RequestID: " + requestId, ee);
        }
      } else if (nspWriter != null) {
        try (final InputStream contentStream = nspWriter.makeInputStream()) {
          final String responseContent = IOUtils.toString(contentStream);
          final var requestId = HttpServerExchangeAttachments.requestUUID(exchange);
          LOG.log(Level.SEVERE, "An error occurred handling the response content. RequestID: " + requestId + "\n" + responseContent, e);
        } catch (Exception ee) {
          final var requestId = HttpServerExchangeAttachments.requestUUID(exchange);
          LOG.log(Level.SEVERE, "An error occurred handling the response content. RequestID: " + requestId, e);
          LOG.log(Level.SEVERE, "An error occurred logging the response content. RequestID: " + requestId, ee);
        }
      }
    }
  }

  /**
   * Never throws: a failure is logged with the request id and the response goes out as it is.
   */
  protected void handleHttpResponseHeaders(final HttpServerExchange exchange) {
    try {
      HTTPHeaderParser.handleResponseHeaders(exchange);
    } catch (Exception e) {
      final var requestId = HttpServerExchangeAttachments.requestUUID(exchange);
      LOG.log(Level.SEVERE, "An error occurred handling the response headers. RequestID: " + requestId, e);
    }
  }

  /**
   * A rejection from any earlier stage fails verification at once. Otherwise only XML requests are
   * checked, by the X.509 guard's chain check, and every other type passes. Exceptions are logged
   * and rethrown, so they reach the outer catch as a 500.
   */
  protected boolean verifyRequestContent(HttpServerExchange exchange) {

    // A rejection might occur earlier in the servlet handling flow
    if (exchange.getAttachment(HttpServerExchangeAttachments.REQUEST_REJECTION) != null) {
      return false;
    }

    try {
      final NspContentTypeDetector.ContentType contentType = HttpServerExchangeAttachments.contentType(exchange);
      switch (contentType) {
        case XML -> {
          final var x509CertificateGuard = new X509CertificateGuard(exchange);
          return !x509CertificateGuard.chainReject();
        }
      }
    } catch (Exception e) {
      final var requestId = HttpServerExchangeAttachments.requestUUID(exchange);
      LOG.log(Level.SEVERE, "An error occurred verifying the request. RequestID: " + requestId, e);
      throw e;
    }

    return true;
  }

  /**
   * Turns the attached rejection's fault code and fault string into a 400 SOAP fault.
   */
  protected void reportVerificationError(HttpServerExchange exchange, NspServletResponse nspServletResponse) throws IOException {
    final NspServletRequestRejection rejection = exchange.getAttachment(HttpServerExchangeAttachments.REQUEST_REJECTION);
    reportError(exchange, nspServletResponse, 400, rejection.getSoapFaultCode(), rejection.getSoapFaultString());
  }

  /**
   * Always answers with a SOAP 1.1 fault as text/xml, whatever the request's content type. The
   * fault code and string are escaped, and the request UUID goes into the detail element.
   */
  protected void reportError(HttpServerExchange exchange, NspServletResponse nspServletResponse, int responseCode, String soapFaultCode, String soapFaultString) throws IOException {
    exchange.setResponseCode(responseCode);
    exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "text/xml; charset=utf-8");
    final String msg = """
<?xml version="1.0" encoding="UTF-8" ?>
<soapenv:Envelope xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/" id="Envelope">
  <soapenv:Body>
    <soapenv:Fault>
      <faultcode>%s</faultcode>
      <faultstring>%s</faultstring>
      <faultactor>dk.lansabex.nsp.accesshandler</faultactor>
      <detail>%s</detail>
    </soapenv:Fault>
  </soapenv:Body>
</soapenv:Envelope>
""";
    // The fault is written through the wrapper's writer, so it is buffered like servlet output and
    // flushed by handleRequest's finally.
    nspServletResponse.getWriter().print(String.format(msg, escapeXml(soapFaultCode), escapeXml(soapFaultString), HttpServerExchangeAttachments.requestUUID(exchange)));
  }

  // Escapes text placed inside the SOAP fault elements
  private static String escapeXml(String value) {
    if (value == null) {
      return null;
    }
    // The ampersand is replaced first so the ampersands in the other entities are not escaped
    // twice. For example, a<b&c becomes a&lt;b&amp;c.
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
  }


}
