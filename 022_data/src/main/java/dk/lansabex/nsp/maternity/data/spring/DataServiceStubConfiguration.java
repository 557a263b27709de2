package dk.lansabex.nsp.maternity.data.spring;

import dk.lansabex.nsp.maternity.data.service.DataCardService;
import dk.lansabex.nsp.maternity.data.service.ObservationService;
import dk.lansabex.nsp.maternity.data.servicestubs.DataCardServiceStub;
import dk.lansabex.nsp.maternity.data.servicestubs.ObservationServiceStub;
import dk.lansabex.nsp.maternity.facade.common.spring.CommonConfiguration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The in-memory data card and observation services on top of the shared common beans, so the data
 * API runs without the maternity folder back end for those two.
 */
@Configuration
@Import(CommonConfiguration.class)
public class DataServiceStubConfiguration {

    @Bean
    public DataCardService dataCardService() {
        return new DataCardServiceStub();
    }

    @Bean
    public ObservationService observationService() {
        return new ObservationServiceStub();
    }
}
