/*
 * Exposes the maternity v1 REST operations under /maternity/v1 and hands each one to a
 * Spring-managed service for data cards, care plans, observations or notes. The JAX-RS runtime
 * creates the instance and injects the ServletContext. Only after that does the post-construct
 * hook pull the Spring context from the servlet attributes and autowire the four service fields,
 * so every endpoint depends on that hook having found the context. Data-card and care-plan results
 * pass through a decorator before they are returned, while observation tables and notes are
 * returned as the service gives them. Every endpoint catches any exception and rethrows it through
 * wrapException, tagged with the operation and object type that shape the problem message.
 */
package dk.lansabex.nsp.maternity.data.api.v1;

import static dk.lansabex.nsp.maternity.data.api.ExceptionHandling.wrapException;
import static dk.lansabex.nsp.maternity.data.model.decorator.CarePlanDecorator.decorateCarePlan;
import static dk.lansabex.nsp.maternity.data.model.decorator.DataCardResponseDecorator.decorateDataCardResponse;

import dk.lansabex.nsp.maternity.data.api.ExceptionHandling.ObjectType;
import dk.lansabex.nsp.maternity.data.api.ExceptionHandling.OperationType;
import dk.lansabex.nsp.maternity.data.model.decorator.CarePlanDecorator;
import dk.lansabex.nsp.maternity.data.model.decorator.DataCardResponseDecorator;
import dk.lansabex.nsp.maternity.data.model.v1.CarePlan;
import dk.lansabex.nsp.maternity.data.model.v1.DataCard;
import dk.lansabex.nsp.maternity.data.model.v1.Note;
import dk.lansabex.nsp.maternity.data.model.v1.ObservationTable;
import dk.lansabex.nsp.maternity.data.model.v1.SaveRegularObservationsRequest;
import dk.lansabex.nsp.maternity.data.model.v1.SaveUltrasoundObservationsRequest;
import dk.lansabex.nsp.maternity.data.model.v1.ScanningObservationTable;
import dk.lansabex.nsp.maternity.data.service.CarePlanService;
import dk.lansabex.nsp.maternity.data.service.DataCardService;
import dk.lansabex.nsp.maternity.data.service.NoteService;
import dk.lansabex.nsp.maternity.data.service.ObservationService;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.servlet.ServletContext;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * HTTP endpoints for the maternity use cases
 */
@Path("/maternity/v1")
public class MaternityApiImpl implements MaternityApi {
   /**
    * Injected by JAX-RS before the post-construct hook runs; the hook reads the Spring context
    * from it.
    */
   @Context
    ServletContext servletContext;

   /**
    * These service fields are filled by the autowireBean call in injectSpringDependencies, and
    * they remain null if that call is skipped.
    */
   @Autowired
   DataCardService dataCardService;

   @Autowired
   CarePlanService carePlanService;

   @Autowired
   ObservationService observationService;

   @Autowired
    NoteService noteService;

    @PostConstruct
    public void injectSpringDependencies() {
        // When the attribute is absent or of another type, nothing is autowired. Each endpoint
        // then fails with a NullPointerException on its service field, which wrapException reports
        // as an internal server error.
        Object o = servletContext.getAttribute("APPLICATION_CONTEXT_WEB_FACADE");
        if (o instanceof ClassPathXmlApplicationContext) {
            ((ClassPathXmlApplicationContext)o).getAutowireCapableBeanFactory().autowireBean(this);
        }
    }

    @Override
    public List<DataCard> getDataCards(String xNSPGMPlatform,
                                       String xNSPGMChosenRole,
                                       String xNSPGMBreakTheGlassReason,
                                       String xNSPGMOrganizationSor,
                                       String xNSPGMInstitutionOwnerSor,
                                       String xNSPGMPatientIdentifier) {
        try {
            // A null list from the service is returned as null rather than as an empty list.
            // Otherwise each card is decorated on its own and collected into a new list, so an
            // empty service list yields an empty response.
            final List<DataCard> dataCards = dataCardService.get();
            return dataCards == null ? null : dataCards.stream().map(DataCardResponseDecorator::decorateDataCardResponse).collect(Collectors.toList());
        } catch (Exception e){
            throw wrapException(e, OperationType.FIND, ObjectType.DATA_CARD);
        }
    }

    @Override
    public DataCard getDataCard(String xNSPGMEpisodeOfCareIdentifier,
                                String xNSPGMPlatform,
                                String xNSPGMChosenRole,
                                String xNSPGMBreakTheGlassReason,
                                String xNSPGMOrganizationSor,
                                String xNSPGMInstitutionOwnerSor,
                                String xNSPGMPatientIdentifier){
        try {
            // The decorator is applied to the single card the service finds for the episode. When
            // the service throws ResourceNotFoundException, a missing card reaches the caller
            // through wrapException as a not-found problem.
            return decorateDataCardResponse(dataCardService.get(xNSPGMEpisodeOfCareIdentifier));
        } catch (Exception e){
            throw wrapException(e, OperationType.FIND, ObjectType.DATA_CARD);
        }
    }

    @Override
    public void closeDataCard(String xNSPGMEpisodeOfCareIdentifier,
                              String xNSPGMPlatform,
                              String xNSPGMChosenRole,
                              String xNSPGMBreakTheGlassReason,
                              String xNSPGMOrganizationSor,
                              String xNSPGMInstitutionOwnerSor,
                              String xNSPGMPatientIdentifier) {
        try {
            // Closing reports errors under CLOSE_PREGNANCY, so a not-found log reads "Failed to
            // close the data-cards for the patient".
            dataCardService.closePregnancyCourse(xNSPGMEpisodeOfCareIdentifier);
        } catch (Exception e){
            throw wrapException(e, OperationType.CLOSE_PREGNANCY, ObjectType.DATA_CARD);
        }

    }

    @Override
    public DataCard createDataCard(
            String xNSPGMPlatform,
            String xNSPGMChosenRole,
            String xNSPGMBreakTheGlassReason,
            String xNSPGMOrganizationSor,
            String xNSPGMInstitutionOwnerSor,
            String xNSPGMPatientIdentifier
    ) {
        try {
            // create() receives no arguments here, and its result goes through the same decorator
            // as the read and update endpoints.
            return decorateDataCardResponse(dataCardService.create());
        } catch (Exception e){
            throw wrapException(e, OperationType.CREATE, ObjectType.DATA_CARD);
        }

    }

    @Override
    public DataCard updateDataCard(
            String documentUniqueId,
            String version,
            String xNSPGMEpisodeOfCareIdentifier,
            String xNSPGMPlatform,
            String xNSPGMChosenRole,
            String xNSPGMBreakTheGlassReason,
            String xNSPGMOrganizationSor,
            String xNSPGMInstitutionOwnerSor,
            String xNSPGMPatientIdentifier,
            DataCard dataCard
    ) {
        try {
            // The service takes the episode identifier first and the data card last, an order
            // different from this method's parameters. Argument positions must be kept right when
            // either signature changes.
            return decorateDataCardResponse(dataCardService
                    .update(xNSPGMEpisodeOfCareIdentifier, documentUniqueId, version, dataCard));
        } catch (Exception e){
            throw wrapException(e, OperationType.UPDATE, ObjectType.DATA_CARD);
        }
    }

    @Override
    public CarePlan getCarePlan(
            String xNSPGMEpisodeOfCareIdentifier,
            String xNSPGMPlatform,
            String xNSPGMChosenRole,
            String xNSPGMOrganizationSor,
            String xNSPGMInstitutionOwnerSor,
            String xNSPGMPatientIdentifier,
            String xNSPGMBreakTheGlassReason
    ) {
        try {
            // Only the episode, organization SOR and patient identifiers reach the service. This
            // signature lists the break-the-glass reason last, unlike its neighbours, so parameter
            // positions cannot be copied from other endpoints.
            return CarePlanDecorator.decorateCarePlan(carePlanService.get(
                    xNSPGMEpisodeOfCareIdentifier,
                    xNSPGMOrganizationSor,
                    xNSPGMPatientIdentifier
            ));
        } catch (Exception e){
            throw wrapException(e, OperationType.FIND, ObjectType.CARE_PLAN);
        }
    }

    @Override
    public CarePlan updateCarePlan(String documentUniqueId,
                                   String version,
                                   String xNSPGMPlatform,
                                   String xNSPGMChosenRole,
                                   String xNSPGMBreakTheGlassReason,
                                   String xNSPGMOrganizationSor,
                                   String xNSPGMInstitutionOwnerSor,
                                   String xNSPGMPatientIdentifier,
                                   CarePlan carePlan) {
        try {
            // The care plan is addressed by documentUniqueId and version rather than by episode,
            // and the result is decorated the same way as in getCarePlan.
            return decorateCarePlan(carePlanService.update(
                    documentUniqueId,
                    version,
                    carePlan,
                    xNSPGMOrganizationSor,
                    xNSPGMPatientIdentifier
            ));
        } catch (Exception e){
            throw wrapException(e, OperationType.UPDATE, ObjectType.CARE_PLAN);
        }
    }

    @Override
    public void createRegularObservations(String xNSPGMEpisodeOfCareIdentifier,
                                          String xNSPGMPlatform,
                                          String xNSPGMChosenRole,
                                          String xNSPGMBreakTheGlassReason,
                                          String xNSPGMOrganizationSor,
                                          String xNSPGMInstitutionOwnerSor,
                                          String xNSPGMPatientIdentifier,
                                          SaveRegularObservationsRequest saveRegularObservationsRequest) {
        try {
            // The service expects the patient identifier before the episode identifier, the
            // reverse of this method's order. Both are Strings, so swapping them would compile
            // without any warning.
            observationService.createRegulars(
                    xNSPGMPatientIdentifier, xNSPGMEpisodeOfCareIdentifier,
                    xNSPGMOrganizationSor, saveRegularObservationsRequest);
        } catch (Exception e){
            throw wrapException(e, OperationType.CREATE, ObjectType.OBSERVATION);
        }
    }

    @Override
    public void createUltrasoundObservations(String xNSPGMEpisodeOfCareIdentifier,
                                             String xNSPGMPlatform,
                                             String xNSPGMChosenRole,
                                             String xNSPGMBreakTheGlassReason,
                                             String xNSPGMOrganizationSor,
                                             String xNSPGMInstitutionOwnerSor,
                                             String xNSPGMPatientIdentifier,
                                             SaveUltrasoundObservationsRequest saveUltrasoundObservationsRequest) {
        try {
            // Scans use the same argument order as createRegulars and report failures under the
            // same OBSERVATION object type.
            observationService.createScans(
                    xNSPGMPatientIdentifier,
                    xNSPGMEpisodeOfCareIdentifier,
                    xNSPGMOrganizationSor,
                    saveUltrasoundObservationsRequest);
        } catch (Exception e){
            throw wrapException(e, OperationType.CREATE, ObjectType.OBSERVATION);
        }
    }

    @Override
    public ObservationTable getClinicalObservationTable(String xNSPGMPlatform,
                                                        String xNSPGMEpisodeOfCareIdentifier,
                                                        String xNSPGMChosenRole,
                                                        String xNSPGMBreakTheGlassReason,
                                                        String xNSPGMOrganizationSor,
                                                        String xNSPGMInstitutionOwnerSor,
                                                        String xNSPGMPatientIdentifier) {
        try {
            // The platform header is forwarded first here, and the table is returned without
            // decoration.
            return observationService.getClinicalObservationTable(
                    xNSPGMPlatform,
                    xNSPGMEpisodeOfCareIdentifier,
                    xNSPGMOrganizationSor,
                    xNSPGMPatientIdentifier
            );
        } catch (Exception e){
            throw wrapException(e, OperationType.FIND, ObjectType.OBSERVATION);
        }
    }

    @Override
    public ScanningObservationTable getUltrasoundObservationTable(String xNSPGMPlatform,
                                                                  String xNSPGMEpisodeOfCareIdentifier,
                                                                  String xNSPGMChosenRole,
                                                                  String xNSPGMBreakTheGlassReason,
                                                                  String xNSPGMOrganizationSor,
                                                                  String xNSPGMInstitutionOwnerSor,
                                                                  String xNSPGMPatientIdentifier) {
        try {
            // Mirrors getClinicalObservationTable for ultrasound scans, with the same argument
            // order and the same error tagging.
            return observationService.getUltrasoundObservationTable(
                    xNSPGMPlatform,
                    xNSPGMEpisodeOfCareIdentifier,
                    xNSPGMOrganizationSor,
                    xNSPGMPatientIdentifier
            );
        } catch (Exception e){
            throw wrapException(e, OperationType.FIND, ObjectType.OBSERVATION);
        }
    }

    @Override
    public Note createNote(String xNSPGMEpisodeOfCareIdentifier,
                           String activityId,
                           String xNSPGMPlatform,
                           String xNSPGMChosenRole,
                           String xNSPGMOrganizationSor,
                           String xNSPGMInstitutionOwnerSor,
                           String xNSPGMPatientIdentifier,
                           Note note) {
        try {
            // Notes receive activityId and every header this signature declares, which does not
            // include a break-the-glass reason. The created note is returned without decoration.
            return noteService.create(
                    xNSPGMEpisodeOfCareIdentifier,
                    activityId,
                    xNSPGMPlatform,
                    xNSPGMChosenRole,
                    xNSPGMOrganizationSor,
                    xNSPGMInstitutionOwnerSor,
                    xNSPGMPatientIdentifier,
                    note
            );
        } catch (Exception e){
            throw wrapException(e, OperationType.CREATE, ObjectType.NOTE);
        }
    }

    @Override
    public List<Note> getNotes(String xNSPGMEpisodeOfCareIdentifier,
                               String xNSPGMPlatform,
                               String xNSPGMChosenRole,
                               String xNSPGMBreakTheGlassReason,
                               String xNSPGMOrganizationSor,
                               String xNSPGMInstitutionOwnerSor,
                               String xNSPGMPatientIdentifier) {
        try {
            // All seven headers are forwarded in declaration order. A lookup failure is reported
            // under FIND with NOTE, which gives the Danish title "Kunne ikke finde resuméet".
            return noteService.list(
                xNSPGMEpisodeOfCareIdentifier,
                xNSPGMPlatform,
                xNSPGMChosenRole,
                xNSPGMBreakTheGlassReason,
                xNSPGMOrganizationSor,
                xNSPGMInstitutionOwnerSor,
                xNSPGMPatientIdentifier
            );
        } catch (Exception e){
            throw wrapException(e, OperationType.FIND, ObjectType.NOTE);
        }
    }

    @Override
    public Note updateNote(
            String documentUniqueId,
            String xNSPGMEpisodeOfCareIdentifier,
            String xNSPGMPlatform,
            String xNSPGMChosenRole,
            String xNSPGMBreakTheGlassReason,
            String xNSPGMOrganizationSor,
            String xNSPGMInstitutionOwnerSor,
            String xNSPGMPatientIdentifier,
            Note note) {
        try {
            // The note is addressed by documentUniqueId with no version argument, unlike the
            // data-card and care-plan updates.
            return noteService.update(
                documentUniqueId,
                xNSPGMEpisodeOfCareIdentifier,
                xNSPGMPlatform,
                xNSPGMChosenRole,
                xNSPGMBreakTheGlassReason,
                xNSPGMOrganizationSor,
                xNSPGMInstitutionOwnerSor,
                xNSPGMPatientIdentifier,
                note
            );
        } catch (Exception e){
            throw wrapException(e, OperationType.UPDATE, ObjectType.NOTE);
        }
    }
}
