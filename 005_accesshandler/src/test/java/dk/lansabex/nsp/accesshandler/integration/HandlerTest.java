package dk.lansabex.nsp.accesshandler.integration;

import dk.lansabex.nsp.accesshandler.ParseTest;
import dk.lansabex.nsp.accesshandler.io.buffer.BufferPool;
import dk.lansabex.nsp.audit.Audit;
import dk.lansabex.nsp.audit.AuditBuilder;

import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentInfo;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import org.junit.jupiter.api.Test;

import static java.time.LocalDateTime.now;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class HandlerTest extends NspServletHandlerIntegrationTest {
    @Override
    public void handleDeployment(DeploymentInfo deploymentInfo, ServletContext servletContext)
    {

        // The same servlet class is mapped twice under different names; testJWT uses the /sts path
        // and the other tests use /test.
        deploymentInfo.addServlet(Servlets.servlet("test", EchoServlet.class).addMapping("/test/*"));
        deploymentInfo.addServlet(Servlets.servlet("sts", EchoServlet.class).addMapping("/sts/*"));
    }

    @Test
    public void testDGWS() throws Exception {
        // Checking for zero active buffers before the call makes the final check meaningful,
        // because any nonzero count afterwards was left by this request's handling.
        assertEquals(0, BufferPool.instance().getNumActive());

        Client client = ClientBuilder.newClient();
        Response response = client.target("http://localhost:8080/myapp/test/echo").request().post(
                Entity.xml(request("AdhocQueryRequestWithHeaders.xml")));
        // Reading the entity into a String consumes the whole response before the buffer count is
        // checked again.
        String resp = response.readEntity(String.class);
        client.close();
        assertTrue(resp.length() > 0);
        assertEquals(HttpServletResponse.SC_OK, response.getStatus());
        assertEquals(0, BufferPool.instance().getNumActive());
    }

    @Test
    public void testJWT() throws Exception {
        assertEquals(0, BufferPool.instance().getNumActive());
        Client client = ClientBuilder.newClient();
        Response response = client.target("http://localhost:8080/myapp/sts/echo").request().post(
                Entity.xml(request("JWTReq.xml")));
        String resp = response.readEntity(String.class);
        client.close();
        assertTrue(resp.length() > 0);
        assertEquals(HttpServletResponse.SC_OK, response.getStatus());
        assertEquals(0, BufferPool.instance().getNumActive());
    }

    @Test
    public void testNoIdCard() throws Exception {
        assertEquals(0, BufferPool.instance().getNumActive());
        Client client = ClientBuilder.newClient();
        Response response = client.target("http://localhost:8080/myapp/test/echo").request().post(
                Entity.xml(request("No-IDCard-present.xml")));
        String resp = response.readEntity(String.class);
        client.close();
        assertFalse(resp.isEmpty());
        // The echo servlet never sends 400, so this status and the fault code checked below come
        // from handling that happens before the request reaches it.
        assertEquals(HttpServletResponse.SC_BAD_REQUEST, response.getStatus());
        assertEquals(0, BufferPool.instance().getNumActive());
        assertTrue(resp.contains("Client.Access.CertificateMissing"));
    }

    @Test
    public void testUnparseableXML() throws Exception {
        assertEquals(0, BufferPool.instance().getNumActive());
        Client client = ClientBuilder.newClient();
        Response response = client.target("http://localhost:8080/myapp/test/echo").request().post(
                Entity.xml(request("UnparseableXML.xml")));
        String resp = response.readEntity(String.class);
        client.close();
        System.out.println(resp);
        assertFalse(resp.isEmpty());
        assertEquals(HttpServletResponse.SC_BAD_REQUEST, response.getStatus());
        assertEquals(0, BufferPool.instance().getNumActive());
        assertTrue(resp.contains("Client.Access.CertificateMissing"));
    }

    private static class EchoServlet extends HttpServlet {

        @Override
        protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
            // Records one sensitive-personal entry with a fixed sample value and answers with a
            // plain-text body; the tests here send only POST requests.
            Audit.createAuditBuilder().addAuditInformation("test", "context",
                                                           AuditBuilder.TypeOfInformation.SensitivePersonalInformation, "cpr", "123456-7890");
            final PrintWriter out = resp.getWriter();
            out.write("Hello");
        }

        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            // Audit entries are added before the body is read, using the servlet name or the
            // servlet path as context; the two time entries differ only in their first argument.
            final AuditBuilder auditBuilder = Audit.createAuditBuilder();
            auditBuilder
                .addAuditInformation("test", getServletName(), AuditBuilder.TypeOfInformation.NonPersonalInformation, "caller", req.getRemoteAddr());
            auditBuilder
                .addAuditInformation("test", getServletName(), AuditBuilder.TypeOfInformation.NonPersonalInformation, "receiver", req.getLocalAddr());
            auditBuilder.addAuditInformation("test", req.getServletPath(), AuditBuilder.TypeOfInformation.NonPersonalInformation, "time", now());
            auditBuilder.addAuditInformation("hello", req.getServletPath(), AuditBuilder.TypeOfInformation.NonPersonalInformation, "time", now());
            final ServletInputStream in = req.getInputStream();
            // The status is set before the output stream is written, since it can no longer change
            // once the response is committed.
            resp.setStatus(200);
            final ServletOutputStream out = resp.getOutputStream();
            final byte[] buffer = new byte[256];
            int totalLength = 0;
            // Copies in 256-byte chunks until read returns -1 at end of stream; a 600-byte body
            // reads 256, 256 and 88, giving totalLength 600.
            for (int length = in.read(buffer); length > 0; length = in.read(buffer)) {
                out.write(buffer, 0, length);
                totalLength += length;
            }
            // The size entry is added only after the whole body has been copied, so it holds the
            // full byte count.
            auditBuilder
                .addAuditInformation("test", req.getServletPath(), AuditBuilder.TypeOfInformation.NonPersonalInformation, "size", totalLength);
            out.flush();
        }
    }

    /**
     * Loads a request document from the classpath through ParseTest's class loader; a missing
     * resource name gives null rather than an exception.
     */
    protected static InputStream request(final String requestXml) throws IOException {
        return ParseTest.class.getClassLoader().getResourceAsStream(requestXml);
    }
}
