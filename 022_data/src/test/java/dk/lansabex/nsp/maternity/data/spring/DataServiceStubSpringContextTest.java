/*
 * Checks the stub servlet listener. On start, it must build a Spring annotation context, store it
 * as a servlet-context attribute, and resolve the two service interfaces to their stub classes. On
 * shutdown, given that attribute back, it must close the context.
 */
package dk.lansabex.nsp.maternity.data.spring;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import dk.lansabex.nsp.maternity.data.service.DataCardService;
import dk.lansabex.nsp.maternity.data.service.ObservationService;
import dk.lansabex.nsp.maternity.data.servicestubs.DataCardServiceStub;
import dk.lansabex.nsp.maternity.data.servicestubs.ObservationServiceStub;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class DataServiceStubSpringContextTest {

    @Test
    void theListenerStartsAndStopsAContextWithTheStubs() {
        // The mock records the setAttribute call so that the stored context can be captured.
        ServletContext servletContext = mock(ServletContext.class);
        ServletContextEvent event = new ServletContextEvent(servletContext);
        DataServiceStubSpringContext listener = new DataServiceStubSpringContext();

        listener.contextInitialized(event);

        ArgumentCaptor<Object> stored = ArgumentCaptor.forClass(Object.class);
        // verify fails unless exactly one setAttribute call used this key; the captor holds
        // whatever value was stored with it.
        verify(servletContext).setAttribute(eq("ANNOTATION_CONFIG_APPLICATION_CONTEXT_DATA_SERVICE"), stored.capture());
        AnnotationConfigApplicationContext context = (AnnotationConfigApplicationContext) stored.getValue();
        assertInstanceOf(DataCardServiceStub.class, context.getBean(DataCardService.class));
        assertInstanceOf(ObservationServiceStub.class, context.getBean(ObservationService.class));

        // A mock returns null by default, so getAttribute is stubbed to hand back the context that
        // was stored.
        when(servletContext.getAttribute("ANNOTATION_CONFIG_APPLICATION_CONTEXT_DATA_SERVICE")).thenReturn(context);
        listener.contextDestroyed(event);
        // An inactive context means the listener closed it.
        assertFalse(context.isActive());
    }
}
