/*
 * Checks how ExceptionHandling.wrapException maps service exceptions to problem details. Not-found
 * and blocked data both give 404, each with its own type page, a NullPointerException gives 500,
 * and a ProblemDetailsException is passed through.
 */
package dk.lansabex.nsp.maternity.data.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import dk.lansabex.nsp.maternity.data.api.ExceptionHandling.ObjectType;
import dk.lansabex.nsp.maternity.data.api.ExceptionHandling.OperationType;
import dk.lansabex.nsp.maternity.data.exceptions.DataBlockedException;
import dk.lansabex.nsp.maternity.data.exceptions.ResourceNotFoundException;
import dk.lansabex.nsp.maternity.facade.common.exception.ProblemDetailsException;
import dk.lansabex.nsp.maternity.facade.common.jaxrs.RequestContext;
import dk.lansabex.nsp.maternity.facade.common.model.ProblemDetails;

import java.net.URI;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.UriInfo;

import org.junit.jupiter.api.Test;

class ExceptionHandlingTest {

    @Test
    void serviceErrorsBecomeProblems() throws Exception {
        ContainerRequestContext request = mock(ContainerRequestContext.class);
        UriInfo uriInfo = mock(UriInfo.class);
        when(request.getUriInfo()).thenReturn(uriInfo);
        when(uriInfo.getBaseUri()).thenReturn(URI.create("http://localhost/web/"));
        new RequestContext().filter(request);

        // The title and detail wording depends on the object type, here a data card being looked
        // up.
        ProblemDetails notFound = ExceptionHandling.wrapException(new ResourceNotFoundException("gone"),
                OperationType.FIND, ObjectType.DATA_CARD).getDetails();
        assertEquals(404, notFound.getStatus());
        assertEquals("Kunne ikke finde graviditetskortet", notFound.getTitle());
        assertEquals("Vi kunne ikke finde et graviditetskort for den valgte patient", notFound.getDetail());
        assertEquals("/web/problems/not-found.html", notFound.getType());

        // Blocked data also answers 404 but points to its own problem page.
        ProblemDetails blocked = ExceptionHandling.wrapException(new DataBlockedException("blocked"),
                OperationType.UPDATE, ObjectType.CARE_PLAN).getDetails();
        assertEquals(404, blocked.getStatus());
        assertEquals("Patienten har spærret adgang til data", blocked.getTitle());
        assertEquals("/web/problems/some-data-was-blocked.html", blocked.getType());

        // An exception with no mapping of its own becomes a 500.
        assertEquals(500, ExceptionHandling.wrapException(new NullPointerException(),
                OperationType.CREATE, ObjectType.NOTE).getDetails().getStatus());

        // An existing ProblemDetailsException comes back as the very same instance, not wrapped
        // again.
        ProblemDetailsException given = new ProblemDetailsException(new ProblemDetails().badRequest());
        assertSame(given, ExceptionHandling.wrapException(given, OperationType.FIND, ObjectType.OBSERVATION));
    }
}
