/*
 * The protected service: answers with the caller as the access handler saw it, through
 * Security.getSecurityContext(), and writes one audit entry naming the caller through
 * Audit.createAuditBuilder(), under the component name its settings file (service.properties in
 * the NSP configuration folder, read through NspPropertiesService) gives; it also hands the caller
 * and the remote address to the audit context of AuditContextProvider. A SOAP request (XML
 * content) is answered with a SOAP envelope, and refused with a SOAP fault when its ID card or
 * identity token is not valid now (for instance expired), which the access handler leaves for the
 * service to decide. An MTOM request (multipart/related) whose body carries a value in an XOP part
 * is answered as MTOM, with the value back in an XOP part of the answer.
 */
package dk.lansabex.nsp.accesshandler.launcher;

import dk.lansabex.nsp.accesshandler.api.audit.AuditContextProvider;
import dk.lansabex.nsp.accesshandler.api.properties.NspPropertiesService;
import dk.lansabex.nsp.accesshandler.mtom.MultipartRelatedBuffer;
import dk.lansabex.nsp.accesshandler.mtom.MultipartRelatedDocument;
import dk.lansabex.nsp.audit.Audit;
import dk.lansabex.nsp.audit.AuditBuilder;
import dk.lansabex.nsp.security.Security;
import dk.lansabex.nsp.security.SecurityContext;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;

public class CallerServlet extends HttpServlet {

    private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String BOUNDARY = "accesshandler-launcher-mtom";
    static final String MTOM = "multipart/related; type=\"application/xop+xml\"; start=\"<envelope>\"; start-info=\"text/xml\"; boundary=\"" + BOUNDARY + "\"";
    static final String XOP_VALUE = "<value><xop:Include xmlns:xop=\"http://www.w3.org/2004/08/xop/include\" href=\"cid:value\"/></value>";

    private final AuditContextProvider auditContextProvider = new AuditContextProvider();
    private String component;

    @Override
    public void init() throws ServletException {
        try {
            component = NspPropertiesService.getProperties("service.properties").getString("audit.component");
        } catch (IOException e) {
            throw new ServletException(e);
        }
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        String value = request.getContentType() != null && request.getContentType().startsWith("multipart/related") ? xopValue(request) : null;
        request.getInputStream().readAllBytes();
        SecurityContext context = Security.getSecurityContext();

        String caller = context.getActingUser()
                .map(user -> user.getUserType() + " " + user.getIdentifier()
                        + user.getGivenName().map(name -> " " + name).orElse("")
                        + user.getSurname().map(name -> " " + name).orElse(""))
                .orElse("anonymous");
        String client = context.getClient().flatMap(SecurityContext.Client::getName).orElse("none");
        boolean validTicket = context.getTicket().map(SecurityContext.Ticket::isValid).orElse(false);
        boolean soap = request.getContentType() != null && request.getContentType().contains("xml");

        if (soap && !validTicket) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.setContentType("text/xml; charset=utf-8");
            response.getWriter().print("<soap:Envelope xmlns:soap=\"" + SOAP + "\"><soap:Body><soap:Fault><faultcode>soap:Client</faultcode>"
                    + "<faultstring>The ID card or identity token of the request is not valid</faultstring></soap:Fault></soap:Body></soap:Envelope>");
            return;
        }

        Audit.createAuditBuilder().addAuditInformation(component, request.getRequestURI(),
                AuditBuilder.TypeOfInformation.RegularPersonalInformation, "caller", caller);
        auditContextProvider.getInstance().addCallerDetails(caller, request.getRemoteAddr());

        if (soap) {
            String envelope = "<soap:Envelope xmlns:soap=\"" + SOAP + "\"><soap:Header/><soap:Body><Caller xmlns=\"urn:accesshandler-launcher\">"
                    + "<caller>" + escape(caller) + "</caller><client>" + escape(client) + "</client><validTicket>" + validTicket
                    + "</validTicket>" + (value != null ? XOP_VALUE : "") + "</Caller></soap:Body></soap:Envelope>";
            if (value != null) {
                response.setContentType(MTOM);
                response.getOutputStream().write(mtom(envelope, value).getBytes(StandardCharsets.UTF_8));
                return;
            }
            response.setContentType("text/xml; charset=utf-8");
            response.getWriter().print(envelope);
            return;
        }
        response.setContentType("text/plain; charset=utf-8");
        PrintWriter out = response.getWriter();
        out.println("caller: " + caller);
        out.println("client: " + client);
        out.println("valid ticket: " + validTicket);
    }

    /**
     * The value an MTOM request carries in the XOP part its value element names, read with the parts put back,
     * or null when its body has no value element.
     */
    private static String xopValue(HttpServletRequest request) throws IOException, ServletException {
        try (MultipartRelatedBuffer parts = new MultipartRelatedBuffer()) {
            parts.read(request.getInputStream(), request.getContentType());
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Node value = factory.newDocumentBuilder().parse(MultipartRelatedDocument.combine(parts))
                    .getElementsByTagNameNS("urn:accesshandler-launcher", "value").item(0);
            return value == null ? null : new String(Base64.getDecoder().decode(value.getTextContent()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new ServletException("Not a readable MTOM request", e);
        }
    }

    /** An MTOM message: the envelope as its XOP root part, and the value as the binary part the envelope's xop:Include names. */
    static String mtom(String envelope, String value) {
        return "--" + BOUNDARY + "\r\nContent-Id: <envelope>\r\nContent-Type: application/xop+xml; charset=utf-8; type=\"text/xml\"\r\n\r\n" + envelope
                + "\r\n--" + BOUNDARY + "\r\nContent-Id: <value>\r\nContent-Type: application/octet-stream\r\nContent-Transfer-Encoding: binary\r\n\r\n"
                + value + "\r\n--" + BOUNDARY + "--";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
