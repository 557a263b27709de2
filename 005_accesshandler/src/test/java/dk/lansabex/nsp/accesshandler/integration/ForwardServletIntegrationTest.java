/*
 * Checks that requests dispatched inside the application, by forward or include and by
 * context-absolute or relative path, pass through the access handler with correct results. Each
 * backend servlet prints its servlet name followed by the servlet path it sees, so the body shows
 * which servlet ran and which path was in effect. A forward reports the target path, while an
 * include keeps the path of the original request. Every test also requires BufferPool to have no
 * active buffers before and after the call.
 */
package dk.lansabex.nsp.accesshandler.integration;

import dk.lansabex.nsp.accesshandler.io.buffer.BufferPool;

import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentInfo;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.core.Response;

import java.io.IOException;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

public class ForwardServletIntegrationTest extends NspServletHandlerIntegrationTest {
	@Override
	public void handleDeployment(DeploymentInfo deploymentInfo, ServletContext servletContext) {
		deploymentInfo.addServlet(Servlets.servlet("forward1", GlobalForwardServlet.class).addMapping("/forward1/*"));
		deploymentInfo.addServlet(Servlets.servlet("include1", GlobalIncludeServlet.class).addMapping("/include1/*"));
		deploymentInfo.addServlet(Servlets.servlet("forward2", LocalForwardServlet.class).addMapping("/forward2/*"));
		deploymentInfo.addServlet(Servlets.servlet("include2", LocalIncludeServlet.class).addMapping("/include2/*"));
		deploymentInfo.addServlet(Servlets.servlet("backend1", BackendServlet1.class).addMappings("/backend"));
		// The relative path backend resolves against the caller's path, giving /forward2/backend
		// from /forward2/rel and /include2/backend from /include2/rel, so backend2 is mapped at
		// both.
		deploymentInfo.addServlet(Servlets.servlet("backend2", BackendServlet2.class).addMappings("/forward2/backend", "/include2/backend"));
	}

	@Test
	public void testGlobalForward() {
		Assertions.assertEquals(0, BufferPool.instance().getNumActive());

		Client client = ClientBuilder.newClient();
		Response response = client.target("http://localhost:8080/myapp/forward1").request().get();
		Assertions.assertEquals(200, response.getStatus());
		// A forward replaces the servlet path, so backend1 reports /backend.
		Assertions.assertEquals("backend1/backend", response.readEntity(String.class));
		client.close();

		Assertions.assertEquals(0, BufferPool.instance().getNumActive());
	}

	@Test
	public void testGlobalInclude() {
		Assertions.assertEquals(0, BufferPool.instance().getNumActive());

		Client client = ClientBuilder.newClient();
		Response response = client.target("http://localhost:8080/myapp/include1").request().get();
		Assertions.assertEquals(200, response.getStatus());
		// During an include getServletPath keeps the caller's value /include1, so the body becomes
		// backend1/include1 although backend1 produced it.
		Assertions.assertEquals("backend1/include1", response.readEntity(String.class));
		client.close();

		Assertions.assertEquals(0, BufferPool.instance().getNumActive());
	}
	
	@Test
	public void testLocalForward() {
		Assertions.assertEquals(0, BufferPool.instance().getNumActive());

		Client client = ClientBuilder.newClient();
		Response response = client.target("http://localhost:8080/myapp/forward2/rel").request().get();
		Assertions.assertEquals(200, response.getStatus());
		Assertions.assertEquals("backend2/forward2/backend", response.readEntity(String.class));
		client.close();

		Assertions.assertEquals(0, BufferPool.instance().getNumActive());
	}

	@Test
	public void testLocalInclude() {
		Assertions.assertEquals(0, BufferPool.instance().getNumActive());

		Client client = ClientBuilder.newClient();
		// Same resolution as the local forward, but the include leaves the servlet path at
		// /include2.
		Response response = client.target("http://localhost:8080/myapp/include2/rel").request().get();
		Assertions.assertEquals(200, response.getStatus());
		Assertions.assertEquals("backend2/include2", response.readEntity(String.class));
		client.close();

		Assertions.assertEquals(0, BufferPool.instance().getNumActive());
	}
	
	private static class BackendServlet1 extends HttpServlet {
		@Override
		public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			resp.getOutputStream().print(getServletConfig().getServletName() + req.getServletPath());
		}
	}
	private static class BackendServlet2 extends HttpServlet {
		@Override
		public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			resp.getOutputStream().print(getServletConfig().getServletName() + req.getServletPath());
		}
	}
	private static class GlobalForwardServlet extends HttpServlet {
		@Override
		public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
			// A ServletContext dispatcher needs a path starting with / and resolves it from the
			// context root, so both global servlets reach backend1.
			req.getServletContext().getRequestDispatcher("/backend").forward(req, resp);
		}
	}
	private static class GlobalIncludeServlet extends HttpServlet {
		@Override
		public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
			req.getServletContext().getRequestDispatcher("/backend").include(req, resp);
		}
	}
	private static class LocalForwardServlet extends HttpServlet {
		@Override
		public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
			// The request's dispatcher accepts a relative path and resolves it against the current
			// request path.
			req.getRequestDispatcher("backend").forward(req, resp);
		}
	}
	private static class LocalIncludeServlet extends HttpServlet {
		@Override
		public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
			req.getRequestDispatcher("backend").include(req, resp);
		}
	}
}
