package dk.lansabex.nsp.maternity.integerations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.sun.net.httpserver.HttpServer;

import dk.itst.oiosaml.sp.PlainLoginFilter;
import dk.lansabex.nsp.maternity.cfg.AppConfiguration;
import dk.lansabex.nsp.maternity.facade.common.spring.ClientType;
import dk.lansabex.nsp.maternity.facade.common.spring.CommonConfiguration;
import dk.jalrovel.pdf._2021._04.GetPDFForHealthWorker;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The PDF for a health professional fetched through the client factory that a context importing
 * CommonConfiguration provides, from a minimal PDF-component fake that answers with the PDF's
 * bytes.
 */
class PdfComponentClientFactoryTest {

    static int port;

    @Configuration
    @Import(CommonConfiguration.class)
    static class WebFacade {
        @Bean
        ClientType dgwsIdwsClientType() {
            return () -> true;
        }

        @Bean
        AppConfiguration appConfiguration() {
            return new AppConfiguration() {
                @Override
                public String getPdfServiceUrl() {
                    return "http://localhost:" + port + "/pdf";
                }
            };
        }
    }

    @Test
    void fetchesThePdfForAHealthProfessionalByDgws() throws Exception {
        List<String> received = new ArrayList<>();
        HttpServer pdf = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pdf.createContext("/pdf", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = ("<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Body>"
                    + "<p:getPDFForHealthWorkerResponse xmlns:p='http://jalrovel.dk/pdf/2021/04/'><p:data>JVBERi0xLjQ=</p:data>"
                    + "</p:getPDFForHealthWorkerResponse></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        pdf.start();
        port = pdf.getAddress().getPort();
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(WebFacade.class)) {
            PdfComponentClientFactory factory = context.getBean(PdfComponentClientFactory.class);
            PlainLoginFilter login = new PlainLoginFilter();
            login.init(null);
            HttpServletRequest request = mock(HttpServletRequest.class);
            when(request.getSession()).thenReturn(mock(HttpSession.class));
            List<byte[]> pdfs = new ArrayList<>();

            login.doFilter(request, null, (req, res) -> {
                GetPDFForHealthWorker get = new GetPDFForHealthWorker();
                get.setData("{\"dataCard\":null}");
                pdfs.add(factory.getClient().getPDFForHealthWorker202104(get).getData());
            });

            assertEquals("%PDF-1.4", new String(pdfs.get(0), StandardCharsets.US_ASCII));
            assertTrue(received.get(0).contains("{\"dataCard\":null}"));
            assertTrue(received.get(0).contains("medcom:UserCivilRegistrationNumber"));
        } finally {
            pdf.stop(0);
        }
    }
}
