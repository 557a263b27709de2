/*
 * Spring configuration that builds the data-layer mappers and services and wires them together by
 * parameter type. The client factory comes from the imported ClientConfiguration; SoresService and
 * AppConfiguration are not defined in this class and must come from elsewhere in the context. With
 * Spring's default singleton scope, one instance of each bean is shared by every service that
 * takes it as a parameter.
 */
package dk.lansabex.nsp.maternity.data.spring;

import dk.lansabex.nsp.maternity.cfg.AppConfiguration;
import dk.lansabex.nsp.maternity.data.client.MaternityFolderClientFactory;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.DataMapperHelper;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.GSRJSON2CDAMapper;
import dk.lansabex.nsp.maternity.data.model.mapper.gcp2careplan.GCPDataMapper;
import dk.lansabex.nsp.maternity.data.service.CarePlanService;
import dk.lansabex.nsp.maternity.data.service.CarePlanServiceImpl;
import dk.lansabex.nsp.maternity.data.service.DataCardService;
import dk.lansabex.nsp.maternity.data.service.DataCardServiceImpl;
import dk.lansabex.nsp.maternity.data.service.FskService;
import dk.lansabex.nsp.maternity.data.service.NoteService;
import dk.lansabex.nsp.maternity.data.service.NoteServiceImpl;
import dk.lansabex.nsp.maternity.data.service.ObservationService;
import dk.lansabex.nsp.maternity.data.service.ObservationServiceImpl;
import dk.lansabex.nsp.maternity.facade.common.sores.SoresService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(ClientConfiguration.class)
public class DataServiceConfiguration {

    /**
     * Package-private bean methods are still registered by Spring; this mapper is used only by the
     * care plan service here.
     */
    @Bean
    GCPDataMapper gcpDataMapper() {
        return new GCPDataMapper();
    }

    /**
     * One helper built on the SORES service is shared by the GSR mapper and by the care plan, note
     * and observation services.
     */
    @Bean
    DataMapperHelper dataMapperHelper (SoresService soresService){
        return new DataMapperHelper(soresService);
    }

    /**
     * Used only by the data card service for its API-to-CDA mapping.
     */
    @Bean
    public GSRJSON2CDAMapper gsrjson2CDAMapper(DataMapperHelper dataMapperHelper) {
        return new GSRJSON2CDAMapper(dataMapperHelper);
    }

    /**
     * One FSK service is shared by the data card, care plan, note and observation services, all of
     * which read FSK data through the same client factory.
     */
    @Bean
    public FskService fskService(MaternityFolderClientFactory clientFactory) {
        return new FskService(clientFactory);
    }

    @Bean
    public DataCardService dataCardService(MaternityFolderClientFactory clientFactory,
                                           SoresService soresService, AppConfiguration appConfiguration,
                                           GSRJSON2CDAMapper gsrjson2CDAMapper, FskService fskService) {
        return new DataCardServiceImpl(clientFactory, soresService, appConfiguration, gsrjson2CDAMapper, fskService);
    }

    /**
     * This bean is a parameter of both the note and observation services, so Spring creates it
     * before either of them.
     */
    @Bean
    public CarePlanService carePlanService(MaternityFolderClientFactory factory,
                                           FskService fskService,
                                           SoresService soresService,
                                           AppConfiguration appConfiguration,
                                           GCPDataMapper gcpDataMapper,
                                           DataMapperHelper dataMapperHelper) {
        return new CarePlanServiceImpl(factory, fskService, soresService, appConfiguration, gcpDataMapper, dataMapperHelper);
    }

    @Bean
    public NoteService noteService(MaternityFolderClientFactory clientFactory,
                                   SoresService soresService,
                                   CarePlanService careplanService,
                                   FskService fskService,
                                   DataMapperHelper dataMapperHelper) {
        return new NoteServiceImpl(clientFactory, soresService, careplanService, fskService, dataMapperHelper);
    }

    /**
     * Receives the same CarePlanService instance that the note service gets. As a result, activity
     * status updates made after saving observations go through that service's update path.
     */
    @Bean
    public ObservationService observationService(MaternityFolderClientFactory factory,
                                                 SoresService soresService,
                                                 CarePlanService carePlanService,
                                                 FskService fskService,
                                                 DataMapperHelper dataMapperHelper) {
        return new ObservationServiceImpl(factory, soresService, carePlanService, fskService, dataMapperHelper);
    }
}
