/*
 * The protected service: answers with the caller as the access handler saw it, through
 * Security.getSecurityContext(), and writes one audit entry naming the caller through
 * Audit.createAuditBuilder(). A SOAP request (XML content) is answered with a SOAP envelope, and
 * refused with a SOAP fault when its ID card or identity token is not valid now (for instance
 * expired), which the access handler leaves for the service to decide.
 */
package dk.lansabex.nsp.accesshandler.launcher;

import dk.lansabex.nsp.audit.Audit;
import dk.lansabex.nsp.audit.AuditBuilder;
import dk.lansabex.nsp.security.Security;
import dk.lansabex.nsp.security.SecurityContext;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;

public class CallerServlet extends HttpServlet {

    private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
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

        Audit.createAuditBuilder().addAuditInformation("accesshandler-launcher", request.getRequestURI(),
                AuditBuilder.TypeOfInformation.RegularPersonalInformation, "caller", caller);

        if (soap) {
            response.setContentType("text/xml; charset=utf-8");
            response.getWriter().print("<soap:Envelope xmlns:soap=\"" + SOAP + "\"><soap:Header/><soap:Body><Caller xmlns=\"urn:accesshandler-launcher\">"
                    + "<caller>" + escape(caller) + "</caller><client>" + escape(client) + "</client><validTicket>" + validTicket
                    + "</validTicket></Caller></soap:Body></soap:Envelope>");
            return;
        }
        response.setContentType("text/plain; charset=utf-8");
        PrintWriter out = response.getWriter();
        out.println("caller: " + caller);
        out.println("client: " + client);
        out.println("valid ticket: " + validTicket);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
