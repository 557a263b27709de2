package dk.lansabex.nsp.maternity.data.servicestubs;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import dk.lansabex.nsp.maternity.facade.common.jaxrs.RequestContext;
import dk.lansabex.nsp.maternity.facade.common.util.Headers;

import javax.ws.rs.container.ContainerRequestContext;

/** Binds a request with the given patient header to this thread, as the request filter does. */
final class StubTestSupport {

    private StubTestSupport() {
    }

    static void requestForPatient(String cpr) throws Exception {
        ContainerRequestContext request = mock(ContainerRequestContext.class);
        when(request.getHeaderString(Headers.PATIENT_IDENTIFIER_HEADER)).thenReturn(cpr);
        new RequestContext().filter(request);
    }
}
