/*
 * The protected service: answers with the caller as the access handler saw it, through
 * Security.getSecurityContext(), and writes one audit entry naming the caller through
 * Audit.createAuditBuilder().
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

        Audit.createAuditBuilder().addAuditInformation("accesshandler-launcher", request.getRequestURI(),
                AuditBuilder.TypeOfInformation.RegularPersonalInformation, "caller", caller);

        response.setContentType("text/plain; charset=utf-8");
        PrintWriter out = response.getWriter();
        out.println("caller: " + caller);
        out.println("client: " + client);
        out.println("valid ticket: " + validTicket);
    }
}
