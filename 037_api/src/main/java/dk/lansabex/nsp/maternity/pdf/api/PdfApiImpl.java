/*
 * JAX-RS resource under /pdf/v1 that serves maternity PDF endpoints and only lets each endpoint be
 * used by one kind of client. After construction, its dependencies are autowired from a Spring
 * context found in the servlet context. Each call then logs its identifiers, checks the caller
 * through clientType.isDGWS(), and delegates to PdfService. Rejected calls throw a
 * ProblemDetailsException whose body carries status 405.
 */
package dk.lansabex.nsp.maternity.pdf.api;

import dk.lansabex.nsp.maternity.facade.common.exception.ProblemDetailsException;
import dk.lansabex.nsp.maternity.facade.common.model.ProblemDetails;
import dk.lansabex.nsp.maternity.facade.common.spring.ClientType;
import dk.lansabex.nsp.maternity.pdf.PdfService;
import dk.lansabex.nsp.maternity.pdf.api.v1.PdfApi;

import javax.annotation.PostConstruct;
import javax.servlet.ServletContext;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.ClassPathXmlApplicationContext;

@Path("/pdf/v1")
public class PdfApiImpl implements PdfApi {

    /**
     * Decides per request which of the endpoints below the caller may use; filled by the
     * autowiring in injectSpringDependencies.
     */
    @Autowired
    ClientType clientType;
    @Autowired
    PdfService service;
    @Context
    ServletContext servletContext;

    private final Logger LOGGER = Logger.getLogger(PdfApiImpl.class);

    public PdfApiImpl() {}

    /*
     * Autowires this resource from the Spring context stored in the servlet context.
     */
    @PostConstruct
    private void injectSpringDependencies() {
        // If this attribute is missing or is not a ClassPathXmlApplicationContext, nothing is
        // autowired here and the @Autowired fields keep whatever values they already had.
        Object o = servletContext.getAttribute("APPLICATION_CONTEXT_WEB_FACADE");
        if (o instanceof ClassPathXmlApplicationContext) {
            ((ClassPathXmlApplicationContext) o).getAutowireCapableBeanFactory().autowireBean(this);
        }
    }

    @Override
    public byte[] generatePdfForHealthcareProfessional(String xNSPGMEpisodeOfCareIdentifier,
                                                       String xNSPGMPatientIdentifier) {
        LOGGER.debug(String.format("generatePdfForHealthcareProfessional: xNSPGMEpisodeOfCareIdentifier=%s, xNSPGMPatientIdentifier=%s",
                xNSPGMEpisodeOfCareIdentifier, xNSPGMPatientIdentifier));

        // Only callers for which isDGWS() is true get the healthcare professional PDF; everyone
        // else is rejected with the Citizen message.
        if (!clientType.isDGWS()) {
            String message = "Endpoint is not supported for Citizen";
            LOGGER.debug(message);
            throw new ProblemDetailsException(createProblemDetailsSkeleton(message), null);
        }

        // The returned byte array is passed straight back as the response content.
        return service.healthCareProfessional(xNSPGMEpisodeOfCareIdentifier, xNSPGMPatientIdentifier);
    }

    @Override
    public void getEmployerDocumentation(String xNSPGMEpisodeOfCareIdentifier, String xNSPGMPatientIdentifier) {
        LOGGER.debug(String.format("getEmployerDocumentation: xNSPGMEpisodeOfCareIdentifier=%s, xNSPGMPatientIdentifier=%s",
                xNSPGMEpisodeOfCareIdentifier, xNSPGMPatientIdentifier));

        // This is the inverse gate: isDGWS() callers are rejected, so only non-DGWS callers reach
        // the service.
        if (clientType.isDGWS()) {
            String message = "Endpoint is not supported for Healthcare professional";
            LOGGER.debug(message);
            throw new ProblemDetailsException(createProblemDetailsSkeleton(message), null);
        }

        service.citizenEmployerPdf(xNSPGMEpisodeOfCareIdentifier, xNSPGMPatientIdentifier);
    }

    @Override
    public void getPersonalDocumentation(String xNSPGMEpisodeOfCareIdentifier, String xNSPGMPatientIdentifier) {
        LOGGER.debug(String.format("getPersonalDocumentation: xNSPGMEpisodeOfCareIdentifier=%s, xNSPGMPatientIdentifier=%s",
                xNSPGMEpisodeOfCareIdentifier, xNSPGMPatientIdentifier));

        // This uses the same gate as getEmployerDocumentation, with the same rejection message.
        if (clientType.isDGWS()) {
            String message = "Endpoint is not supported for Healthcare professional";
            LOGGER.debug(message);
            throw new ProblemDetailsException(createProblemDetailsSkeleton(message), null);
        }

        service.citizenPersonalPdf(xNSPGMEpisodeOfCareIdentifier, xNSPGMPatientIdentifier);
    }

    /**
     * Builds the error body for a rejected client type, with title "Method Not Allowed" and status
     * 405 taken from Response.Status.
     */
    private ProblemDetails createProblemDetailsSkeleton(String detail) {
        return new ProblemDetails()
                .title("Method Not Allowed")
                .detail(detail)
                .status(Response.Status.METHOD_NOT_ALLOWED.getStatusCode());
    }
}
