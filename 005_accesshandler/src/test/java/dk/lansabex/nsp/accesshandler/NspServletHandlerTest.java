package dk.lansabex.nsp.accesshandler;

import dk.lansabex.nsp.accesshandler.audit.NspAuditLogEntry;
import dk.lansabex.nsp.accesshandler.audit.NspAuditLogger;
import dk.lansabex.nsp.accesshandler.io.buffer.BufferPool;
import dk.lansabex.nsp.accesshandler.log.NspAccessLogEntry;
import dk.lansabex.nsp.accesshandler.log.NspAccessLogger;
import dk.lansabex.nsp.accesshandler.security.NspUnitTestFederation;
import dk.lansabex.nsp.accesshandler.utils.KeystoreUtils;
import dk.lansabex.nsp.accesshandler.utils.ServletInputStreamWrapper;
import dk.lansabex.nsp.accesshandler.utils.TestHelper;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.ServerConnection;
import io.undertow.servlet.api.Deployment;
import io.undertow.servlet.handlers.ServletRequestContext;
import io.undertow.servlet.spec.HttpServletRequestImpl;
import io.undertow.servlet.spec.HttpServletResponseImpl;
import io.undertow.util.Headers;
import io.undertow.util.Methods;

import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

public class NspServletHandlerTest implements HttpHandler, NspAccessLogger, NspAuditLogger {
	/**
	 * Last access log entry passed to addEntry; it stays null if the handler never logs, which the
	 * tests guard against before reading its code.
	 */
	private NspAccessLogEntry logEntry;
	private LogRecord logRecord;
	private String soapFault;
	private HttpServerExchange exchange;
	private HttpServletRequestImpl undertowServletRequest;
	private NspServletHandler nspServletHandler;
	
	@BeforeEach
	public void setupNspServletHandler() throws Exception {
		NspUnitTestFederation.setTestFederationOverride();
		
		ServerConnection connection = Mockito.mock(ServerConnection.class);
		Deployment deployment = Mockito.mock(Deployment.class);

		Mockito.when(connection.getIoThread()).thenReturn(null);
		exchange = new HttpServerExchange(connection);
		
		undertowServletRequest = new HttpServletRequestImpl(exchange, null);
		HttpServletResponseImpl undertowServletResponse = new HttpServletResponseImpl(exchange, null);
		ServletRequestContext servletRequestContext = new ServletRequestContext(deployment, undertowServletRequest, undertowServletResponse, null);
		exchange.putAttachment(ServletRequestContext.ATTACHMENT_KEY, servletRequestContext);
		
		// The second argument marks the URI as a full one with scheme and host; together with POST
		// and the Host header this makes the exchange look like a SOAP call to the access handler.
		exchange.setRequestURI("http://test.nsp.example/accesshandler", true);
		exchange.setRequestMethod(Methods.POST);
		exchange.getRequestHeaders().add(Headers.HOST, "test.nsp.example:8080");
		
		nspServletHandler = new NspServletHandler(this, this, this); // Test acts as the next handler and as access and audit logger
	}
	
	@BeforeAll
	public static void ensureNSPTestIdentityProviderKeystoreExists() throws Exception {
		KeystoreUtils.ensureNSPTestIdentityProviderKeystoreExists();
	}
	
	@BeforeAll
	public static void setupInitialContextFactory() {
		TestHelper.setupInitialContextFactory();
	}

	@AfterAll
	public static void restoreInitialContextFactory() {
		TestHelper.restoreInitialContextFactory();
	}

	@Test
	public void dgws() throws Exception {
		// The pool must start with no active buffers, so a nonzero count at the end can only come
		// from this request.
		Assertions.assertEquals(0, BufferPool.instance().getNumActive());
		setRequestFile("AdhocQueryRequestWithHeaders.xml");
		nspServletHandler.handleRequest(exchange);

		Assertions.assertNull(soapFault);
		Assertions.assertNotNull(logEntry);

		Assertions.assertEquals(200, logEntry.getCode());
		Assertions.assertEquals(0, BufferPool.instance().getNumActive());
	}

	@Test
	public void idws() throws Exception {
		Assertions.assertEquals(0, BufferPool.instance().getNumActive());
		setRequestFile("IDWS-req.xml");
		nspServletHandler.handleRequest(exchange);
		
		Assertions.assertNull(soapFault);
		Assertions.assertNotNull(logEntry);

		Assertions.assertEquals(200, logEntry.getCode());
		Assertions.assertEquals(0, BufferPool.instance().getNumActive());
	}
	
	/**
	 * Swaps the private servletInputStream field by reflection; it must run before handleRequest
	 * and depends on that Undertow field name.
	 */
	private void setRequestFile(String name) throws NoSuchFieldException, IllegalAccessException, IOException {
		// set the request body through the private field
		Field servletInputStreamField = undertowServletRequest.getClass().getDeclaredField("servletInputStream");
		servletInputStreamField.setAccessible(true);
		servletInputStreamField.set(undertowServletRequest, stream(name));
	}
	
	@Override // HttpHandler
	public void handleRequest(HttpServerExchange exchange) throws Exception {
		ServletRequestContext servletRequestContext = exchange.getAttachment(ServletRequestContext.ATTACHMENT_KEY);
		HttpServletRequest request = (HttpServletRequest) servletRequestContext.getServletRequest();
		HttpServletResponse response = (HttpServletResponse) servletRequestContext.getServletResponse();

		// consume the buffer for the sanity check of balanced resource use
		byte[] buffer = new byte[1024];
		ServletInputStream servletInputStream = request.getInputStream();
		
		// With a 1024-byte buffer, read returns at least one byte or -1, so length > 0 stops
		// exactly at end of stream.
		for (int length = servletInputStream.read(buffer); length > 0; length = servletInputStream.read(buffer)) {
		}		
			
		response.setStatus(200);
	}
	
	@Override // NspAccessLogger
	public void addEntry(NspAccessLogEntry logEntry, NspAuditLogEntry auditLogEntry) {
		this.logEntry = logEntry;
	}
	
	@Override // NspAccessLogger
	public void flush() {
	}

	@Override // NspAuditLogger
	public void addEntry(NspAuditLogEntry auditLogEntry, NspAccessLogEntry logEntry) {
	}	
	
	/**
	 * Loads the resource through ParseTest's class loader, the same test classpath, and fails the
	 * test at once if it is missing rather than wrapping a null stream.
	 */
	protected ServletInputStream stream(String name) throws IOException {
		InputStream input = ParseTest.class.getClassLoader().getResourceAsStream(name);
		Assertions.assertNotNull(input,"Could not find the context Xml.");
		return new ServletInputStreamWrapper(input);
	}	
}
