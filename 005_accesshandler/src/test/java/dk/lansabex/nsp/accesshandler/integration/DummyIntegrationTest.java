/*
 * Deploys one servlet on the deployment prepared by the base test class and makes a single GET
 * request to it. The servlet checks the Accept header and answers with status 500 and the body
 * "hello". The test then checks both values and requires BufferPool to have no active buffers
 * before the request and after the body is read.
 */
package dk.lansabex.nsp.accesshandler.integration;

import dk.lansabex.nsp.accesshandler.io.buffer.BufferPool;

import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentInfo;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

public class DummyIntegrationTest extends NspServletHandlerIntegrationTest {
	@Override
	public void handleDeployment(DeploymentInfo deploymentInfo, ServletContext servletContext) {
		deploymentInfo.addServlet(Servlets.servlet("test", TestServlet.class).addMapping("/*"));
	}
	
	private static class TestServlet extends HttpServlet {
		@Override
		public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			Assertions.assertEquals("text/plain", req.getHeader("accept"));
			// Status is set before the writer is used, so it is committed together with the body
			// when the writer is flushed.
			resp.setStatus(500);

			resp.getWriter().print("hello");
			resp.getWriter().flush();
		}
	}
	
	@Test
	public void testBasicBackend() {
		// Leased buffers from earlier tests would make the final check meaningless, so the pool
		// must start empty.
		Assertions.assertEquals(0, BufferPool.instance().getNumActive());
		Client client = ClientBuilder.newClient();
		try {
			Response response = 
				client.target("http://localhost:8080/myapp")
				.request()
				.accept(MediaType.TEXT_PLAIN_TYPE)
				.get();
			try {
				Assertions.assertEquals(500, response.getStatus());
				Assertions.assertEquals("hello", response.readEntity(String.class));
				// The entity has been read completely at this point, so any buffer used for the
				// exchange should already be back in the pool before the response is closed.
				Assertions.assertEquals(0, BufferPool.instance().getNumActive());
			} finally {
				// The response is closed before the client in the outer finally, so both are
				// released even when an assertion fails.
				response.close();
			}
		} finally {
			client.close();
		}
	}
}
