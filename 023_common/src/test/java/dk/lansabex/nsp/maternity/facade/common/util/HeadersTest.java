/*
 * Runs a small per-request resource inside an in-memory RESTEasy dispatcher with RequestContext,
 * ProblemDetailsExceptionMapper and the Jackson provider registered, so Headers is read as a
 * deployed resource would read it. Each call builds a fresh dispatcher and sends GET /patient with
 * a fixed bearer Authorization header, plus the patient identifier header when one is given. A
 * valid identifier yields 200 and a plain-text body. A missing or malformed one must yield a 400
 * problem+json body whose first invalid-params entry names the header path and the reason.
 */
package dk.lansabex.nsp.maternity.facade.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import dk.lansabex.nsp.maternity.facade.common.jaxrs.ProblemDetailsExceptionMapper;
import dk.lansabex.nsp.maternity.facade.common.jaxrs.RequestContext;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.jboss.resteasy.core.Dispatcher;
import org.jboss.resteasy.mock.MockDispatcherFactory;
import org.jboss.resteasy.mock.MockHttpRequest;
import org.jboss.resteasy.mock.MockHttpResponse;
import org.jboss.resteasy.plugins.providers.jackson.ResteasyJackson2Provider;
import org.junit.jupiter.api.Test;

/**
 * The request headers as a resource reads them through Headers, in a JAX-RS runtime with the
 * facade's request context filter and problem responses: a missing or malformed patient
 * identifier is answered 400 with a problem naming the header.
 */
class HeadersTest {

    @Path("/patient")
    public static class PatientResource {
        @GET
        @Produces("text/plain")
        public String patient() {
            // Joins both header values with a space, so the body shows that Authorization comes
            // back without its Bearer prefix.
            return Headers.getPatientIdentifier() + " " + Headers.getAuthorizationHeader();
        }
    }

    private static MockHttpResponse get(String cpr) throws Exception {
        Dispatcher dispatcher = MockDispatcherFactory.createDispatcher();
        dispatcher.getRegistry().addPerRequestResource(PatientResource.class);
        dispatcher.getProviderFactory().register(RequestContext.class);
        dispatcher.getProviderFactory().register(ProblemDetailsExceptionMapper.class);
        dispatcher.getProviderFactory().register(ResteasyJackson2Provider.class);
        MockHttpRequest request = MockHttpRequest.get("/patient").header("Authorization", "Bearer abc.def.ghi");
        if (cpr != null) {
            request.header(Headers.PATIENT_IDENTIFIER_HEADER, cpr);
        }
        MockHttpResponse response = new MockHttpResponse();
        dispatcher.invoke(request, response);
        return response;
    }

    @Test
    void aValidPatientIdentifierIsRead() throws Exception {
        // 3112991234 matches [0-3][0-9][0-1][0-9][0-9]{6}: the digits 3, 1, 1 and 2, then six
        // more.
        MockHttpResponse response = get("3112991234");

        assertEquals(200, response.getStatus());
        assertEquals("3112991234 abc.def.ghi", response.getContentAsString());
    }

    @Test
    void aMissingOrMalformedPatientIdentifierIsABadRequestProblem() throws Exception {
        // null sends no header and expects the reason Missing. 4112991234 fails because its first
        // digit is outside [0-3], and 311299123 has nine digits where the pattern needs ten.
        for (String cpr : new String[] {null, "4112991234", "311299123"}) {
            MockHttpResponse response = get(cpr);

            assertEquals(400, response.getStatus());
            assertEquals("application/problem+json", response.getOutputHeaders().getFirst("Content-Type").toString());
            JsonNode problem = new ObjectMapper().readTree(response.getContentAsString());
            assertEquals(400, problem.path("status").asInt());
            JsonNode invalid = problem.path("invalid-params").get(0);
            assertEquals("header:" + Headers.PATIENT_IDENTIFIER_HEADER, invalid.path("path").asText());
            assertEquals(cpr == null ? "Missing" : cpr + " does not match [0-3][0-9][0-1][0-9][0-9]{6}", invalid.path("reason").asText());
        }
    }
}
