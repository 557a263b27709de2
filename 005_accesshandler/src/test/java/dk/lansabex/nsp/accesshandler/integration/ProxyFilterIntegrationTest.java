/*
 * Integration tests for a filter that buffers a servlet's output and, when the servlet set a 5xx
 * status, replaces a body containing "rewrite" with "rewritten". DefaultServlet takes the status
 * from its servlet path and the body from the rest of the path, so /500/rewrite yields status 500
 * and body rewrite. RewriteErrorCodeFilter hands the servlet a wrapper that records the status and
 * collects the written bytes in memory, then writes the final body to the real response. Each test
 * also checks that BufferPool reports zero active buffers before and after.
 */
package dk.lansabex.nsp.accesshandler.integration;

import dk.lansabex.nsp.accesshandler.io.buffer.BufferPool;

import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentInfo;
import io.undertow.servlet.api.FilterInfo;
import io.undertow.servlet.api.ServletInfo;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class ProxyFilterIntegrationTest extends NspServletHandlerIntegrationTest {
    @Override
    public void handleDeployment(DeploymentInfo deploymentInfo, ServletContext servletContext)
    {
        ServletInfo servlet = Servlets.servlet("test", DefaultServlet.class)
                                      .addMapping("/200/*")
                                      .addMapping("/500/*");
        deploymentInfo.addServlet(servlet);
        FilterInfo filterInfo = Servlets.filter("filter", RewriteErrorCodeFilter.class);
        deploymentInfo.addFilter(filterInfo);
        deploymentInfo.addFilterUrlMapping("filter", "/*", DispatcherType.REQUEST);
    }

    private static class DefaultServlet extends HttpServlet
    {
        @Override
        public void doGet( final HttpServletRequest req, final HttpServletResponse resp ) throws IOException {
            // Fails the request unless the client sent an Accept header of exactly text/plain, as
            // every test here does.
            assertEquals("text/plain", req.getHeader("accept"));
            // The servlet path is the mapping prefix, so /500 becomes 500 and /200 becomes 200.
            resp.setStatus(Integer.parseInt(req.getServletPath().substring(1)));
            final String message = req.getPathInfo().substring(1);
            // With the filter in front, this goes to the wrapper's stream, so it lands in the
            // in-memory buffer instead of going to the client.
            resp.getOutputStream().print(message);
        }
    }

    @Test
    public void testDefaultStatusRewriteMessage() {
        assertEquals(0, BufferPool.instance().getNumActive());
        final Client client = ClientBuilder.newClient();
        try {
            final Response response = client.target("http://localhost:8080/myapp/200/rewrite").request()
                                      .accept(MediaType.TEXT_PLAIN_TYPE).get();
            assertEquals( 200, response.getStatus());
            assertEquals("rewrite",  response.readEntity(String.class));
            assertEquals(0, BufferPool.instance().getNumActive());
        } finally {
            client.close();
        }
    }

    @Test
    public void testDefaultStatusDefaultMessage() {
        assertEquals(0, BufferPool.instance().getNumActive());
        final Client client = ClientBuilder.newClient();
        try {
            final Response response = client.target("http://localhost:8080/myapp/200/default").request()
                                      .accept(MediaType.TEXT_PLAIN_TYPE).get();
            assertEquals( 200, response.getStatus());
            assertEquals("default",  response.readEntity(String.class));
            assertEquals(0, BufferPool.instance().getNumActive());
        } finally {
            client.close();
        }
    }

    @Test
    public void testStatusRewriteWithRewriteMessage() {
        assertEquals(0, BufferPool.instance().getNumActive());
        final Client client = ClientBuilder.newClient();
        try {
            final Response response = client.target("http://localhost:8080/myapp/500/rewrite").request()
                                      .accept(MediaType.TEXT_PLAIN_TYPE).get();
            assertEquals( 500, response.getStatus());
            // Status 500 with a body containing rewrite is the only case where the filter substitutes
            // its own text.
            assertEquals("rewritten",  response.readEntity(String.class));
            assertEquals(0, BufferPool.instance().getNumActive());
        } finally {
            client.close();
        }
    }

    @Test
    public void testStatusRewriteWithDefaultMessage() {
        assertEquals(0, BufferPool.instance().getNumActive());
        final Client client = ClientBuilder.newClient();
        try {
            final Response response = client.target("http://localhost:8080/myapp/500/default").request()
                                      .accept(MediaType.TEXT_PLAIN_TYPE).get();
            assertEquals( 500, response.getStatus());
            // A 5xx status alone does not change the body; the original text must also contain
            // rewrite.
            assertEquals("default",  response.readEntity(String.class));
            assertEquals(0, BufferPool.instance().getNumActive());
        } finally {
            client.close();
        }
    }

    public static class RewriteErrorCodeFilter implements Filter
    {
        @Override
        public void init( final FilterConfig config ) throws ServletException {

        }

        @Override
        public void destroy() {

        }

        @Override
        public void doFilter(
            final ServletRequest req, final ServletResponse res, final FilterChain chain
        ) throws IOException, ServletException {
            // The wrapper is passed down the chain while res stays the unwrapped response, which
            // is where the final body is written.
            final CharResponseWrapper wrappedRes = new CharResponseWrapper((HttpServletResponse) res);
            try {
                chain.doFilter(req, wrappedRes);
            } finally {
                final ServletOutputStream out = res.getOutputStream();
                // Decodes the captured bytes with the platform default charset.
                final String original = new String(wrappedRes.getBytes());
                // Integer division picks out the 5xx class: 500/100 and 599/100 are both 5,
                // 200/100 is 2, and a status never set through the wrapper stays 0.
                if (wrappedRes.getStatusCode()/100 == 5) {
                    // This is a plain substring check, so any body containing rewrite, such as
                    // rewrite or rewriter, is replaced.
                    boolean shouldBeRewritten = original.contains("rewrite");
                    if (shouldBeRewritten) {
                        out.print("rewritten");
                    } else {
                        out.print(original);
                    }
                } else {
                    out.print(original);
                }
            }
        }

        /**
         * Captures the output and the status code while still forwarding the status to the wrapped
         * response, so the client gets the servlet's status with the filter's body.
         */
        private static class CharResponseWrapper extends HttpServletResponseWrapper {

            private ByteArrayPrintWriter  bapw = new ByteArrayPrintWriter();
            /**
             * Set only by setStatus and the sendError overloads; it stays 0 if the servlet never
             * calls them.
             */
            private int status;

            public CharResponseWrapper(HttpServletResponse response) {super(response);}
            public int getStatusCode() {
                return status;
            }
            public byte[] getBytes() {
                return bapw.toByteArray();
            }

            @Override
            public PrintWriter getWriter() {
                return bapw.getWriter();
            }

            @Override
            public ServletOutputStream getOutputStream() throws IOException {
                return bapw.getStream();
            }

            @Override
            public void sendError( final int sc, final String msg ) throws IOException {
                status = sc;
                // Forwarded so the underlying response also carries the error status.
                super.sendError(sc, msg);
            }

            @Override
            public void sendError( final int sc ) throws IOException {
                status = sc;
                super.sendError(sc);
            }

            @Override
            public void setStatus( final int sc ) {
                status = sc;
                super.setStatus(sc);
            }

            @Override
            public String toString() {
                return bapw.toString();
            }
        }

        /**
         * Bundles one byte buffer with a writer and a servlet stream over it, so output from
         * either access path ends up in the same bytes.
         */
        private static class ByteArrayPrintWriter {
            private ByteArrayOutputStream baos = new ByteArrayOutputStream();
            private PrintWriter           pw   = new PrintWriter(baos);
            private ServletOutputStream   sos  = new ByteArrayServletStream(baos);

            public PrintWriter getWriter() {
                return pw;
            }

            public ServletOutputStream getStream() {
                return sos;
            }

            byte[] toByteArray() {
                return baos.toByteArray();
            }
        }

        /**
         * Minimal servlet stream that copies every byte straight into the shared buffer; it always
         * reports ready, so the write listener is ignored.
         */
        private static class ByteArrayServletStream extends ServletOutputStream {
            ByteArrayOutputStream baos;

            ByteArrayServletStream(ByteArrayOutputStream baos) {
                this.baos = baos;
            }

            public void write(int param) throws IOException {
                baos.write(param);
            }

            public boolean isReady() {
                return true;
            }

            public void setWriteListener( final WriteListener writeListener ) {}
        }
    }
}
