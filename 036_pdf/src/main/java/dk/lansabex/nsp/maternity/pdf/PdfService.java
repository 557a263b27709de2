/*
 * Builds JSON payloads from maternity records and sends them to a remote PDF component through a
 * client from PdfComponentClientFactory. Each public method loads data through CarePlanService or
 * DataCardService, maps it into a model, serializes it with the shared ObjectMapper and sets the
 * string on a request object. Only the health-professional call returns PDF bytes; the two citizen
 * calls just send. Lookup failures for missing or blocked data are logged and leave null sections,
 * so a PDF request is still made, while every other failure is turned into a
 * ProblemDetailsException by wrapException.
 */
package dk.lansabex.nsp.maternity.pdf;

import com.ctc.wstx.exc.WstxIOException;
import com.ctc.wstx.util.StringUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import dk.lansabex.nsp.maternity.data.exceptions.DataBlockedException;
import dk.lansabex.nsp.maternity.data.exceptions.ResourceNotFoundException;
import dk.lansabex.nsp.maternity.data.model.decorator.CarePlanDecorator;
import dk.lansabex.nsp.maternity.data.model.decorator.DataCardResponseDecorator;
import dk.lansabex.nsp.maternity.data.model.v1.CarePlan;
import dk.lansabex.nsp.maternity.data.model.v1.DataCard;
import dk.lansabex.nsp.maternity.data.model.v1.PersonName;
import dk.lansabex.nsp.maternity.data.model.v1.PersonalDataSection;
import dk.lansabex.nsp.maternity.data.service.CarePlanService;
import dk.lansabex.nsp.maternity.data.service.DataCardService;
import dk.lansabex.nsp.maternity.facade.common.exception.ProblemDetailsException;
import dk.lansabex.nsp.maternity.facade.common.exception.ProblemDetailsExceptions;
import dk.lansabex.nsp.maternity.facade.common.util.Logging;
import dk.lansabex.nsp.maternity.integerations.PdfComponentClientFactory;
import dk.lansabex.nsp.maternity.pdf.model.pdfgenerator.v1.EmployerDocumentationModel;
import dk.lansabex.nsp.maternity.pdf.model.pdfgenerator.v1.PregnancyJournalModel;
import dk.jalrovel.pdf._2021._04.GetPDFForHealthWorker;
import dk.jalrovel.pdf._2021._04.GetPDFForHealthWorkerResponse;
import dk.jalrovel.pdf._2021._04.SendJobTailoredPDF;
import dk.jalrovel.pdf._2021._04.SendPDFForCitizen;

import java.net.UnknownHostException;
import java.time.LocalDate;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PdfService {

    private final Logger LOGGER = Logger.getLogger(PdfService.class);

    /**
     * Filled by Spring field injection after construction, so these stay null if the class is
     * created with new.
     */
    @Autowired CarePlanService          carePlanService;
    @Autowired DataCardService          dataCardService;
    @Autowired ObjectMapper             objectMapper;
    @Autowired PdfComponentClientFactory clientFactory;

    /**
     * Returns the raw PDF bytes for a health professional, built from both the care plan and the
     * data card of the episode. The JsonProcessingException catch has to come before the generic
     * one, because Java requires the more specific type first.
     */
    public byte[] healthCareProfessional(String xNSPGMEpisodeOfCareIdentifier, String xNSPGMPatientIdentifier) {

        try {
            PregnancyJournalModel pregnancyJournalModel = getPregnancyJournalModel(xNSPGMEpisodeOfCareIdentifier,
                    xNSPGMPatientIdentifier);
            // The whole model, including any null sections, becomes the single data string of the
            // request.
            String cdata = objectMapper.writeValueAsString(pregnancyJournalModel);
            LOGGER.debug(cdata);

            GetPDFForHealthWorker request = new GetPDFForHealthWorker();
            request.setData(cdata);

            // A client is fetched from the factory on every call, and the response data is
            // returned as is.
            GetPDFForHealthWorkerResponse response = clientFactory.getClient().getPDFForHealthWorker202104(request);
            return response.getData();
        } catch (JsonProcessingException e) {
            throw wrapException(e, "Could not create PDF. Could not convert Pregnancy journal to JSON.");
        } catch (Exception e) {
            throw wrapException(e, "Could not get PDF for HealthcareProfessional.");
        }
    }

    /**
     * Fetches the care plan, passing null as the middle argument, and then the data card for the
     * same episode. Each lookup has its own try block, so if one lookup throws, only its result
     * stays null. The error is only logged, and the decorators receive whatever was loaded.
     */
    private PregnancyJournalModel getPregnancyJournalModel(String xNSPGMEpisodeOfCareIdentifier,
                                                           String xNSPGMPatientIdentifier) {

        CarePlan carePlan = null;
        DataCard dataCard = null;
        try {
            carePlan = carePlanService.get(xNSPGMEpisodeOfCareIdentifier,
                    null,
                    xNSPGMPatientIdentifier);
        } catch (ResourceNotFoundException | DataBlockedException exception) {
            LOGGER.error("Problems retrieving CarePlan", exception);
        }
        try {
            dataCard = dataCardService.get(xNSPGMEpisodeOfCareIdentifier);
        } catch (ResourceNotFoundException | DataBlockedException exception) {
            LOGGER.error("Problems retrieving DataCard", exception);
        }

        PregnancyJournalModel pregnancyJournalModel = new PregnancyJournalModel();
        pregnancyJournalModel.setDataCard(DataCardResponseDecorator.decorateDataCardResponse(dataCard));
        pregnancyJournalModel.setCarePlan(CarePlanDecorator.decorateCarePlan(carePlan));
        return pregnancyJournalModel;
    }

    /**
     * Sends the same pregnancy-journal model to the citizen endpoint and returns nothing. The
     * model is built before the try block, so an unchecked exception from the lookups or
     * decorators reaches the caller without passing through wrapException.
     */
    public void citizenPersonalPdf(String xNSPGMEpisodeOfCareIdentifier, String xNSPGMPatientIdentifier) {
        PregnancyJournalModel pregnancyJournalModel = getPregnancyJournalModel(
                xNSPGMEpisodeOfCareIdentifier, xNSPGMPatientIdentifier);

        try {
            String cdata = objectMapper.writeValueAsString(pregnancyJournalModel);
            LOGGER.debug(cdata);

            SendPDFForCitizen request = new SendPDFForCitizen();
            request.setData(cdata);

            clientFactory.getClient().sendPDFForCitizen202104(request);
        } catch (JsonProcessingException e) {
            throw wrapException(e, "Could not create PDF. Could not convert Pregnancy journal to JSON");
        } catch (Exception e) {
            throw wrapException(e, "Could not get personal PDF For Citizen.");
        }
    }

    /**
     * Unlike the journal calls, the model is built inside the try block, so any failure while
     * building it is wrapped too.
     */
    public void citizenEmployerPdf(String xNSPGMEpisodeOfCareIdentifier, String xNSPGMPatientIdentifier) {
        try {
            EmployerDocumentationModel employerDoc = getEmployerDocumentationModel(xNSPGMEpisodeOfCareIdentifier);

            String cdata = objectMapper.writeValueAsString(employerDoc);
            LOGGER.debug(cdata);

            SendJobTailoredPDF request = new SendJobTailoredPDF();
            request.setData(cdata);

            clientFactory.getClient().sendJobTailoredPDF202104(request);
        } catch (JsonProcessingException e) {
            throw wrapException(e, "Could not create PDF. Could not convert EmployerDocumentationModel to JSON");
        } catch (Exception e) {
            throw wrapException(e, "Could not get personal PDF For Citizen");
        }
    }

    /**
     * A missing or blocked data card is only logged and mapped as null, which yields an empty
     * model.
     */
    private EmployerDocumentationModel getEmployerDocumentationModel(String xNSPGMEpisodeOfCareIdentifier) {
        DataCard dataCard = null;
        try {
            dataCard = dataCardService.get(xNSPGMEpisodeOfCareIdentifier);
        } catch (ResourceNotFoundException | DataBlockedException exception) {
            LOGGER.error("Problems retrieving either careplan or datacard", exception);
        }

        return mapToEmployerDocumentationModel(dataCard);
    }

    /**
     * A null data card gives a model with every field null, including the print date. A null
     * personal data section leaves only the print date set.
     */
    private EmployerDocumentationModel mapToEmployerDocumentationModel(DataCard dataCard) {
        EmployerDocumentationModel employerDoc = new EmployerDocumentationModel();

        if (dataCard != null) {

            PersonalDataSection personalDataSection = dataCard.getPersonalDataSection();

            if (personalDataSection != null) {
                employerDoc.setPatient(personalDataSection.getCpr());
                employerDoc.setAddress(personalDataSection.getAddress());
                PersonName personName = personalDataSection.getName();
                // Each non-empty name list is joined with spaces and followed by one space before the last
                // name. For example, first names [Anna, Marie], middle names [B] and last name
                // Hansen give "Anna Marie B Hansen". A null PersonName sets the name to null.
                employerDoc.setName(personName != null ? concatNames(personName.getFirstNames())
                        + concatNames(personName.getMiddleNames()) + personName.getLastName() : null);
                employerDoc.setExpectedDateOfDelivery(getExpectedDateOfDelivery(dataCard));
                employerDoc.setTelecoms(personalDataSection.getTelecoms());
                employerDoc.setTelecoms(personalDataSection.getTelecoms());
            }


            // Practitioner fields are copied only when both the section and its general
            // practitioner exist.
            if (personalDataSection != null && personalDataSection.getGeneralPractitioner() != null) {
                employerDoc.setPractitionerName(personalDataSection.getGeneralPractitioner().getName());
                employerDoc.setPractitionerPhone(personalDataSection.getGeneralPractitioner().getTelephoneNumber());
                employerDoc.setPractitionerAddress(personalDataSection.getGeneralPractitioner().getAddress());
            }

            // The current date of the JVM's default time zone at mapping time.
            employerDoc.setPrintDate(LocalDate.now());

        }
        return employerDoc;
    }

    /**
     * The same separator is used for every gap, including the last one. A trailing space is then
     * added so the next name part can be appended directly.
     */
    private String concatNames(List<String> names) {
        if (names == null || names.isEmpty()) {
            return "";
        }
        return StringUtil.concatEntries(names, " ", " ") + " ";
    }

    // Prefers the ultrasound estimate and falls back to the one based on the last period
    private LocalDate getExpectedDateOfDelivery(DataCard dataCard) {
        // The caller has already checked that dataCard is non-null, so only the sections and their
        // inner values are checked here. With neither estimate present, the result is null.
        if (dataCard.getUltrasoundSection() != null
                && dataCard.getUltrasoundSection().getExpectedDateOfDeliveryFromPrenatalUltrasoundScan() != null ) {
            return dataCard.getUltrasoundSection().getExpectedDateOfDeliveryFromPrenatalUltrasoundScan();
        } else if (dataCard.getExpectedDateOfDeliverySection() != null
                && dataCard.getExpectedDateOfDeliverySection().getExpectedDateOfDeliveryFromLastPeriod() != null) {
            // The last-period estimate is an object that wraps the date, so the date is unwrapped
            // here.
            return dataCard.getExpectedDateOfDeliverySection().getExpectedDateOfDeliveryFromLastPeriod()
                    .getExpectedDateOfDelivery();
        }
        return null;
    }


    /**
     * Builds the exception that callers throw. If e itself or its direct cause is already a
     * ProblemDetailsException, that exception is thrown right here instead, so its status and
     * details pass through unchanged. Only the direct cause is inspected, not deeper causes.
     */
    private RuntimeException wrapException(Exception e, String errorMessage) {
        if (e instanceof ProblemDetailsException) {
            throw (ProblemDetailsException) e;
        }

        if (e.getCause() instanceof ProblemDetailsException) {
            throw (ProblemDetailsException) e.getCause();
        }

        // An unresolvable host means the PDF component itself is unreachable
        if (e.getCause() instanceof WstxIOException) {

            // Only a WstxIOException cause whose nested exception is an UnknownHostException gets
            // the fixed connection message. Any other cause falls through to the caller's message.
            if (((WstxIOException)e.getCause()).getNestedException() instanceof UnknownHostException) {

                final String logMessage = "Could Not connect to Pdf Component";
                String debugMessage = Logging.logExceptionAndCreateDebugMessage(LOGGER, e, logMessage);
                // Always an internal server error, with the fixed message as its detail in place
                // of the caller's message.
                ProblemDetailsException problemDetailsException = ProblemDetailsExceptions.internalServerError(e);
                problemDetailsException.getDetails().detail(logMessage).debugging(debugMessage);
                return problemDetailsException;
            }
        }

        // The default path, where the caller's message becomes the detail of an internal server
        // error wrapping e.
        String debugMessage = Logging.logExceptionAndCreateDebugMessage(LOGGER, e, errorMessage);

        ProblemDetailsException problemDetailsException = ProblemDetailsExceptions.internalServerError(e);
        problemDetailsException.getDetails().detail(errorMessage).debugging(debugMessage);
        return problemDetailsException;
    }
}
